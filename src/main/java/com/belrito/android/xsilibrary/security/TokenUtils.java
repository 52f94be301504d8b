package com.belrito.android.xsilibrary.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the JSON web tokens handed to the app at sign-in.
 */
public class TokenUtils {
    /** Alias of the app's key pair in the Android Keystore that encrypted tokens are sealed to. */
    private static final String KEY_ALIAS = "token_key";

    /**
     * Decodes one Base64url segment of a token.
     */
    public static byte[] decode(String segment) {
        return Base64.decode(segment, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Decrypts a JWE (RSA-OAEP, A128CBC-HS256) from its encrypted key, IV and cipher text: the
     * content key is unwrapped with the app's Keystore key and its second half decrypts the text.
     */
    public static String decrypt(String encryptedKey, String iv, String cipherText) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey(KEY_ALIAS, null));
        byte[] contentKey = rsa.doFinal(decode(encryptedKey));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(contentKey, contentKey.length / 2, contentKey.length), "AES"),
                new IvParameterSpec(decode(iv)));
        return new String(aes.doFinal(decode(cipherText)), StandardCharsets.UTF_8);
    }
}
