package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a message from the messaging server's JSON as the type asked for, a Message or a
 * MessageBean, with its attachments read by AttachmentDeserializer.
 */
public class MessageDeserializer implements JsonDeserializer<Message> {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Attachment.class, new AttachmentDeserializer())
            .create();

    @Override
    public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return GSON.fromJson(json, MessageBean.class.equals(typeOfT) ? MessageBean.class : Message.class);
    }
}
