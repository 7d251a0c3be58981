/*
 * String constants naming the JSON properties that the request adapters put into request bodies,
 * such as access_code, intellicode, data, message_id and action. The server matches these exact
 * spellings, which mix snake_case and camelCase, so changing a value changes the wire format.
 */
package com.pelrano.api;

public interface ApiKeys {
    String ST_API_KEY_CTL_CODE = "code";
    String ST_API_KEY_CTL_MOBILE_PHONE = "mobile_phone";
    String ST_API_KEY_ACCESS_CODE = "access_code";

    String ST_API_KEY_PASS_CODE = "pass_code";

    String ST_API_KEY_RETRIEVAL_CODE = "retrieval_code";
    String ST_API_KEY_LANGUAGE_CODE = "language_code";
    String ST_API_KEY_INCIDENT_ID = "incident_id";
    String ST_API_KEY_MESSAGE_ID = "message_id";
    String ST_API_KEY_INBOX_ID = "inbox_id";
    String ST_API_KEY_SOURCE_ID = "source_id";
    String ST_API_KEY_CHAT_USERNAME = "chat_username";
    /**
     * The wire name "messageId" is distinct from ST_API_KEY_MESSAGE_ID ("message_id"), which the
     * broadcast requests use.
     */
    String ST_API_KEY_CHAT_MESSAGE_ID = "messageId";
    String ST_API_KEY_DATA = "data";
    String ST_API_KEY_INCIDENT = "incident";
    String ST_API_KEY_ATTACHMENTS = "attachments";
    String ST_API_KEY_ROOM_ID = "roomID";
    String ST_API_KEY_CONVERSATION_ID = "conversationID";
    String ST_API_KEY_PAGE_SIZE = "pageSize";
    String ST_API_KEY_PAGE_NUM = "pageNum";
    String ST_API_KEY_SORT_BY = "sortby";
    String ST_API_KEY_SORT_DIRECTION = "sortDirection";
    String ST_API_KEY_ACTION = "action";
    /**
     * read, unread and delete are sent as values of the action property, not as keys.
     */
    String ST_API_KEY_READ = "read";
    String ST_API_KEY_UNREAD = "unread";
    String ST_API_KEY_DELETE = "delete";

    String ST_API_KEY_INTELLICODE = "intellicode";
    String ST_API_KEY_PAYLOAD = "payload";
}
