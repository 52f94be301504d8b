package org.belrito.iris.datamodel;

/**
 * A system notification of the app: what went wrong (message, title, details) and when. Its code
 * says what kind it is (1008 update required, 1012 guest join requests, 1018 no action) and stays
 * when the id it is filed under is reset. Two notifications are equal when their ids are.
 */
public class ErrorInfo {

    private int id;
    private final int code;
    private String message;
    private long timestamp;
    private String title;
    private String details;
    private String tag;
    private int lines = -1;

    public ErrorInfo(int id) {
        this.id = id;
        this.code = id;
    }

    public ErrorInfo(int id, String message, long timestamp) {
        this(id);
        this.message = message;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    /** The kind of notification under the name the home screen uses: the code. */
    public int getType() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** How many lines the message takes in the list, or -1 before it is measured. */
    public int getLines() {
        return lines;
    }

    public void setLines(int lines) {
        this.lines = lines;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ErrorInfo && ((ErrorInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
