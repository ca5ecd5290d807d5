/*
 * Shows the system biometric prompt for one request and reports the outcome to the page by calling
 * window.csBio(req, ok) through MainActivity.js. It runs on the UI thread. Success reports true,
 * while an error, the "Use PIN" button or a failure to build the prompt all report false.
 */
package com.beldavel.app;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public class BioAuth extends BiometricPrompt.AuthenticationCallback implements Runnable, DialogInterface.OnClickListener {
    private MainActivity act;
    private int req;

    public BioAuth(MainActivity act, int req) {
        this.act = act;
        this.req = req;
    }

    @Override
    public void run() {
        try {
            Executor e = act.getMainExecutor();
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(act);
            b.setTitle("Unlock Clear Seeing");
            b.setNegativeButton("Use PIN", e, this);
            // The callbacks use the main executor, so done always evaluates script on the UI
            // thread.
            b.build().authenticate(new CancellationSignal(), e, this);
        } catch (Exception ex) {
            done(false);
        }
    }

    private void done(boolean ok) {
        act.js("window.csBio && window.csBio(" + req + "," + ok + ")");
    }

    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { done(true); }
    @Override public void onAuthenticationError(int code, CharSequence msg) { done(false); }
    @Override public void onClick(DialogInterface d, int which) { done(false); }
}
