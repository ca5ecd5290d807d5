/*
 * Encrypts and decrypts the page's vault texts with an AES key kept in the Android Keystore under
 * one fixed alias. The key is made the first time it is needed and reused after. A sealed text is
 * one Base64 String holding the cipher's 12-byte IV followed by the GCM ciphertext. Any failure
 * gives "", as Bridge's other String methods report failure.
 */
package com.beldavel.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Vault {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "cs_vault";
    private static final String MODE = "AES/GCM/NoPadding";
    private static final int IV = 12;

    private static SecretKey key() throws Exception {
        // Neither caller has a Context, so the key can only live in the keystore, which needs none.
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return g.generateKey();
    }

    public static String encrypt(String text) {
        try {
            // The keystore picks a fresh IV for every encryption, so it is read back and stored
            // in front of the ciphertext.
            Cipher c = Cipher.getInstance(MODE);
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String data) {
        try {
            // GCM's tag makes tampered or garbled data fail here rather than decrypt to noise.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(MODE);
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV));
            return new String(c.doFinal(in, IV, in.length - IV), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
