/*
 * Turns a Gson JSON tree into an Attachment. Gson calls deserialize, which hands off to
 * deserializeAttachment, and that method fills a fresh Attachment one key at a time. Nested values
 * (the tag list, location and both resolutions) go back through the deserialization context, so
 * whatever adapters that Gson instance has registered for those types apply. The four string
 * fields are read directly from the JSON.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.model.attachment.Location;
import com.belrito.android.umslibrary.model.attachment.Resolution;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 *  Deserializes an attachment from its JSON object, reading each known field that is present.
 */
public class AttachmentDeserializer implements JsonDeserializer<Attachment> {

    @Override
    public Attachment deserialize(JsonElement json, Type typeOfT,
                         JsonDeserializationContext context) throws JsonParseException{
        // The declared type is passed through, but deserializeAttachment never reads it.
        return deserializeAttachment(json, typeOfT, context);
    }

    /**
     * Public, so it can also be called directly with any context.
     */
    public Attachment deserializeAttachment(JsonElement json, java.lang.reflect.Type classOfT,
                                            JsonDeserializationContext context) throws JsonParseException {
        // Only a Java null returns early; a JsonNull element gets past this check and fails at
        // getAsJsonObject below.
        if (json == null) {
            return null;
        }

        Attachment attachmentRecord = new Attachment();

        // Throws IllegalStateException for arrays, primitives and JsonNull, so the input must be a
        // JSON object.
        JsonObject jsonObject = json.getAsJsonObject();

        //tags
        JsonElement tagsEl = jsonObject.get("tags");
        // Each field is set only when its key is present, so missing keys keep Attachment's
        // defaults. A key present with a JSON null gives a JsonNull, and getAsString on it throws,
        // so the string fields skip it.
        if (tagsEl != null) {
            // The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so
            // the context decodes each element as a String; the cast is unchecked.
            attachmentRecord.setTagsList((List<String>) context.deserialize(tagsEl, new TypeToken<List<String>>(){}.getType()));
        }

        //location
        JsonElement locationEl = jsonObject.get("location");
        if (locationEl != null) {
           // Unlike the string fields below, these object fields are not tested for JsonNull; the
           // element goes to the context as it is.
           attachmentRecord.setLocation(context.deserialize(locationEl, Location.class));
        }

        //lowRes
        JsonElement lowEl = jsonObject.get("lowRes");
        if (lowEl != null) {
            attachmentRecord.setLowResolution(context.deserialize(lowEl, Resolution.class));
        }

        //original
        JsonElement originalEl = jsonObject.get("original");
        if (originalEl != null) {
            attachmentRecord.setOriginalResolution(context.deserialize(originalEl, Resolution.class));
        }

        //group
        JsonElement groupEl = jsonObject.get("group");
        if (groupEl != null && !groupEl.isJsonNull()) {
            // getAsString returns a number or boolean as its text, but throws for an object or
            // array value.
            attachmentRecord.setGroup(groupEl.getAsString());
        }

        //title
        JsonElement titleEl = jsonObject.get("title");
        if (titleEl != null && !titleEl.isJsonNull()) {
            attachmentRecord.setTitle(titleEl.getAsString());
        }

        //thumbnail
        JsonElement thumbnailEl = jsonObject.get("thumbnail");
        if (thumbnailEl != null && !thumbnailEl.isJsonNull()) {
            attachmentRecord.setThumbnail(thumbnailEl.getAsString());
        }

        //thumbnail_type
        JsonElement thumbnailTypeEl = jsonObject.get("thumbnail_type");
        if (thumbnailTypeEl != null && !thumbnailTypeEl.isJsonNull()) {
            attachmentRecord.setThumbnail_type(thumbnailTypeEl.getAsString());
        }

        return attachmentRecord;
    }


}
