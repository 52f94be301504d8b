/*
 * Seals and opens strings with AES-GCM under a key hashed from a seed string. The public methods
 * choose the seed, either the device id, package and user together, or the user alone, and then
 * call seal or open. The sealed form is the IV followed by the cipher text and tag, all in Base64.
 * Decryption must use the same seed that encryption used.
 */
package com.belrito.android.xsilibrary.security;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets with AES-GCM. The key is made from the device's id, the app and the
 * user; the fallback and legacy key from the user alone.
 */
public class CryptoHelper {

    /**
     * Returns null on any failure, including a missing device id or a null value, so callers must
     * check the result.
     */
    public static String encrypt(Context context, String user, String value) {
        try {
            return seal(deviceSeed(context, user), value);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptWithFallback(Context context, String user, String value) {
        try {
            return seal("user:" + user, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the other entry points, this throws. A different device id, package or user gives a
     * different key, and the GCM tag check then fails.
     */
    public static String decrypt(Context context, String user, String value) throws Exception {
        return open(deviceSeed(context, user), value);
    }

    /**
     * Opens data sealed by encryptWithFallback, since both build the same "user:" seed. It returns
     * null on a bad tag or bad Base64.
     */
    public static String decryptLegacy(String user, String value) {
        try {
            return open("user:" + user, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The seed changes whenever the device id, package name or user changes, and data sealed under
     * the old seed can no longer be opened.
     */
    private static String deviceSeed(Context context, String user) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            throw new IllegalStateException("No device id");
        }
        return deviceId + ":" + context.getPackageName() + ":" + user;
    }

    /**
     * AES-GCM with a key hashed from the seed; the result is the IV and cipher text in Base64.
     */
    public static String seal(String seed, String plain) throws Exception {
        // A fresh random 12-byte IV is used on each call, so sealing the same text twice gives
        // different output. open reads this IV back from the first 12 bytes.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String open(String seed, String sealed) throws Exception {
        byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 decoded bytes are the IV. The rest is the cipher text with its 128-bit tag
        // at the end, which doFinal checks.
        cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String seed) throws Exception {
        // SHA-256 of the UTF-8 seed gives 32 bytes, which makes an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
