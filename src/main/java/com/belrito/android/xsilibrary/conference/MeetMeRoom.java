/*
 * Holds one Meet-Me room's id, name, number, extension and active flag as an immutable value: the
 * constructor sets every final field once, and the getters only return them.
 */
package com.belrito.android.xsilibrary.conference;

/**
 * One Meet-Me conference bridge of the user.
 */
public class MeetMeRoom {
    private final String id;
    private final String name;
    private final String number;
    private final String extension;
    private final boolean active;

    /**
     * Arguments are stored as given, without checks, so null strings reach the getters unchanged.
     */
    public MeetMeRoom(String id, String name, String number, String extension, boolean active) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isActive() {
        return active;
    }
}
