package org.belrito.iris.attachments;

/**
 * The class maps the attachment meta data
 */
public class AttachmentData {

    private int maxSize;

    //the name of the file
    protected String fileName;

    //the mime type of the file
    protected String mimeType;

    // the URL to the file
    protected String url;


    public AttachmentData(String fileName, String mimeType, String url) {
        // Every instance gets this same value, whatever arguments are passed in.
        this.maxSize = 5242880;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.url = url;
    }


}
