/*
 * Normalizes a chat message JSON object before Gson binding. It turns sentDate into epoch
 * milliseconds, derives incidentId from the recipient JID, marks messages from JIDs containing
 * "admin" as incoming, and strips the XML wrapper from the stanza text. All edits land on the
 * incoming object, and a fresh Gson then binds it to typeOfT.
 */
package com.pelrano.api.deserializers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelrano.db.DBHelper;
import com.pelrano.utils.DateUtils;

import java.lang.reflect.Type;

public class ChatMessageDeserializer<ChatMessage> implements JsonDeserializer<ChatMessage> {

    @Override
    public ChatMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject.has("sentDate")) {
            long date = DateUtils.getChatMessageDateMillis(jsonObject.get("sentDate").getAsString());
            jsonObject.addProperty("sentDate", date);
        }
        if (jsonObject.has("toJID")) {
            String toJid = jsonObject.get("toJID").getAsString();
            if (!TextUtils.isEmpty(toJid)) {
                // The incident id is the text before the first '@', so "123@host" gives "123"; a
                // JID without '@' is used whole.
                String incidentId = toJid.split("@")[0];
                jsonObject.addProperty("incidentId", incidentId);
            }
        }
        long currentUserId = DBHelper.getCurrentUserId();
        // Skipped when the stored user id is 0. The admin test matches "admin" anywhere in the
        // JID, and incoming is only ever set to true here, never false.
        if (jsonObject.has("fromJID") && currentUserId != 0) {
            String fromJid = jsonObject.get("fromJID").getAsString();
            if (!TextUtils.isEmpty(fromJid)) {
                boolean isAdmin = fromJid.contains("admin");
                if (isAdmin) {
                    jsonObject.addProperty("incoming", true);
                }
            }
        }
        if (jsonObject.has("stanza")) {
            String message = jsonObject.get("stanza").getAsString();
            if (!TextUtils.isEmpty(message)) {
                // Example: <message id="abc"> </message> becomes abc. The last step removes every
                // double-quote character, because the regex \" matches a single quote mark.
                message = message.replace("<message id=", "")
                        .replace("> </message>", "")
                        .replaceAll("\\\"", "");
                // If stripping leaves nothing, the original stanza stays in place.
                if (!TextUtils.isEmpty(message)) {
                    jsonObject.addProperty("stanza", message);
                }
            }
        }
        return new Gson().fromJson(jsonObject, typeOfT);
    }
}
