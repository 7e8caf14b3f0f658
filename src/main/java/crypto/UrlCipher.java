/*
 * Turns the lookup reply's encrypted_url back into the site address, undoing LookupServer.encrypt,
 * which uses the same transformation, key and IV.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the lookup reply's encrypted_url: Base64 of AES/CBC/PKCS5Padding ciphertext under a
 * fixed key and IV, with UTF-8 plain text.
 */
public final class UrlCipher {
    private static final String KEY = "okavWebappUrlKey";
    private static final String IV = "okavWebappUrlIv0";

    // Throws on text that is not Base64 or not ciphertext under KEY and IV
    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Each 16-character ASCII string gives 16 UTF-8 bytes, so the key selects AES-128 and the
        // IV fills the one block CBC needs.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
