/*
 * Holds one incident report that Gson fills from JSON and Realm stores, with id as the primary
 * key. The GPS coordinates, question results and attachments are marked @Ignore, so Realm does not
 * store them and they exist only on objects built by Gson or set in code. Several helpers derive
 * display values from the stored fields. An open or closed state comes from the status string, and
 * it picks both a string resource and a background drawable. Incidents sort by id, and
 * isCurrentOrgIncident checks the organization against the one DBHelper reports as current.
 */
package com.pelrano.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pelrano.R;
import com.pelrano.app.StopitApp;
import com.pelrano.db.DBHelper;
import com.pelrano.utils.DateUtils;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.Serializable;
import java.util.List;

@RealmClass
public class Incident implements Serializable, RealmModel, Comparable<Incident> {
    private static final String STATUS_OPEN = "Open";
    /**
     * This is the only status string isClosed matches, and the match is case-sensitive, so a
     * status of "closed" in lower case counts as open.
     */
    private static final String STATUS_CLOSED = "Closed";
    /**
     * As the Realm primary key, each stored incident has a distinct id.
     */
    @SerializedName("id")
    @PrimaryKey
    private long id;
    @SerializedName("org_id")
    private long orgId;
    @SerializedName("org_name")
    private String orgName;
    @SerializedName("incident_status")
    private String status;
    @SerializedName("priority")
    private String priority;
    @SerializedName("report_message")
    private String reportMessage;
    @SerializedName("retrieval_code")
    private String retrievalCode;
    @SerializedName("attachment_count")
    private int attachmentsCount;
    @SerializedName("message_count")
    private int messagesCount;
    @SerializedName("created_date")
    private String creationDate;
    @SerializedName("last_updated_date")
    private String lastUpdatedDate;
    @Ignore
    @SerializedName("gps_coords")
    private IncidentGPSCoords gpsCoords;
    @Ignore
    @SerializedName("questions")
    private List<DynamicQuestionResult> questionsResults;
    @Ignore
    @SerializedName("attachments")
    private List<IncidentAttachment> attachments;

    public Incident() {
    }

    /**
     * Every field not passed here keeps its Java default: null strings and zero counts.
     */
    public Incident(long id, long orgId, String status, String message) {
        this.id = id;
        this.orgId = orgId;
        this.status = status;
        this.reportMessage = message;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getReportMessage() {
        return reportMessage;
    }

    public void setReportMessage(String reportMessage) {
        this.reportMessage = reportMessage;
    }

    public int getAttachmentsCount() {
        return attachmentsCount;
    }

    public void setAttachmentsCount(int attachmentsCount) {
        this.attachmentsCount = attachmentsCount;
    }

    public int getMessagesCount() {
        return messagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        this.messagesCount = messagesCount;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(String lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public String getRetrievalCode() {
        return retrievalCode;
    }

    public void setRetrievalCode(String retrievalCode) {
        this.retrievalCode = retrievalCode;
    }

    public IncidentGPSCoords getGpsCoords() {
        return gpsCoords;
    }

    public void setGpsCoords(IncidentGPSCoords gpsCoords) {
        this.gpsCoords = gpsCoords;
    }

    public List<DynamicQuestionResult> getQuestionsResults() {
        return questionsResults;
    }

    public void setQuestionsResults(List<DynamicQuestionResult> questionsResults) {
        this.questionsResults = questionsResults;
    }

    public List<IncidentAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<IncidentAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * A null or empty status counts as closed. Any value other than exactly "Closed" counts as
     * open, so "Open" and "Pending" both give false.
     */
    public boolean isClosed() {
        return TextUtils.isEmpty(status) || TextUtils.equals(status, STATUS_CLOSED);
    }

    /**
     * This needs the static application context from StopitApp, and it passes the id to the format
     * string as a long.
     */
    public String getIdFormatted() {
        Context context = StopitApp.getAppContext();

        return context.getString(R.string.incident_id_format, getId());
    }

    /**
     * No field is read here; the caller passes the raw date, for example getCreationDate() or
     * getLastUpdatedDate().
     */
    public String getDateFormatted(String date) {
        return DateUtils.getIncidentDateFormatted(date);
    }

    /**
     * This follows isClosed, so an incident with an empty status shows the closed label.
     */
    public int getStatusTxtResource() {
        return isClosed() ? R.string.incident_status_closed_label : R.string.incident_status_open_label;
    }

    /**
     * This uses the same rule as getStatusTxtResource, so the label and the background always
     * agree.
     */
    public int getStatusBackground() {
        return isClosed() ? R.drawable.incident_status_closed_bg : R.drawable.incident_status_open_bg;
    }

    /**
     * Long.compare sorts incidents in ascending id order without the overflow that subtracting two
     * longs could cause; a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(Incident inc) {
        return Long.compare(getId(), inc.getId());
    }

    /**
     * DBHelper is asked for the current organization id on every call, so the result can change
     * after the user switches organization.
     */
    public boolean isCurrentOrgIncident() {
        return orgId == DBHelper.getCurrentOrganizationId();
    }
}
