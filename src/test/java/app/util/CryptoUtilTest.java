/*
 * Checks CryptoUtil against an independent AES/CBC/PKCS5Padding implementation: decrypt must open
 * data sealed with the first key and IV, and encrypt must produce data that opens with the second.
 * A third test checks the lower-case, zero-padded hex of md5Hex.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    /** AES-256/CBC with the key MD5(k) followed by MD5(MD5(k)), as the class documents. */
    private static byte[] aes(int mode, String key, String iv, byte[] data) throws Exception {
        // Two 16-byte digests joined give a 32-byte key, which selects AES-256.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] first = md5.digest(key.getBytes());
        byte[] joined = new byte[32];
        System.arraycopy(first, 0, joined, 0, 16);
        // The second half is the MD5 of the first digest's bytes, not of the key text.
        System.arraycopy(md5.digest(first), 0, joined, 16, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // CBC needs a 16-byte IV, so the IV string must encode to exactly 16 bytes in the default
        // charset.
        cipher.init(mode, new SecretKeySpec(joined, "AES"), new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(data);
    }

    @Test
    public void decryptReadsTheFirstKeySetAndEncryptWritesTheSecond() throws Exception {
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, "SECRET_KEY_PLACEHOLDER_1", "IV_PLACEHOLDER_1", "member-001".getBytes());
        // Base64.DEFAULT output ends with a line break, so decrypt must accept that form.
        assertEquals("member-001", CryptoUtil.decrypt(Base64.encodeToString(sealed, Base64.DEFAULT)));

        // The reverse direction: encrypt's Base64 output is decoded and opened with the second key
        // set.
        byte[] opened = aes(Cipher.DECRYPT_MODE, "SECRET_KEY_PLACEHOLDER_2", "IV_PLACEHOLDER_2",
                Base64.decode(CryptoUtil.encrypt("member-002"), Base64.DEFAULT));
        assertEquals("member-002", new String(opened));
    }

    @Test
    public void decryptOfDataNotSealedWithItsKeyThrows() {
        // Only the exception type is checked: any RuntimeException passes.
        assertThrows(RuntimeException.class, () -> CryptoUtil.decrypt("bm90IGNpcGhlcnRleHQ="));
    }

    @Test
    public void md5HexIsLowerCaseAndZeroPadded() {
        // Each byte becomes two lower-case hex digits, for 32 characters: bytes such as 0x01 here
        // and 0x00, 0x04 and 0x09 below need their leading zero.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.md5Hex("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoUtil.md5Hex(""));
    }
}
