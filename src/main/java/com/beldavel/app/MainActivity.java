/*
 * Hosts the app as a single WebView that loads the bundled index.html, with Bridge exposed to its
 * script as AndroidApp. Biometric and signer outcomes are passed back to the page by evaluating
 * calls to its functions through js. The back key is handed to the page first.
 */
package com.beldavel.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView wv;
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        bridge = new Bridge(this, wv);
        // The interface is added before loadUrl, so AndroidApp is present from the page's first
        // script.
        wv.addJavascriptInterface(bridge, "AndroidApp");
        setContentView(wv);
        wv.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void onBackPressed() {
        if (wv != null) {
            // The page's csBack decides what back does. Without it, AndroidApp.exitApp finishes
            // the activity through Bridge.
            wv.evaluateJavascript(
                "window.csBack ? window.csBack() : AndroidApp.exitApp()", null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.shutdown();
        super.onDestroy();
    }

    public void js(final String code) {
        // evaluateJavascript has to run on the UI thread. Every caller here reaches it from the
        // main thread or the main executor.
        if (wv != null) wv.evaluateJavascript(code, null);
    }

    public void signerDone(int req, int resultCode, Intent data) {
        try {
            JSONObject o = new JSONObject();
            o.put("req", req);
            // ok is true only for RESULT_OK, so a cancelled launch, or Launch failing to start,
            // reports false.
            o.put("ok", resultCode == RESULT_OK);
            if (data != null) {
                o.put("rejected", data.getBooleanExtra("rejected", false));
                // org.json drops a key that is put with a null value, so any extra the signer
                // didn't return is simply absent.
                o.put("result", data.getStringExtra("result"));
                o.put("event", data.getStringExtra("event"));
                o.put("package", data.getStringExtra("package"));
            }
            js("window.csSigner && window.csSigner(" + o.toString() + ")");
        } catch (Exception e) {}
    }

    @Override
    protected void onActivityResult(int req, int resultCode, Intent data) {
        // Only request codes of 1000 or more are treated as signer results. The page picks req in
        // signerIntent and must stay in that range to get a reply.
        if (req >= 1000) {
            signerDone(req, resultCode, data);
        } else {
            super.onActivityResult(req, resultCode, data);
        }
    }
}
