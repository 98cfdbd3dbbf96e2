package com.android.amazingpicturesandroidlibrary;

import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values that the album service requests carry in their URL path. The key is the
 * SHA-256 digest of the auth token; the cipher is AES/CBC/PKCS5Padding with a random IV, which is
 * put before the cipher text. The result is URL-safe Base64 without padding or line breaks, so it
 * fits one path segment.
 */
public class CVEncrypt {
    private static final String TAG = "CVEncrypt";
    private final String mToken;

    public CVEncrypt(String token) {
        mToken = token;
    }

    /**
     * Returns the encrypted bytes as Base64, or "" when the platform cannot encrypt.
     */
    public String encryptAsBase64(byte[] plain) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(mToken.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            return "";
        }
    }
}
