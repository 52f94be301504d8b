package com.belrito.voipclient;

/**
 * Stand-in for the VoIP engine SDK's storage hook: the host keeps the engine's state under a key.
 */
public interface IExternalStorage {

    boolean storeData(String key, byte[] data);

    byte[] restoreData(String key);
}
