package org.belrito.iris.datamodel.db;

/**
 * greenDAO entity for the AVATAR table: the cached avatar picture of a user, keyed by user id,
 * with when it was stored and its size in bytes (the cache drops the oldest first).
 */
public class Avatar {

    String userId;
    Long timestamp;
    Long size;
}
