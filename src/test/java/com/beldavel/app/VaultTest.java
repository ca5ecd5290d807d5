/*
 * Checks that texts sealed through the bridge's vault calls open back to the same text, non-ASCII
 * included, and that altered or malformed input opens to an empty string.
 */
package com.beldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;

public class VaultTest extends App {
    @Test
    public void sealedTextsOpenAgain() {
        String plain = "my seed words";
        String other = "Zazen \u7985 \u00e9t\u00e9";
        String a = bridge.vaultEncrypt(plain);
        String b = bridge.vaultEncrypt(other);
        assertNotEquals("", a);
        assertNotEquals(plain, a);
        assertEquals(plain, bridge.vaultDecrypt(a));
        assertEquals(other, bridge.vaultDecrypt(b));
    }

    @Test
    public void tamperedOrGarbledDataOpensToNothing() {
        byte[] sealed = Base64.decode(bridge.vaultEncrypt("secret"), Base64.NO_WRAP);
        // Flipping one bit of the last byte, which lies in the GCM tag, is enough to make
        // decryption fail.
        sealed[sealed.length - 1] ^= 1;
        assertEquals("", bridge.vaultDecrypt(Base64.encodeToString(sealed, Base64.NO_WRAP)));
        assertEquals("", bridge.vaultDecrypt("not base64 at all!"));
        assertEquals("", bridge.vaultDecrypt(""));
    }
}
