/*
 * String helpers for AES-CBC with PKCS5 padding carried as Base64 text, plus MD5 hex digests.
 * encrypt and decrypt each derive a 32-byte AES key from a fixed passphrase through md5Key and use
 * a fixed IV string. Each method has its own passphrase and IV constants, so decrypt undoes
 * encrypt only when those pairs agree.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {

    // Builds a 32-byte key from MD5(key) followed by MD5(MD5(key)).
    private static byte[] md5Key(String key) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // getBytes() here uses the platform default charset, unlike md5Hex, which fixes UTF-8.
        md5.update(key.getBytes());
        byte[] firstDigest = md5.digest();
        // digest() resets the MessageDigest, so this update hashes only the first digest and not
        // the key again.
        md5.update(firstDigest);
        byte[] secondDigest = md5.digest();

        byte[] join = new byte[firstDigest.length + secondDigest.length];
        for (int i = 0; i < firstDigest.length; ++i) {
            join[i] = firstDigest[i];
        }
        for (int i = 0; i < secondDigest.length; ++i) {
            join[firstDigest.length + i] = secondDigest[i];
        }
        return join;
    }


    public static String decrypt(String encrypt) {
        try {
            // Any failure, such as bad Base64, the wrong key or bad padding, is rethrown unchecked
            // as a RuntimeException.
            byte[] enBytes = Base64.decode(encrypt, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(md5Key("SECRET_KEY_PLACEHOLDER_1"), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec("IV_PLACEHOLDER_1".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] bytes = cipher.doFinal(enBytes);
            // The plaintext bytes are decoded with the platform default charset.
            return new String(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(String str) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(md5Key("SECRET_KEY_PLACEHOLDER_2"), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec("IV_PLACEHOLDER_2".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] enBytes = cipher.doFinal(str.getBytes());
            // NO_WRAP keeps the Base64 output on one line, with no newline characters.
            return Base64.encodeToString(enBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String md5Hex(String data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md5.digest();
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 stops negative bytes from sign-extending; for example, byte -1
                // becomes ff and byte 10 becomes a, which is then padded to 0a so every byte
                // yields two hex digits.
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    hexBuilder.append('0');
                }
                hexBuilder.append(hexString);
            }
            return hexBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
