package com.pelrano.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelrano.models.Incident;
import com.pelrano.models.Organization;
import com.pelrano.models.OrgsTreeEntity;
import com.pelrano.models.data_wrappers.UserData;

import io.realm.RealmResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

    @Before
    public void setUp() {
        // As StopitApp.onCreate does; the store outlives a test, so each starts from a logout.
        DBHelper.init(RuntimeEnvironment.getApplication());
        DBHelper.onLogout();
        DBHelper.clear(Organization.class);
        DBHelper.clear(OrgsTreeEntity.class);
    }

    @Test
    public void loginDataGivesCurrentUserAndOrganization() {
        assertEquals(0, DBHelper.getCurrentUserId());
        assertNull(DBHelper.getCurrentOrganization());

        UserData data = new Gson().fromJson("{\"user\":{\"user_id\":7,\"intellicode\":\"IC-7\",\"salt\":\"s4lt\"},"
                + "\"organization\":{\"org_id\":42,\"org_name\":\"Lincoln High\",\"is_gps_enabled\":true},"
                + "\"configuration\":{\"aws\":{\"cognito_id\":\"pool\",\"bucket\":\"uploads\"}},"
                + "\"messenger\":{\"self\":{\"username\":\"u7\",\"password\":\"p\"},"
                + "\"server\":{\"url\":\"chat.local\",\"port\":5223}}}", UserData.class);
        DBHelper.saveAllUserData(data);
        // stored objects are copies: later changes to the saved ones stay out of the database
        data.getUser().setCurrentOrgId(99);

        assertEquals(7, DBHelper.getCurrentUserId());
        assertEquals("IC-7", DBHelper.getIntellicode());
        assertEquals("s4lt", DBHelper.getSalt());
        assertEquals(42, DBHelper.getCurrentOrganizationId());
        Organization org = DBHelper.getCurrentOrganization();
        assertEquals("Lincoln High", org.getName());
        assertTrue(DBHelper.isGPSEnabled());
        assertEquals(Arrays.asList("IC-7"), DBHelper.getAllRegisteredIntellicodes());
        assertEquals("uploads", DBHelper.getCurrentConfiguration().getAws().getBucket());
        assertEquals("u7", DBHelper.getChatUserName());
        assertEquals("chat.local", DBHelper.getChatUrl());
        assertEquals(5223, DBHelper.getChatPort());

        DBHelper.onLogout();
        assertEquals(0, DBHelper.getCurrentUserId());
        assertEquals(5222, DBHelper.getChatPort());
        assertEquals(1, DBHelper.getHistoryList(0).size());
    }

    @Test
    public void incidentsListFollowsLaterSaves() {
        DBHelper.save(new Incident(1, 42, "Closed", "first"));
        RealmResults<Incident> incidents = DBHelper.getIncidentsList();
        final List<Integer> seenSizes = new ArrayList<>();
        incidents.addChangeListener(results -> seenSizes.add(results.size()));

        DBHelper.save(new Incident(2, 42, "Open", "second"));
        DBHelper.save(new Incident(3, 42, "Closed", "third"));

        // open before closed, then newest id first
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(incidents));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(3, 3), seenSizes);

        Incident copy = DBHelper.getIncidentCopyById(2);
        copy.setStatus("Closed");
        assertEquals("Open", incidents.get(0).getStatus());
        DBHelper.save(copy);
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(incidents));
    }

    @Test
    public void organizationTreeByParentAndByNameKey() {
        DBHelper.save(Arrays.asList(
                new OrgsTreeEntity(11, "Lincoln High", 10, true),
                new OrgsTreeEntity(12, "Washington Middle", 10, false),
                new OrgsTreeEntity(13, "lincoln elementary", 11, false)));

        List<OrgsTreeEntity> children = DBHelper.getOrgsTreeByParentId(10);
        assertEquals(2, children.size());
        assertEquals(11, children.get(0).getId());
        assertTrue(children.get(0).isParent());
        assertEquals(12, children.get(1).getId());

        List<OrgsTreeEntity> found = DBHelper.getOrgsTreeByNameKey("LIN");
        assertEquals(2, found.size());
        assertEquals(11, found.get(0).getId());
        assertEquals(13, found.get(1).getId());
        assertEquals(0, DBHelper.getOrgsTreeByNameKey("oak").size());
        assertEquals("Washington Middle", DBHelper.getOrgsTreeEntityNameById(12));
    }

    private static List<Long> ids(List<Incident> incidents) {
        List<Long> ids = new ArrayList<>();
        for (Incident incident : incidents)
            ids.add(incident.getId());
        return ids;
    }
}
