/*
 * Encrypts and decrypts text with AES-CBC. A CryptoKey holds the Base64 key and IV text and builds
 * a fresh Cipher for each call, and every failure becomes null or an empty array instead of an
 * exception.
 */
package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5) with a key and an initial vector given as Base64 text. A key that lacks either
 * part encrypts and decrypts nothing: encrypt and decrypt return null, decryptBytes no bytes.
 */
public class CryptoUtil {

    public static class CryptoKey {
        private final String iv;
        private final String key;

        public CryptoKey(String iv, String key) {
            this.iv = iv;
            this.key = key;
        }

        /**
         * Both parts must be non-null and non-empty; otherwise encrypt and decryptBytes return
         * before any cipher is built.
         */
        boolean isComplete() {
            return iv != null && key != null && !iv.isEmpty() && !key.isEmpty();
        }

        private Cipher cipher(int mode) throws GeneralSecurityException {
            // The decoded key bytes are hashed with SHA-256, which gives the 32 bytes of an
            // AES-256 key whatever the input length.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(Base64.decode(key, Base64.NO_WRAP));
            // The decoded IV bytes are hashed with MD5, which gives exactly 16 bytes, the AES
            // block size that CBC requires.
            byte[] ivBytes = MessageDigest.getInstance("MD5").digest(Base64.decode(iv, Base64.NO_WRAP));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            return cipher;
        }
    }

    protected CryptoUtil() {
    }

    public static String encrypt(CryptoKey key, String plain) {
        if (key == null || !key.isComplete() || plain == null) {
            return null;
        }
        try {
            // The output is Base64 without line breaks, and even "" encrypts to one padded 16-byte
            // block.
            byte[] encrypted = key.cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String decrypt(CryptoKey key, String encryptedB64) {
        byte[] plain = decryptBytes(key, encryptedB64);
        // An empty decryption result becomes null, so encrypting "" and then decrypting it gives
        // null rather than "".
        return plain.length > 0 ? new String(plain, StandardCharsets.UTF_8) : null;
    }

    /** The decrypted bytes; none (an empty array) where the key or the data does not serve. */
    public static byte[] decryptBytes(CryptoKey key, String encryptedB64) {
        if (key == null || !key.isComplete() || encryptedB64 == null) {
            return new byte[0];
        }
        try {
            return key.cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptedB64, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
