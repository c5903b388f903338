/*
 * Stand-in for the licensing library's obfuscated AES obfuscator (com.android.vending.licensing.a_2,
 * an AESObfuscator): the reversible encoding the app uses for its own "secure" values in
 * SharedPreferences (see c). It encrypts with AES/CBC under a key derived (PBKDF2) from the device
 * id and package name with the app's salt, and binds each value to its preference key so a value
 * copied under another key does not decode. It checks no licence. Written from the caller in
 * tools/AppSettings: a_2(salt, packageName, deviceId, algorithm name).
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String DEFAULT_KDF = "PBKDF2WithHmacSHA1";
    private static final char SEPARATOR = '\u0001';

    private final SecretKey key;
    private final IvParameterSpec iv;

    public a_2(byte[] salt, String packageName, String deviceId, String algorithm) {
        byte[] saltBytes = (salt == null || salt.length == 0) ? new byte[]{0} : salt;
        char[] password = (String.valueOf(packageName) + String.valueOf(deviceId)).toCharArray();
        try {
            KeySpec spec = new PBEKeySpec(password, saltBytes, 1024, 256);
            this.key = new SecretKeySpec(keyFactory(algorithm).generateSecret(spec).getEncoded(), "AES");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(saltBytes);
            this.iv = new IvParameterSpec(Arrays.copyOf(digest, 16));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up the preference obfuscator", e);
        }
    }

    private static SecretKeyFactory keyFactory(String algorithm) throws Exception {
        if (algorithm != null && !algorithm.isEmpty()) {
            try {
                return SecretKeyFactory.getInstance(algorithm);
            } catch (Exception ignored) {
                // not a key-derivation algorithm name: use the default one
            }
        }
        return SecretKeyFactory.getInstance(DEFAULT_KDF);
    }

    /** Encodes value for storage under preference key prefKey. */
    public String a(String value, String prefKey) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] plain = (prefKey + SEPARATOR + value).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encode preference value", e);
        }
    }

    /**
     * Decodes a value written by a(value, prefKey) under the same key.
     *
     * @throws IllegalArgumentException when the text was not written by a() for this key
     */
    public String b(String stored, String prefKey) {
        if (stored == null) {
            return null;
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            plain = new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid stored value for " + prefKey, e);
        }
        String header = prefKey + SEPARATOR;
        if (!plain.startsWith(header)) {
            throw new IllegalArgumentException("Stored value belongs to another key than " + prefKey);
        }
        return plain.substring(header.length());
    }
}
