/*
 * A Resolution extended with an attachment id and a resolution type, both mapped to fixed JSON
 * keys for Gson.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.attachment.Resolution;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AttachmentRecord extends Resolution implements Serializable
{

    public AttachmentRecord(){
    }

    /**
     * Only the Resolution part comes from the argument; attachmentId and resolutionType stay null
     * until they are set.
     */
    public  AttachmentRecord (Resolution resource){
        super(resource);
    }

    public AttachmentRecord( String attachmentId,
                        String thumbnailUrl,
                        String contentranger,
                        String contentLength,
                        String contentLastModifyTime,
                        String contentType,
                        String description,
                        String resolutionType
    ) {
        // The six parent values go to the Resolution constructor in this order; the first and last
        // arguments belong only to this class and are set afterwards.
        super(thumbnailUrl,
              contentranger,
              contentLength,
              contentLastModifyTime,
              contentType,
              description);
        this.attachmentId=attachmentId;
        this.resolutionType = resolutionType;
   }

    /**
     * The annotation pins the JSON key, so renaming the field does not change the serialized form.
     */
    @SerializedName("attachmentId")
    private String attachmentId;

    @SerializedName("resolutionType")
    private String resolutionType;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getResolutionType() {
        return resolutionType;
    }

    public void setResolutionType(String resolutionType) {
        this.resolutionType = resolutionType;
    }
}
