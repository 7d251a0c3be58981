/*
 * Static facade over a single Realm database. init builds the shared configuration once and, on
 * the main thread, opens a long-lived instance; every other method borrows an instance through
 * getRealmInstance and hands it back through closeRealmInstance. On the main thread the same
 * instance is reused and never closed, so managed objects and live RealmResults handed out stay
 * usable. Off it, each call opens a fresh instance and closes it, which is why several readers
 * copy results into unmanaged objects before returning. Each write runs copyToRealmOrUpdate or
 * deletes inside its own transaction. init must run first, because every instance is opened from
 * its configuration.
 */
package com.pelrano.db;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.models.Branding;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.models.CTLInfo;
import com.pelrano.models.Configuration;
import com.pelrano.models.CrisisCenter;
import com.pelrano.models.Incident;
import com.pelrano.models.IncidentPriorities;
import com.pelrano.models.InformationResource;
import com.pelrano.models.Organization;
import com.pelrano.models.OrgsTreeEntity;
import com.pelrano.models.Sources;
import com.pelrano.models.User;
import com.pelrano.models.data_wrappers.UserData;
import com.pelrano.models.messenger.ChatAdmin;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.models.messenger.ChatServer;
import com.pelrano.models.messenger.LocalUser;
import com.pelrano.models.messenger.Messenger;
import com.pelrano.utils.BooleanLock;
import com.pelrano.utils.BrandingHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DBHelper {

    /**
     * Running count of instances opened through this class: raised when one is opened and lowered
     * when a background instance is closed. The main-thread instance counts as 1, and the value is
     * only logged.
     */
    private final static AtomicInteger aiRealmInstancesCount = new AtomicInteger();
    /**
     * Long-lived main-thread instance, opened by init or lazily by getRealmInstance;
     * closeRealmInstance never closes it.
     */
    private static Realm sMainUIRealmInstance;
    /**
     * Built by the first init call and null until then; every instance is opened from it.
     */
    private static RealmConfiguration sRealmConfiguration;
    /**
     * Monitor for init, so concurrent init calls build the configuration at most once; it is
     * marked running for the length of the block.
     */
    private static final BooleanLock blInitTask = new BooleanLock();

    /**
     * Must be called before any other method. The database name comes from a string resource, and
     * later calls only re-run Realm.init and log that the configuration already exists.
     */
    public static void init(Context context) {

        String database_name = context.getResources().getString(R.string.database_name);

        synchronized (blInitTask) {

            blInitTask.setRunning();

            // Runs on every call, before the configuration check, so Realm is initialised even
            // when the configuration was already built.
            Realm.init(context);

            if(sRealmConfiguration == null) {

                // schemaVersion is 1 and StopitMigration upgrades a version 0 file, so an older
                // database is migrated when it is first opened.
                sRealmConfiguration = new RealmConfiguration
                        .Builder()
                        .name(database_name)
                        .schemaVersion(schemaVersion)
                        .migration(new StopitMigration())
                        .build();

                // The shared instance is only opened here when init runs on the main thread.
                // Otherwise the configuration is still kept, and getRealmInstance opens the
                // main-thread instance on first use there.
                if(Looper.getMainLooper().getThread() == Thread.currentThread()){
                    sMainUIRealmInstance = Realm.getInstance(sRealmConfiguration);
                    aiRealmInstancesCount.incrementAndGet();
                }
                else {
                    Log.e("DBHelper", "DBHelper.init() called from non UI thread!");
                }
            }
            else {
                Log.i("DBHelper", "DBHelper.init() call unnecessary! Called from: ");
            }

            blInitTask.setFinished();
        }
    }

    /**
     * Returns the instance for the calling thread: the shared one on the main thread, a newly
     * opened one elsewhere. It returns null when opening throws IllegalArgumentException, so
     * callers that check return early. Each result goes back through closeRealmInstance.
     */
    private static Realm getRealmInstance() {

        Realm realmInstance = null;

        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {

            Log.i("DBHelper", "Realm instances count (1 is MainUIRealm): " + aiRealmInstancesCount.get());

            // Covers init having run off the main thread: the main-thread instance is then opened
            // on first use here.
            if(sMainUIRealmInstance == null){

               Log.e("DBHelper", "sMainUIRealmInstance is null -> NPE");

                try {
                    sMainUIRealmInstance = Realm.getInstance(sRealmConfiguration);
                }
                catch(IllegalArgumentException e){
                    e.printStackTrace();
                }

                aiRealmInstancesCount.incrementAndGet();
            }

            realmInstance = sMainUIRealmInstance;
        }
        else {

            // Each background call opens its own instance, because a Realm instance is tied to the
            // thread that opened it and the main-thread one cannot be used here.
            Log.i("DBHelper", "Realm instances count: " + aiRealmInstancesCount.incrementAndGet());

            try {
                realmInstance = Realm.getInstance(sRealmConfiguration);
            }
            catch(IllegalArgumentException e){
                e.printStackTrace();
            }


            if(sRealmConfiguration == null || realmInstance == null)
                Log.e("DBHelper", "sRealmConfiguration is null? " + (sRealmConfiguration == null) + " OR realm is null? " + (realmInstance == null));
        }

        return realmInstance;
    }

    /**
     * Only background instances are closed and uncounted; on the main thread this does nothing, so
     * callers can pair every get with a close whatever thread they run on.
     */
    private static void closeRealmInstance(Realm realmInstance) {

        // The UI thread realm is never closed here,
        // because result sets handed out may still point to it
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {

            Log.i("DBHelper", "Realm instances count: " + aiRealmInstancesCount.decrementAndGet());

            realmInstance.close();
        }
    }

    // region Transaction

    private static final int schemaVersion = 1;

    /**
     * Inserts the object, or replaces the row with the same primary key, in one transaction. The
     * object may be unmanaged.
     */
    public static void save(RealmModel object) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        realmInstance.copyToRealmOrUpdate(object);

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    /**
     * List form of save: all items are written in a single transaction and committed together.
     */
    public static <E extends RealmModel> void save(List<E> objectsList) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        realmInstance.copyToRealmOrUpdate(objectsList);

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    /**
     * The object must be managed by a Realm on the calling thread, since deleteFromRealm needs the
     * transaction opened here to cover the realm that owns it.
     */
    public static void delete(RealmModel object){

        if(object == null){
            Log.e("DBHelper", "object is null !");
            return;
        }

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        RealmObject.deleteFromRealm(object);

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    //endregion

    // region Clear database functions: onLogout, clearUserData, clearAllUserData

    public static void onLogout(){
        // Deletes every per-user table through clearAllUserData, then calls compact.
        clearAllUserData();
        compact();
    }

    /**
     * Wipes every per-user table in one transaction, including the broadcast messages, information
     * resources, chat history and incidents that clearUserData keeps. Organization, OrgsTreeEntity
     * and CTLInfo rows are left, so getHistoryList still finds earlier organizations.
     */
    private static void clearAllUserData() {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        realmInstance.delete(User.class);
        realmInstance.delete(Branding.class);
        realmInstance.delete(Configuration.class);
        realmInstance.delete(Sources.class);
        realmInstance.delete(IncidentPriorities.class);
        realmInstance.delete(ChatAdmin.class);
        realmInstance.delete(ChatServer.class);
        realmInstance.delete(LocalUser.class);
        realmInstance.delete(Messenger.class);
        realmInstance.delete(CrisisCenter.class);
        realmInstance.delete(InformationResource.class);
        realmInstance.delete(BroadcastMessage.class);
        realmInstance.delete(ChatMessage.class);
        realmInstance.delete(Incident.class);

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    /**
     * Narrower wipe than clearAllUserData: it resets the account, branding, configuration, contact
     * and messenger tables but keeps InformationResource, BroadcastMessage, ChatMessage and
     * Incident rows.
     */
    private static void clearUserData(){

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        realmInstance.delete(User.class);
        realmInstance.delete(Branding.class);
        realmInstance.delete(Configuration.class);
        realmInstance.delete(Sources.class);
        realmInstance.delete(IncidentPriorities.class);
        realmInstance.delete(ChatAdmin.class);
        realmInstance.delete(ChatServer.class);
        realmInstance.delete(CrisisCenter.class);
        realmInstance.delete(LocalUser.class);
        realmInstance.delete(Messenger.class);

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    //endregion

    // region Org and User specific data functions

    private static <E extends RealmModel> E getFirst(Class<E> model) {

        // Returns the first row of a table, or null when the table is empty or no instance could
        // be opened; it backs the single-row getters such as getUser, getMessenger and
        // getBranding. Off the main thread the returned copy is detached: later database changes
        // do not show in it, and edits to it are stored only once it is saved.
        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return null;

        E result = realmInstance.where(model).findFirst();

        if(realmInstance == sMainUIRealmInstance) {
            // the UI thread realm stays open, so the managed object can be returned as is

            closeRealmInstance(realmInstance);

            return result;
        }

        // other realm instances get closed, so an unmanaged copy is returned
        E copy = (result != null) ? realmInstance.copyFromRealm(result) : null;

        closeRealmInstance(realmInstance);

        return copy;
    }

    /**
     * Replaces all stored per-user state, including broadcast messages, resources, chat and
     * incidents, with the contents of data.
     */
    public static void saveAllUserData(UserData data) {
        clearAllUserData();
        saveUserRelatedData(data);
    }

    /**
     * Like saveAllUserData, but broadcast messages, resources, chat and incidents survive, since
     * clearUserData leaves those tables.
     */
    public static void saveUserData(UserData data) {
        clearUserData();
        saveUserRelatedData(data);
    }

    /**
     * data must carry a non-null user and organization, which are used directly; the other parts
     * are optional and skipped when null. Each part is saved in its own transaction, so a failure
     * midway leaves the earlier parts stored.
     */
    private static void saveUserRelatedData(UserData data){

        User newUser = data.getUser();
        Organization newOrg = data.getOrganization();

        // Linking the user to the organization before saving is what lets getCurrentOrganizationId
        // and getCurrentOrganization find this org later.
        newUser.setCurrentOrgId(newOrg.getId());

        DBHelper.save(newUser);

        // The org keeps the user's intellicode, which getAllRegisteredIntellicodes later collects
        // across every stored organization.
        newOrg.setIntellicode(newUser.getIntelliCode());

        DBHelper.save(newOrg);

        Configuration configuration = data.getConfiguration();

        if(configuration != null)
            DBHelper.save(configuration);

        Messenger messenger = data.getMessenger();

        if(messenger != null)
            DBHelper.save(messenger);

        List<CrisisCenter> helpContacts = data.getHelpContacts();

        if(helpContacts != null)
            DBHelper.save(helpContacts);

        CTLInfo ctlInfo = data.getCtlInfo();

        if(ctlInfo != null)
            DBHelper.save(ctlInfo);

        Branding branding = data.getBranding();

        if(branding != null){
            // A fixed id makes copyToRealmOrUpdate overwrite the one branding row instead of
            // adding another. BrandingHelper.init runs only after the new branding is stored.
            branding.setId(1L);
            DBHelper.save(branding);
            BrandingHelper.init();
        }
    }

    /**
     * Deletes every row of the given model class in one transaction.
     */
    public static void clear(Class model) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        realmInstance.delete(model);

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    /**
     * 0 means no user is stored; getCurrentOrganizationId uses the same convention.
     */
    public static long getCurrentUserId() {

        User user = getFirst(User.class);

        return (user != null) ? user.getId() : 0;
    }

    public static Organization getCurrentOrganization() {

        long orgId = getCurrentOrganizationId();

        // An id of 0 means no user is stored or the user has no current org set, so the query is
        // skipped.
        if (orgId == 0)
            return null;

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return null;

        Organization org = realmInstance.where(Organization.class)
                .equalTo("id", orgId)
                .findFirst();

        // The UI thread realm stays open, so the managed result is returned as is; off the UI
        // thread the instance is closed below, so an unmanaged copy is returned.
        if (realmInstance != sMainUIRealmInstance && org != null)
            org = realmInstance.copyFromRealm(org);

        closeRealmInstance(realmInstance);

        return org;
    }

    public static long getCurrentOrganizationId() {

        User user = getFirst(User.class);

        return (user != null) ? user.getCurrentOrgId() : 0;
    }

    /**
     * False both when the org flag is off and when no current organization is stored.
     */
    public static boolean isGPSEnabled() {

        Organization org = DBHelper.getCurrentOrganization();

        return org != null && org.isGPSEnabled();
    }

    public static boolean isMediaUploadAllowed() {

        Organization org = DBHelper.getCurrentOrganization();

        return org != null && org.isMediaUploadAllowed();
    }

    /**
     * Returns the live result set of every stored organization, not a copy.
     */
    public static RealmResults<Organization> getAllOrganizationsList(){

        Realm realmInstance = getRealmInstance();

        RealmResults<Organization> results = realmInstance.where(Organization.class)
                .findAll();

        closeRealmInstance(realmInstance);

        return results;
    }

    /**
     * Collects intellicodes into a plain list that outlives the instance, skipping null and empty
     * values. For example, three orgs where one code is empty and one is null yield a list of one.
     */
    public static ArrayList<String> getAllRegisteredIntellicodes(){
        ArrayList<String> intelliCodes = new ArrayList<String>();

        Realm realmInstance = getRealmInstance();

        RealmResults<Organization> results = realmInstance.where(Organization.class)
                .findAll();

        for(Organization item : results){
            if(item == null)
                continue;
            String intellicode = item.getIntellicode();
            if(!TextUtils.isEmpty(intellicode))
                intelliCodes.add(intellicode);
        }

        closeRealmInstance(realmInstance);

        return intelliCodes;
    }

    // region Organization

    public static Organization getOrganizationById(long orgId){

        // Returns the object straight from the query, not a copy; getOrganizationCopyById is the
        // detached variant.
        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return null;

        Organization organization = realmInstance.where(Organization.class)
                .equalTo("id", orgId)
                .findFirst();

        closeRealmInstance(realmInstance);

        return organization;
    }

    /**
     * Returns a detached copy that stays usable after the instance is closed, or null when no org
     * has that id.
     */
    public static Organization getOrganizationCopyById(long orgId){

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return null;

        Organization organization = realmInstance.where(Organization.class)
                .equalTo("id", orgId)
                .findFirst();

        if(organization == null){
            closeRealmInstance(realmInstance);
            return null;
        }

        Organization copy = realmInstance.copyFromRealm(organization);

        closeRealmInstance(realmInstance);

        return copy;
    }

    /**
     * Every stored organization other than currentOrgId, copied one by one into a plain list. The
     * list is empty when there are no others or no instance could be opened.
     */
    public static List<Organization> getHistoryList(long currentOrgId){
        List<Organization> history = new ArrayList<Organization>();

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return history;

        RealmResults<Organization> results = realmInstance.where(Organization.class)
                .notEqualTo("id", currentOrgId)
                .findAll();

        if(!results.isEmpty()) {
            for (Organization org : results) {
                history.add(realmInstance.copyFromRealm(org));
            }
        }

        closeRealmInstance(realmInstance);

        return history;
    }

    /**
     * Name of the org tree node with this id, or null when there is none.
     */
    public static String getOrgsTreeEntityNameById(long orgId){

        OrgsTreeEntity orgsTreeEntity = getOrgsTreeEntityById(orgId);

        return (orgsTreeEntity != null) ? orgsTreeEntity.getName() : null;
    }

    private static OrgsTreeEntity getOrgsTreeEntityById(long orgId){

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return null;

        OrgsTreeEntity orgsTreeEntity = realmInstance.where(OrgsTreeEntity.class)
                .equalTo("id", orgId)
                .findFirst();

        OrgsTreeEntity copy = (orgsTreeEntity != null) ? realmInstance.copyFromRealm(orgsTreeEntity) : null;

        closeRealmInstance(realmInstance);

        return copy;
    }

    /**
     * Direct children of node orgId, copied out of the realm; reaching grandchildren needs another
     * call with a child's id.
     */
    public static List<OrgsTreeEntity> getOrgsTreeByParentId(long orgId){
        List<OrgsTreeEntity> orgsTree = new ArrayList<OrgsTreeEntity>();

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return orgsTree;

        RealmResults<OrgsTreeEntity> results = realmInstance.where(OrgsTreeEntity.class)
                .equalTo("parentOrgId", orgId)
                .findAll();

        if(!results.isEmpty()) {
            for (OrgsTreeEntity node : results) {
                orgsTree.add(realmInstance.copyFromRealm(node));
            }
        }

        closeRealmInstance(realmInstance);

        return orgsTree;
    }

    /**
     * Case-insensitive substring match on name: searchKey "north" matches both "North Zone" and
     * "Northside". Each match is copied out.
     */
    public static List<OrgsTreeEntity> getOrgsTreeByNameKey(String searchKey){
        List<OrgsTreeEntity> orgsTree = new ArrayList<OrgsTreeEntity>();

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return orgsTree;

        RealmResults<OrgsTreeEntity> results = realmInstance.where(OrgsTreeEntity.class)
                .contains("name", searchKey, Case.INSENSITIVE)
                .findAll();

        if(!results.isEmpty()) {
            for (OrgsTreeEntity node : results) {
                orgsTree.add(realmInstance.copyFromRealm(node));
            }
        }

        closeRealmInstance(realmInstance);

        return orgsTree;
    }

    //endregion

    // region Broadcast Message

    public static void setBroadcastMessageSelected(BroadcastMessage message, boolean selected) {

        // The setter runs inside the transaction because a managed message can only be changed
        // there; copyToRealmOrUpdate stores the change when the message is unmanaged.
        Realm realmInstance = getRealmInstance();

        if(realmInstance == null || message == null)
            return;

        realmInstance.beginTransaction();
        message.setSelected(selected);
        realmInstance.copyToRealmOrUpdate(message);
        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    /**
     * Looks the message up by its string id and delegates; nothing changes when no message has
     * that id. The delegate gets and closes its own instance on the same thread, nested inside
     * this one.
     */
    public static void updateBroadcastMessageReadState(String message_id, boolean value){

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        BroadcastMessage message = realmInstance.where(BroadcastMessage.class)
                .equalTo("id", message_id)
                .findFirst();

        if(message != null)
            updateBroadcastMessageReadState(message, value);

        closeRealmInstance(realmInstance);
    }

    public static void updateBroadcastMessageReadState(BroadcastMessage message, boolean value){

        // true stores the read status constant and false the new one. This also moves the message
        // in getBroadcastMessagesList, which sorts by statusId.
        int statusId = value ? Constants.INBOX_MSG_STATUS_READ : Constants.INBOX_MSG_STATUS_NEW;

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();
        // Edited inside the transaction for the same reason as in setBroadcastMessageSelected.
        message.setStatusId(statusId);
        realmInstance.copyToRealmOrUpdate(message);
        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    public static RealmResults<BroadcastMessage> getBroadcastMessagesList(){

        Realm realmInstance = getRealmInstance();

        // Higher statusId first, then the latest date first within the same status.
        RealmResults<BroadcastMessage> results = realmInstance.where(BroadcastMessage.class)
                .findAll()
                .sort("statusId", Sort.DESCENDING, "date", Sort.DESCENDING);

        closeRealmInstance(realmInstance);

        return results;
    }

    /**
     * Removes every message with that id in one transaction; an unknown id deletes nothing.
     */
    public static void deleteBroadcastMessage(String pushMessageId) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        // objects in RealmResults can only be deleted within a write transaction
        realmInstance.where(BroadcastMessage.class)
                .equalTo("id", pushMessageId)
                .findAll()
                .deleteAllFromRealm();

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    //endregion

    // region Information resources

    public static RealmResults<InformationResource> getResourcesList(){

        // Live result set of all information resources, unsorted.
        Realm realmInstance = getRealmInstance();

        RealmResults<InformationResource> results = realmInstance.where(InformationResource.class)
                .findAll();

        closeRealmInstance(realmInstance);

        return results;
    }

    //endregion

    // region Help contact List
    public static RealmResults<CrisisCenter> getHelpContactsList(){

        Realm realmInstance = getRealmInstance();

        // Ascending sortOrder: a contact with sortOrder 1 is listed before one with 3.
        RealmResults<CrisisCenter> results = realmInstance.where(CrisisCenter.class)
                .findAll()
                .sort("sortOrder", Sort.ASCENDING);

        closeRealmInstance(realmInstance);

        return results;
    }
    //endregion

    // region CTL
    public static CTLInfo getCTLInfo(){
        // The CTLInfo row saved by saveUserRelatedData, or null when none was saved.
        return getFirst(CTLInfo.class);
    }
    //endregion

    // region Incidents

    public static RealmResults<Incident> getIncidentsList(){

        Realm realmInstance = getRealmInstance();

        // Higher status first, then the highest id first within a status.
        RealmResults<Incident> results = realmInstance.where(Incident.class)
                .findAll()
                .sort("status", Sort.DESCENDING, "id", Sort.DESCENDING);

        closeRealmInstance(realmInstance);

        return results;
    }

    /**
     * Detached copy of one incident, or null when the id is not stored.
     */
    public static Incident getIncidentCopyById(long id) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return null;

        Incident incident = realmInstance.where(Incident.class)
                .equalTo("id", id)
                .findFirst();

        Incident incidentCopy = (incident != null) ? realmInstance.copyFromRealm(incident) : null;

        closeRealmInstance(realmInstance);

        return incidentCopy;
    }

    // endregion

    // region Chat and Messenger

    public static String getChatUserPassword() {

        // Each chat getter reads the messenger afresh through getFirst and returns null when the
        // messenger or the nested part it needs is missing.
        Messenger messenger = getMessenger();

        if(messenger == null)
            return null;

        LocalUser messengerUser = messenger.getSelf();

        return (messengerUser!= null) ? messengerUser.getPassword() : null;
    }

    public static String getChatUserName() {

        Messenger messenger = getMessenger();

        if(messenger == null)
            return null;

        LocalUser messengerUser = messenger.getSelf();

        return (messengerUser != null) ? messengerUser.getUserName() : null;
    }

    public static String getChatUrl() {

        Messenger messenger = getMessenger();

        if(messenger == null)
            return null;

        ChatServer server = messenger.getServer();

        return (server != null) ? server.getUrl() : null;
    }

    /**
     * Falls back to Constants.ST_DEFAULT_MESSENGER_PORT when no messenger or server is stored, so
     * callers always get a port.
     */
    public static int getChatPort() {

        Messenger messenger = getMessenger();

        if(messenger == null)
            return Constants.ST_DEFAULT_MESSENGER_PORT;

        ChatServer server = messenger.getServer();

        return (server != null) ? server.getPort() : Constants.ST_DEFAULT_MESSENGER_PORT;
    }

    public static String getDocitAdminName() {

        Messenger messenger = getMessenger();

        if(messenger == null)
            return null;

        ChatAdmin admin = messenger.getAdmin();

        return (admin != null) ? admin.getName() : null;
    }

    public static Messenger getMessenger() {

        return getFirst(Messenger.class);
    }

    public static RealmResults<ChatMessage> getChatMessagesList(long incidentId){

        Realm realmInstance = getRealmInstance();

        // Messages of one incident, oldest messageDate first.
        RealmResults<ChatMessage> results = realmInstance.where(ChatMessage.class)
                .equalTo("incidentId", incidentId)
                .findAll()
                .sort("messageDate", Sort.ASCENDING);

        closeRealmInstance(realmInstance);

        return results;
    }

    /**
     * Deletes only the chat messages of the given incident; other incidents' history is kept.
     */
    public static void clearMessages(long currentIncidentId) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return;

        realmInstance.beginTransaction();

        realmInstance.where(ChatMessage.class)
                .equalTo("incidentId", currentIncidentId)
                .findAll()
                .deleteAllFromRealm();

        realmInstance.commitTransaction();

        closeRealmInstance(realmInstance);
    }

    /**
     * True when a message with this uniqueId is already stored. Only existence is reported; the
     * object is not returned.
     */
    public static boolean isChatMessageWithId(String uniqueMessageID) {

        Realm realmInstance = getRealmInstance();

        if(realmInstance == null)
            return false;

        ChatMessage chatMessage = realmInstance.where(ChatMessage.class)
                .equalTo("uniqueId", uniqueMessageID)
                .findFirst();

        closeRealmInstance(realmInstance);

        return chatMessage != null;
    }

    //endregion

    // region User info

    public static String getIntellicode() {

        // Read from the stored user; null when no user is saved.
        User user = getUser();

        return (user != null) ? user.getIntelliCode() : null;
    }

    public static String getSalt() {

        User user = getUser();

        return (user != null) ? user.getSalt() : null;
    }

    /**
     * The first user row; saveUserRelatedData stores one user after wiping the table.
     */
    public static User getUser() {

        return getFirst(User.class);
    }
    //endregion

    // region Configuration

    public static Configuration getCurrentConfiguration() {

        // The first Configuration row, or null when the user data came without one.
        return getFirst(Configuration.class);
    }
    // endregion

    // region Branding

    public static Branding getBranding() {

        // The branding row that saveUserRelatedData stores under id 1.
        return getFirst(Branding.class);
    }
    // endregion

    private static void compact() {
    }
}
