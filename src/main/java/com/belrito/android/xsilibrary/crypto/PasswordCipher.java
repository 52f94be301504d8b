package com.belrito.android.xsilibrary.crypto;

import android.content.Context;

import com.belrito.android.xsilibrary.security.CryptoHelper;

/**
 * Encrypts the preferences database password with a key made from the app's package name.
 * Both return null when they fail.
 */
public class PasswordCipher {

    public static String encrypt(Context context, String packageName, String plain) {
        try {
            return CryptoHelper.seal("prefs:" + packageName, plain);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String packageName, String cipherText) {
        try {
            return CryptoHelper.open("prefs:" + packageName, cipherText);
        } catch (Exception e) {
            return null;
        }
    }
}
