/*
 * Base of the tests and the start: before each, MainActivity starts as the host would start it,
 * with the device stand-ins from stubs/ installed. The helpers reach what the page would see: its
 * WebView, the Bridge exposed as AndroidApp and the last script handed to it.
 */
package com.beldavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.Security;

import keystore.AndroidKeyStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class App {
    protected MainActivity act;
    protected Bridge bridge;

    @Before
    public void launch() {
        Security.addProvider(new AndroidKeyStore());
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (Bridge) shadowOf(webView()).getJavascriptInterface("AndroidApp");
    }

    WebView webView() {
        ViewGroup content = act.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    String lastJs() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
