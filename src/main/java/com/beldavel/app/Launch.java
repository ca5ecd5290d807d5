/*
 * Starts a prepared signer intent for a result on the UI thread. If no activity can take it, the
 * request is reported as not ok, with no data.
 */
package com.beldavel.app;

import android.content.Intent;

public class Launch implements Runnable {
    private MainActivity act;
    private Intent intent;
    private int req;

    public Launch(MainActivity act, Intent intent, int req) {
        this.act = act;
        this.intent = intent;
        this.req = req;
    }

    @Override
    public void run() {
        try {
            act.startActivityForResult(intent, req);
        } catch (Exception e) {
            act.signerDone(req, 0, null);
        }
    }
}
