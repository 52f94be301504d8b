/*
 * Builds a request body from a conference id and a nested profile. Both are set once through
 * constructors and have no getters, so their values can be read only through reflection, such as a
 * JSON serializer.
 */
package com.belrito.android.umslibrary.model;

/**
 * Starts the meeting of a room for the given profile.
 */
public class StartMyRoomRequest {

    private String conferenceId;
    private Profile profile;

    public StartMyRoomRequest(String conferenceId, Profile profile) {
        this.conferenceId = conferenceId;
        this.profile = profile;
    }

    public static class Profile {

        private String name;
        private String userId;
        private String impId;
        private boolean owner;
        private String lang;

        /**
         * Stores all five values as given; none is checked for null.
         */
        public Profile(String name, String userId, String impId, boolean owner, String lang) {
            this.name = name;
            this.userId = userId;
            this.impId = impId;
            this.owner = owner;
            this.lang = lang;
        }
    }
}
