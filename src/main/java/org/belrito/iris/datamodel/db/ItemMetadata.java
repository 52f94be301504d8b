/*
 * Holds an item's identifying text and timestamp values as a plain mutable bean, and prints itself
 * as JSON.
 */
package org.belrito.iris.datamodel.db;

import com.google.gson.Gson;

public class ItemMetadata {
    private String uri;
    private String displayName;
    private String description;
    /**
     * Boxed Long, so an unset timestamp stays null instead of reading as 0.
     */
    private Long createdAt;
    private Long updatedAt;


    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public ItemMetadata(){

    }

    public ItemMetadata(String uri,
                        String displayName,
                        String description,
                        Long createdAt,
                        Long updatedAt
    ){
        this.uri= uri;
        this.displayName= displayName;
        this.description= description;
        this.createdAt= createdAt;
        this.updatedAt= updatedAt;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and serializes the fields; Gson's default settings omit
        // null fields, so an empty instance prints as {}.
        return new Gson().toJson(this);
    }
}
