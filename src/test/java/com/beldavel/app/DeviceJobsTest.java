/*
 * Drives Bridge's device-facing methods through Robolectric's shadows and checks what each one
 * leaves behind: the script sent back to the page when a biometric prompt ends, the clipboard
 * contents, the activities started for sharing and for links, the night-mode answer, and the
 * window's keep-awake flag and brightness. Prompt results reach the page through the main looper,
 * so afterIdle drains that looper before it reads the last script.
 */
package com.beldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

public class DeviceJobsTest extends App {
    /**
     * Runs whatever is queued on the main looper first, so the script from the prompt's result
     * callback is the last one evaluated when lastJs reads it.
     */
    private String afterIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        return lastJs();
    }

    @Test
    public void biometricUnlockReportsEachOutcome() {
        ShadowBiometricManager device = Shadow.extract(act.getSystemService(BiometricManager.class));
        device.setCanAuthenticate(false);
        assertFalse(bridge.bioAvailable());
        device.setCanAuthenticate(true);
        assertTrue(bridge.bioAvailable());

        // The number given to bioAuth comes back as the first argument of window.csBio, which lets
        // the page tell prompts apart; 3, 4 and 5 just keep the three cases distinct.
        bridge.bioAuth(3);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("window.csBio && window.csBio(3,true)", afterIdle());

        bridge.bioAuth(4);
        // A lockout error reports false just as a cancel does, and the page gets only that
        // boolean, never the error code.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals("window.csBio && window.csBio(4,false)", afterIdle());

        bridge.bioAuth(5);
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Use PIN", prompt.getNegativeButtonText());
        // The prompt keeps its negative button's listener in a private field, so the listener is
        // read by reflection and clicked directly; pressing Use PIN reports false for request 5.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        DialogInterface.OnClickListener pin = ReflectionHelpers.getField(button, "listener");
        pin.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("window.csBio && window.csBio(5,false)", afterIdle());
    }

    @Test
    public void clipboardCopiesAndPastes() {
        // Before anything is copied, paste gives an empty string rather than null.
        assertEquals("", bridge.paste());
        assertTrue(bridge.copy("breathe in"));
        assertEquals("breathe in", bridge.paste());
    }

    @Test
    public void shareAndLinksStartTheirActivities() {
        bridge.share("a quote");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser that wraps the ACTION_SEND intent, so the real intent
        // is taken out of EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("a quote", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.openUrl("https://example.org/talks");
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/talks", view.getDataString());
    }

    @Test
    public void darkModeFollowsTheNightBit() {
        assertFalse(bridge.isDark());
        // isDark is not fixed at launch: it reads the night bit again after the qualifiers change.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(bridge.isDark());
    }

    @Test
    public void screenStaysAwakeAndDims() {
        // keepAwake and setDim act independently: dimming leaves keep-screen-on set, clearing
        // keep-awake leaves the 0.01 brightness, and undimming restores -1, the window's value for
        // following the system brightness.
        bridge.keepAwake(true);
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.setDim(true);
        assertEquals(0.01f, act.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        bridge.keepAwake(false);
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0.01f, act.getWindow().getAttributes().screenBrightness, 0f);
        bridge.setDim(false);
        assertEquals(-1f, act.getWindow().getAttributes().screenBrightness, 0f);
    }
}
