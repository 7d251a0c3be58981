/*
 * Generic Gson envelope for server replies: a numeric code, a message and a payload of type T. For
 * encrypted endpoints T is a String. Each typed getter takes that string through getDataString and
 * decrypts it with EncryptionHelper, using the stored user's key, the check-in key, or an
 * intellicode and salt passed in. It then hands the JSON text to parse with a target class or
 * TypeToken. A non-string payload, a failed decryption and a Gson error all end as null, so
 * callers check for null rather than catch.
 */
package com.pelrano.models.data_wrappers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pelrano.api.deserializers.ChatMessageDeserializer;
import com.pelrano.models.Incident;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.utils.EncryptionHelper;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The server envelope. Code 100000 means success. Where data is an encrypted string, the
 * get...Decrypted() methods decrypt and parse it and return null when that fails.
 */
public class StopitResponse<T> {
    /**
     * Built once and shared by every typed parse below. Any ChatMessage met while parsing is built
     * by ChatMessageDeserializer instead of by plain field mapping.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ChatMessage.class, new ChatMessageDeserializer<>())
            .create();

    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private T data;

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The check-in answer is encrypted with the check-in key, so no stored user is needed.
     */
    public UserData getUserDataDecrypted() {
        return parse(EncryptionHelper.getDecryptedDataForCheckin(getDataString()), UserData.class);
    }

    public IncidentDataWrapper getIncidentDataWrapperDecrypted() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), IncidentDataWrapper.class);
    }

    /**
     * Decrypts with the given pair instead of the one stored in DBHelper. If the pair differs from
     * the one the server used, the result is null.
     */
    public IncidentDataWrapper getIncidentDataWrapperDecrypted(String intellicode, String salt) {
        return parse(EncryptionHelper.getDecryptedData(getDataString(), intellicode, salt), IncidentDataWrapper.class);
    }

    /**
     * The TypeToken keeps the List element type, which a class literal would lose to erasure, so
     * the items come back as Incident objects.
     */
    public List<Incident> getIncidentsListDecrypted() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), new TypeToken<List<Incident>>() {
        }.getType());
    }

    public Incident getIncidentDecrypted() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), Incident.class);
    }

    public QuestionsDataWrapper getDynamicQuestionsDecrypted() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), QuestionsDataWrapper.class);
    }

    public BroadcastAttachmentWrapper getBroadcastAttachmentDecrypted() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), BroadcastAttachmentWrapper.class);
    }

    /**
     * Also decrypts with the stored user's key, although its name lacks "Decrypted". The same
     * holds for the messenger counter below.
     */
    public UnreadInboxCounter getUnreadInboxCounter() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), UnreadInboxCounter.class);
    }

    public UnreadMessengerCounter getUnreadMessengerCounter() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), UnreadMessengerCounter.class);
    }

    public ChatHistoryWrapper getChatHistoryDecrypted() {
        return parse(EncryptionHelper.getDecryptedData(getDataString()), ChatHistoryWrapper.class);
    }

    public ChatHistoryWrapper getChatHistoryDecrypted(String intellicode, String salt) {
        return parse(EncryptionHelper.getDecryptedData(getDataString(), intellicode, salt), ChatHistoryWrapper.class);
    }

    /**
     * Any payload that is not a String, including a missing data field, gives null. The decrypt
     * step then passes that null straight back.
     */
    private String getDataString() {
        return (data instanceof String) ? (String) data : null;
    }

    /**
     * A null input returns null without calling Gson. Any Gson failure is printed and also becomes
     * null. The unchecked type parameter lets each caller's return type pick E.
     */
    private static <E> E parse(String json, Type type) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
