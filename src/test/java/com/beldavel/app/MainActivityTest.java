/*
 * Checks MainActivity's start state, which is the bundled index.html loaded with JavaScript on and
 * a Bridge exposed as AndroidApp, and checks that the back key is handed to the page.
 */
package com.beldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class MainActivityTest extends App {
    @Test
    public void startsOnTheBundledPageWithTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals(Bridge.class, shadowOf(webView()).getJavascriptInterface("AndroidApp").getClass());
    }

    @Test
    public void backKeyGoesToThePageThenExits() {
        // Back does not finish the activity. It asks the page's csBack, and only when the page has
        // none does the script call exitApp, which finishes.
        act.onBackPressed();
        assertEquals("window.csBack ? window.csBack() : AndroidApp.exitApp()", lastJs());
        assertFalse(act.isFinishing());
        bridge.exitApp();
        assertTrue(act.isFinishing());
    }
}
