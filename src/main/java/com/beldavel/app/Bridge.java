/*
 * Exposes native services to the page as the JavaScript object that MainActivity registers:
 * speech, reminders, biometrics, clipboard, sharing, screen control, the vault and an external
 * signer. These methods are called on a WebView background thread, so shared state is volatile.
 * Anything that touches the window or activity is handed to the UI thread, either as a separate
 * Runnable or as this object's own run, which acts on whichever flags are set. Speech uses one
 * TextToSpeech instance that is replaced when the engine changes. ready blocks speaking until its
 * onInit succeeds, and a requested voice is applied lazily before the next utterance.
 */
package com.beldavel.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bridge implements TextToSpeech.OnInitListener, Runnable {
    private MainActivity act;
    private WebView wv;
    private TextToSpeech tts;
    /**
     * keepOn is the wanted keep-screen-on state. askPerm and exit are one-shot requests that run
     * consumes. ready turns true only after onInit has set a language.
     */
    private volatile boolean ready, keepOn, askPerm, exit;
    /**
     * engine is the package chosen through setEngine, or null for the system default. wanted is
     * the requested voice name, where an empty name means the engine default. applied is the exact
     * String last applied, and it is cleared whenever the voice must be set again.
     */
    private volatile String engine, wanted, applied;
    /**
     * vres holds the setVoice result of the last applyVoice, or -1 when nothing matched. dimReq is
     * 0 for no pending change, 1 to dim and 2 to restore.
     */
    private volatile int vres, dimReq;
    /**
     * Pushed to the engine just before each speak or preview, so it also holds across engine
     * changes.
     */
    private volatile float pitch;

    public Bridge(MainActivity a, WebView w) {
        act = a;
        wv = w;
        pitch = 1f;
        // Initialisation is asynchronous, and onInit on this object marks the bridge ready.
        tts = new TextToSpeech(a, this);
    }

    @JavascriptInterface
    public boolean hasTts() { return ready; }

    @JavascriptInterface
    public boolean hasReminders() { return true; }

    @JavascriptInterface
    public boolean bioAvailable() {
        // BiometricManager exists from API 29, so API 28 devices report false here even though
        // bioAuth can still prompt on them.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                BiometricManager bm = act.getSystemService(BiometricManager.class);
                return bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @JavascriptInterface
    public void bioAuth(int req) {
        // Below API 28 nothing happens, and the page's csBio is never called for this req.
        if (Build.VERSION.SDK_INT >= 28) act.runOnUiThread(new BioAuth(act, req));
    }

    @JavascriptInterface
    public void setSitAlarm(String atMillis, String title, String text) {
        try {
            // atMillis arrives as a string and is parsed to epoch milliseconds. A value that
            // doesn't parse throws, the exception is swallowed, and the saved sit and its alarm
            // stay as they were.
            ReminderReceiver.scheduleSit(act, Long.parseLong(atMillis), title, text);
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public void setReminder(int hour, int minute, boolean on) {
        try {
            ReminderReceiver.schedule(act, hour, minute, on);
            // From API 33, notifications need a runtime permission, so enabling a reminder queues
            // a request that run performs on the UI thread. The request is made again on every
            // enable.
            if (on && Build.VERSION.SDK_INT >= 33) {
                askPerm = true;
                act.runOnUiThread(this);
            }
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public void setWorryReminder(int hour, int minute, boolean on) {
        try {
            // Kind 1 is the worry reminder, which is stored and scheduled apart from the kind 0
            // daily reminder.
            ReminderReceiver.scheduleKind(act, 1, hour, minute, on);
            if (on && Build.VERSION.SDK_INT >= 33) {
                askPerm = true;
                act.runOnUiThread(this);
            }
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public void testReminder() {
        try { ReminderReceiver.notifyNow(act); } catch (Exception e) {}
    }

    @JavascriptInterface
    public void share(String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        Intent c = Intent.createChooser(i, null);
        try { act.startActivity(c); } catch (Exception e) {}
    }

    @JavascriptInterface
    public boolean isDark() {
        return (act.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    @JavascriptInterface
    public boolean copy(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Clear Seeing", text));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String paste() {
        try {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = cm.getPrimaryClip();
            if (cd != null && cd.getItemCount() > 0) {
                // coerceToText turns non-text clips, such as URIs, into text. An empty clipboard
                // or any error gives an empty result.
                CharSequence s = cd.getItemAt(0).coerceToText(act);
                return s != null ? s.toString() : "";
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public void exitApp() {
        // run consumes this flag on the UI thread and finishes the activity.
        exit = true;
        act.runOnUiThread(this);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            act.startActivity(i);
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public String currentEngine() {
        // An engine picked through setEngine wins. Otherwise the system's default engine package
        // is returned.
        if (engine != null) return engine;
        try {
            String pkg = tts.getDefaultEngine();
            return pkg != null ? pkg : "";
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String engines() {
        // Produces a JSON array of {n: engine package, on: whether it is the current engine}. The
        // array is empty when there is no engine or on error.
        JSONArray arr = new JSONArray();
        try {
            TextToSpeech t = tts;
            if (t != null) {
                String cur = currentEngine();
                List<TextToSpeech.EngineInfo> list = t.getEngines();
                for (TextToSpeech.EngineInfo e : list) {
                    JSONObject o = new JSONObject();
                    o.put("n", e.name);
                    o.put("on", e.name.equals(cur));
                    arr.put(o);
                }
            }
        } catch (Exception e) {}
        return arr.toString();
    }

    @JavascriptInterface
    public String engineLabel(String pkg) {
        try {
            List<TextToSpeech.EngineInfo> list = tts.getEngines();
            for (TextToSpeech.EngineInfo e : list) if (e.name.equals(pkg)) return e.label;
        } catch (Exception e) {}
        // An unknown package, or a failed lookup, falls back to the package name itself as the
        // label.
        return pkg;
    }

    @JavascriptInterface
    public void openTtsSettings() {
        try {
            // If the speech settings screen can't be started, the install-voice-data screen is
            // tried instead. If that also fails, nothing happens.
            act.startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
        } catch (Exception e) {
            try { act.startActivity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA")); } catch (Exception x) {}
        }
    }

    @JavascriptInterface
    public synchronized void setEngine(String pkg) {
        try {
            // Clearing ready before shutdown keeps speak and previewVoice off the old instance
            // until the new instance's onInit succeeds. Clearing applied makes the next speak
            // reapply the wanted voice on the new engine. onInit shares this lock, so it waits
            // until tts holds the new instance.
            ready = false;
            if (tts != null) tts.shutdown();
            applied = null;
            // An empty package means the system default engine. It is recorded as a null engine,
            // so currentEngine asks the system.
            if (pkg.isEmpty()) {
                engine = null;
                tts = new TextToSpeech(act, this);
            } else {
                engine = pkg;
                tts = new TextToSpeech(act, this, pkg);
            }
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public void setDim(boolean on) {
        dimReq = on ? 1 : 2;
        act.runOnUiThread(this);
    }

    @JavascriptInterface
    public void keepAwake(boolean on) {
        keepOn = on;
        act.runOnUiThread(this);
    }

    @Override
    public void run() {
        // One run serves every UI request. Keep-awake is reapplied on each call. Brightness
        // changes only when dimReq is set. The permission request and exit happen only when their
        // flags are raised.
        wv.setKeepScreenOn(keepOn);
        try {
            Window w = act.getWindow();
            if (keepOn) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (dimReq != 0) {
                WindowManager.LayoutParams lp = w.getAttributes();
                // 0.01 gives near-minimum brightness for this window, and BRIGHTNESS_OVERRIDE_NONE
                // hands brightness back to the system setting.
                lp.screenBrightness = dimReq == 1 ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                w.setAttributes(lp);
                dimReq = 0;
            }
        } catch (Exception e) {}
        if (askPerm) {
            askPerm = false;
            try {
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            } catch (Exception e) {}
        }
        if (exit) {
            exit = false;
            act.finish();
        }
    }

    @Override
    public synchronized void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            // British English is tried first, and US English is used if setLanguage returns a
            // negative code. ready becomes true even if both fail, but stays false when init
            // itself fails.
            int r = tts.setLanguage(Locale.UK);
            if (r < 0) tts.setLanguage(Locale.US);
            ready = true;
        }
    }

    @JavascriptInterface
    public void setVoice(String name) {
        // This only records the name. The voice is applied inside the next speak, which needs the
        // engine to be ready.
        applied = null;
        wanted = name;
    }

    private void applyVoice() {
        String w = wanted;
        if (w == null) return;
        TextToSpeech t = tts;
        if (t == null) return;
        // applied is set before the search, so a name that matches no voice isn't searched again
        // on every speak until setVoice or setEngine clears it.
        applied = w;
        vres = -1;
        try {
            // An empty name selects the engine's default voice.
            if (w.isEmpty()) {
                Voice d = t.getDefaultVoice();
                if (d != null) vres = t.setVoice(d);
            } else {
                Set<Voice> voices = t.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        if (w.equals(v.getName())) { vres = t.setVoice(v); break; }
                    }
                }
            }
        } catch (Exception e) {}
    }

    @JavascriptInterface
    public boolean previewVoice(String name, String text, float rate) {
        if (!ready) return false;
        TextToSpeech t = tts;
        if (t == null) return false;
        // The preview voice is temporary: wanted is restored afterwards and applied is cleared, so
        // the next speak switches back to the saved choice.
        String saved = wanted;
        wanted = name;
        applyVoice();
        wanted = saved;
        applied = null;
        t.setPitch(pitch);
        t.setSpeechRate(rate);
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cs");
        // Returns true only when setVoice accepted the voice. For example, a name missing from
        // getVoices leaves vres at -1, so this returns false while the text is still spoken in the
        // current voice.
        return vres >= 0;
    }

    @JavascriptInterface
    public void setPitch(float p) {
        pitch = p;
    }

    @JavascriptInterface
    public void speak(String text, float rate) {
        if (!ready) return;
        TextToSpeech t = tts;
        if (t == null) return;
        // applied is compared by reference with the String last given to applyVoice. The voice
        // search therefore repeats only after setVoice, setEngine or a preview has cleared it.
        if (wanted != null && wanted != applied) applyVoice();
        t.setPitch(pitch);
        t.setSpeechRate(rate);
        // QUEUE_FLUSH drops anything still being spoken, so only the newest text plays.
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cs");
    }

    @JavascriptInterface
    public String voices() {
        // Builds a JSON array of {n: name, l: locale, q: quality, net: needs network, ni: has the
        // notInstalled feature}. It stays empty until the engine is ready, and on error.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        TextToSpeech t = tts;
        if (t != null && ready) {
            try {
                Set<Voice> set = t.getVoices();
                if (set != null) {
                    boolean first = true;
                    for (Voice v : set) {
                        if (!first) sb.append(",");
                        first = false;
                        sb.append("{\"n\":\"").append(v.getName())
                          .append("\",\"l\":\"").append(v.getLocale().toString())
                          .append("\",\"q\":").append(v.getQuality())
                          .append(",\"net\":").append(v.isNetworkConnectionRequired())
                          .append(",\"ni\":").append(v.getFeatures().contains("notInstalled"))
                          .append("}");
                    }
                }
            } catch (Exception e) {}
        }
        sb.append("]");
        return sb.toString();
    }

    @JavascriptInterface
    public void stop() {
        if (tts != null) tts.stop();
    }

    @JavascriptInterface
    public String vaultEncrypt(String text) {
        return Vault.encrypt(text);
    }

    @JavascriptInterface
    public String vaultDecrypt(String data) {
        return Vault.decrypt(data);
    }

    // External signer reached through the nostrsigner: scheme
    @JavascriptInterface
    public boolean signerInstalled() {
        try {
            // Any activity that can view a nostrsigner: URI counts as an installed signer.
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:"));
            return !act.getPackageManager().queryIntentActivities(probe, 0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void signerIntent(int req, String type, String data, String pkg, String pubkey, String currentUser, String permissions) {
        try {
            // data is appended directly after the scheme. Each extra is added only when it is
            // non-empty, and a non-empty pkg sends the intent straight to that app.
            Uri uri = Uri.parse("nostrsigner:" + data);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.putExtra("type", type);
            if (!pkg.isEmpty()) i.setPackage(pkg);
            if (!pubkey.isEmpty()) i.putExtra("pubkey", pubkey);
            if (!currentUser.isEmpty()) i.putExtra("current_user", currentUser);
            if (!permissions.isEmpty()) i.putExtra("permissions", permissions);
            // The result comes back through MainActivity.onActivityResult under the same req.
            act.runOnUiThread(new Launch(act, i, req));
        } catch (Exception e) {}
    }

    // Content-resolver read from the signer's provider.
    // Returns "rejected" if the signer refused, a JSON object string of the
    // result columns the provider returned, or "" if there is no row or on error.
    @JavascriptInterface
    public String signerQuery(String pkg, String op, String a1, String p1, String p2) {
        try {
            Uri uri = Uri.parse("content://" + pkg + "." + op);
            String[] proj = {a1, p1, p2};
            Cursor c = act.getContentResolver().query(uri, proj, null, null, null);
            if (c == null) return "";
            // The rejected column is checked before any row is read, so a refusal is reported even
            // when the cursor is empty.
            if (c.getColumnIndex("rejected") >= 0) { c.close(); return "rejected"; }
            if (!c.moveToFirst()) { c.close(); return ""; }
            JSONObject o = new JSONObject();
            int i;
            // Only the first row is read, and only its result and event columns are copied. A
            // column the provider doesn't return is left out.
            i = c.getColumnIndex("result"); if (i >= 0) o.put("result", c.getString(i));
            i = c.getColumnIndex("event"); if (i >= 0) o.put("event", c.getString(i));
            c.close();
            return o.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void shutdown() {
        // Stops any speech and releases the engine. MainActivity calls this from onDestroy.
        if (tts != null) { tts.stop(); tts.shutdown(); }
    }
}
