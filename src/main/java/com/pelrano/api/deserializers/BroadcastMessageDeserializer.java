/*
 * Rewrites a broadcast JSON object before normal Gson binding. The server's created_date text
 * becomes epoch milliseconds via DateUtils, and message_status_id is replaced by a local inbox
 * status from Constants. Both edits change the incoming JsonObject in place, and a fresh Gson then
 * binds it to typeOfT.
 */
package com.pelrano.api.deserializers;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pelrano.app.Constants;
import com.pelrano.utils.DateUtils;

import java.lang.reflect.Type;

public class BroadcastMessageDeserializer<BroadcastMessage> implements JsonDeserializer<BroadcastMessage> {

    @Override
    public BroadcastMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject.has("created_date")) {
            long date = DateUtils.getBroadcastsDateMillis(jsonObject.get("created_date").getAsString());
            jsonObject.addProperty("created_date", date);
        }
        if (jsonObject.has("message_status_id")) {
            // maps the server status id to the local inbox status
            int messageStatus;
            // Example: server id 7 gives INBOX_MSG_STATUS_READ (2), 5 gives DELETED (1), and 4 or
            // any other id gives NEW (3). Mapping an already mapped object again would turn a
            // local 1 into 3.
            switch (jsonObject.get("message_status_id").getAsInt()) {
                case 5:
                    messageStatus = Constants.INBOX_MSG_STATUS_DELETED;
                    break;
                case 2:
                case 7:
                    messageStatus = Constants.INBOX_MSG_STATUS_READ;
                    break;
                default:
                    messageStatus = Constants.INBOX_MSG_STATUS_NEW;
                    break;
            }
            jsonObject.addProperty("message_status_id", messageStatus);
        }
        // A plain Gson is used instead of context, which could route back into this deserializer
        // if it is registered for typeOfT.
        return new Gson().fromJson(jsonObject, typeOfT);
    }
}
