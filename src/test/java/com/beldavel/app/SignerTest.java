/*
 * Checks Bridge's link to an outside signer app in two forms. One is an activity started for
 * result with a nostrsigner: URI, whose reply reaches the page as a JSON object passed to
 * window.csSigner. The other is a direct query to the signer's content providers, whose authority
 * is the package plus the operation name. SignerProvider plays those providers, and signerReply
 * unpacks the JSON from the last script.
 */
package com.beldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SignerTest extends App {
    // The other app's provider: SIGN_EVENT signs what it was given, DECRYPT has nothing to
    // return, and GET_PUBLIC_KEY refuses.
    public static class SignerProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            // The operation is whatever follows org.signer. in the authority, so this one class
            // serves all three registrations in the second test.
            String op = uri.getAuthority().substring("org.signer.".length());
            if (op.equals("GET_PUBLIC_KEY")) return new MatrixCursor(new String[]{"rejected"});
            MatrixCursor c = new MatrixCursor(new String[]{"result", "event"});
            // The result echoes the first projection column, which shows that Bridge passes the
            // content to sign as the projection; DECRYPT leaves the cursor with no rows.
            if (op.equals("SIGN_EVENT")) c.addRow(new Object[]{"sig:" + proj[0], "{\"id\":1}"});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private JSONObject signerReply() throws Exception {
        String js = lastJs();
        assertTrue(js, js.startsWith("window.csSigner && window.csSigner("));
        // The argument is everything from the first parenthesis up to the last character, so the
        // script must end with the closing parenthesis and no semicolon.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    @Test
    public void signerIsFoundAskedAndAnswers() throws Exception {
        // Detection goes through the package manager: only an activity whose filter takes VIEW in
        // the default category with the nostrsigner scheme counts as a signer.
        assertFalse(bridge.signerInstalled());
        ComponentName signer = new ComponentName("org.signer", "org.signer.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("nostrsigner");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(signer);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(signer, f);
        assertTrue(bridge.signerInstalled());

        // The empty sixth argument leaves out the current_user extra entirely, while package,
        // pubkey and permissions are sent as given.
        bridge.signerIntent(1001, "sign_event", "{\"kind\":1}", "org.signer", "npub1", "", "[]");
        IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1001, sent.requestCode);
        assertEquals(Intent.ACTION_VIEW, sent.intent.getAction());
        assertEquals("nostrsigner:{\"kind\":1}", sent.intent.getDataString());
        assertEquals("org.signer", sent.intent.getPackage());
        assertEquals("sign_event", sent.intent.getStringExtra("type"));
        assertEquals("npub1", sent.intent.getStringExtra("pubkey"));
        assertFalse(sent.intent.hasExtra("current_user"));
        assertEquals("[]", sent.intent.getStringExtra("permissions"));

        Intent reply = new Intent().putExtra("result", "sig").putExtra("event", "{}").putExtra("package", "org.signer");
        // The request code ties the result back to the page's req number, 1001.
        shadowOf(act).receiveResult(sent.intent, Activity.RESULT_OK, reply);
        JSONObject o = signerReply();
        assertEquals(1001, o.getInt("req"));
        assertTrue(o.getBoolean("ok"));
        assertFalse(o.getBoolean("rejected"));
        assertEquals("sig", o.getString("result"));
        assertEquals("{}", o.getString("event"));
        assertEquals("org.signer", o.getString("package"));

        bridge.signerIntent(1002, "get_public_key", "", "", "", "", "");
        sent = shadowOf(act).getNextStartedActivityForResult();
        // An empty package leaves the intent without one, so any app that matches the intent can
        // answer.
        assertNull(sent.intent.getPackage());
        // A cancelled result with no data reports ok as false and carries no result field.
        shadowOf(act).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        o = signerReply();
        assertEquals(1002, o.getInt("req"));
        assertFalse(o.getBoolean("ok"));
        assertFalse(o.has("result"));
    }

    @Test
    public void signerProviderAnswersRefusesOrHasNothing() throws Exception {
        for (String op : new String[]{"SIGN_EVENT", "DECRYPT", "GET_PUBLIC_KEY"}) {
            // Each operation needs its own provider registered under org.signer followed by that
            // operation's name.
            Robolectric.buildContentProvider(SignerProvider.class).create("org.signer." + op);
        }
        JSONObject o = new JSONObject(bridge.signerQuery("org.signer", "SIGN_EVENT", "{\"kind\":1}", "", "npub1"));
        assertEquals("sig:{\"kind\":1}", o.getString("result"));
        assertEquals("{\"id\":1}", o.getString("event"));
        // A cursor with no rows gives an empty string, the rejected column gives the word
        // rejected, and a package with no provider also gives an empty string.
        assertEquals("", bridge.signerQuery("org.signer", "DECRYPT", "x", "", "npub1"));
        assertEquals("rejected", bridge.signerQuery("org.signer", "GET_PUBLIC_KEY", "login", "", ""));
        assertEquals("", bridge.signerQuery("org.absent", "SIGN_EVENT", "x", "", ""));
    }
}
