package com.belrito.android.xsilibrary.security;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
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
     * Decrypts a JWE (RSA-OAEP, A128CBC-HS256) from its five segments: the content key is
     * unwrapped with the app's Keystore key, its first half checks the authentication tag over the
     * header, IV and cipher text, and its second half decrypts the text. A token whose tag does
     * not match is refused.
     */
    public static String decrypt(String header, String encryptedKey, String iv, String cipherText, String tag) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey(KEY_ALIAS, null));
        byte[] contentKey = rsa.doFinal(decode(encryptedKey));
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(Arrays.copyOfRange(contentKey, 0, contentKey.length / 2), "HmacSHA256"));
        byte[] aad = header.getBytes(StandardCharsets.US_ASCII);
        hmac.update(aad);
        hmac.update(decode(iv));
        hmac.update(decode(cipherText));
        hmac.update(ByteBuffer.allocate(8).putLong(aad.length * 8L).array());
        if (!MessageDigest.isEqual(Arrays.copyOf(hmac.doFinal(), contentKey.length / 2), decode(tag))) {
            throw new GeneralSecurityException("The token's authentication tag does not match");
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(contentKey, contentKey.length / 2, contentKey.length), "AES"),
                new IvParameterSpec(decode(iv)));
        return new String(aes.doFinal(decode(cipherText)), StandardCharsets.UTF_8);
    }
}
