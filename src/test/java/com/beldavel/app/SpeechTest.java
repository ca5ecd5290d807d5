/*
 * Checks Bridge's text-to-speech side through Robolectric's TextToSpeech shadow. Speaking waits
 * until the engine reports ready through onInit, voices and engines are listed for the page as
 * JSON, and switching engines builds a new instance that is not ready until its own onInit.
 * engine() takes the newest instance, so after setEngine the helpers act on the replacement.
 * SlowTts lets the last test deliver onInit while an engine is still being built on another
 * thread.
 */
package com.beldavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends App {
    private static TextToSpeech engine() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /**
     * Calls the listener by hand with the given status, as the engine does once it has started, so
     * each test decides when the engine becomes ready.
     */
    private static void init(int status) {
        shadowOf(engine()).getOnInitListener().onInit(status);
    }

    @Test
    public void speaksTheNewestTextOnceReady() {
        // Before onInit, hasTts is false and nothing reaches the engine.
        bridge.speak("too early", 1f);
        assertFalse(bridge.hasTts());
        assertNull(shadowOf(engine()).getLastSpokenText());
        init(TextToSpeech.SUCCESS);
        assertTrue(bridge.hasTts());
        bridge.setPitch(1.5f);
        bridge.speak("first", 0.8f);
        // QUEUE_FLUSH makes each speak cut off the one before, so second replaces first.
        bridge.speak("second", 1.2f);
        assertEquals("second", shadowOf(engine()).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine()).getQueueMode());
        // Pitch and rate go into the engine's parameter bundle as whole percentages, so 1.5
        // becomes 150 and 1.2 becomes 120; the pitch set before speaking stays in effect.
        Bundle params = ReflectionHelpers.getField(engine(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        bridge.stop();
        assertTrue(shadowOf(engine()).isStopped());
    }

    @Test
    public void failedInitLeavesSpeechOff() {
        init(TextToSpeech.ERROR);
        assertFalse(bridge.hasTts());
    }

    @Test
    public void voicesAreListedAndChosen() throws Exception {
        Voice gb = new Voice("gb", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Collections.emptySet());
        Voice us = new Voice("us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true, Collections.singleton("notInstalled"));
        ShadowTextToSpeech.addVoice(gb);
        ShadowTextToSpeech.addVoice(us);
        // Before onInit the voice list is an empty JSON array.
        assertEquals("[]", bridge.voices());
        init(TextToSpeech.SUCCESS);
        JSONArray list = new JSONArray(bridge.voices());
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject v = list.getJSONObject(i);
            // Each entry has n for the name, l for the locale, q for the quality, net for whether
            // it needs the network, and ni, which is true when the voice has the notInstalled
            // feature.
            boolean isUs = v.getString("n").equals("us");
            assertEquals(isUs ? "en_US" : "en_GB", v.getString("l"));
            assertEquals(isUs ? Voice.QUALITY_NORMAL : Voice.QUALITY_HIGH, v.getInt("q"));
            assertEquals(isUs, v.getBoolean("net"));
            assertEquals(isUs, v.getBoolean("ni"));
        }
        bridge.setVoice("us");
        // setVoice only records the choice; the voice is applied at the next speak.
        assertNull(shadowOf(engine()).getCurrentVoice());
        bridge.speak("hello", 1f);
        assertSame(us, shadowOf(engine()).getCurrentVoice());
        // previewVoice switches to the named voice for that one utterance and returns false when
        // no voice has that name; the next speak goes back to the chosen us voice.
        assertTrue(bridge.previewVoice("gb", "preview", 1f));
        assertSame(gb, shadowOf(engine()).getCurrentVoice());
        assertEquals("preview", shadowOf(engine()).getLastSpokenText());
        assertFalse(bridge.previewVoice("missing", "preview", 1f));
        bridge.speak("again", 1f);
        assertSame(us, shadowOf(engine()).getCurrentVoice());
    }

    /**
     * Registers a fake engine service that queries for INTENT_ACTION_TTS_SERVICE will find; the
     * FLAG_SYSTEM engine is the one in use until another is chosen.
     */
    private void install(String pkg, String label, int flags) {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = pkg;
        ri.serviceInfo.name = pkg + ".Engine";
        ri.serviceInfo.nonLocalizedLabel = label;
        ri.serviceInfo.applicationInfo = new ApplicationInfo();
        ri.serviceInfo.applicationInfo.flags = flags;
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
    }

    @Test
    public void enginesAreListedAndSwitched() {
        install("org.example.system", "System speech", ApplicationInfo.FLAG_SYSTEM);
        install("org.example.other", "Other speech", 0);
        assertEquals("[{\"n\":\"org.example.system\",\"on\":true},{\"n\":\"org.example.other\",\"on\":false}]",
                bridge.engines());
        assertEquals("Other speech", bridge.engineLabel("org.example.other"));
        // A package with no engine gives its own name back as the label.
        assertEquals("org.example.gone", bridge.engineLabel("org.example.gone"));
        init(TextToSpeech.SUCCESS);
        // Choosing an engine builds a new TextToSpeech for that package, so hasTts is false until
        // the new instance's onInit.
        bridge.setEngine("org.example.other");
        assertFalse(bridge.hasTts());
        assertEquals("org.example.other", ReflectionHelpers.getField(engine(), "mRequestedEngine"));
        assertEquals("[{\"n\":\"org.example.system\",\"on\":false},{\"n\":\"org.example.other\",\"on\":true}]",
                bridge.engines());
        init(TextToSpeech.SUCCESS);
        assertTrue(bridge.hasTts());
        // An empty name goes back to the system engine.
        bridge.setEngine("");
        assertEquals("org.example.system", bridge.currentEngine());
        bridge.openTtsSettings();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(act).getNextStartedActivity().getAction());
    }

    /** Holds an engine's construction open long enough for the main thread's onInit to arrive. */
    @Implements(TextToSpeech.class)
    public static class SlowTts extends ShadowTextToSpeech {
        /**
         * The test sets this before setEngine runs on another thread; while it is null, the shadow
         * behaves as usual.
         */
        static CountDownLatch building;

        @Implementation
        @Override
        protected int initTts() {
            if (building == null) return super.initTts();
            // Signals that construction has begun, then sleeps so the test's onInit arrives while
            // the engine is still being built.
            building.countDown();
            try { Thread.sleep(300); } catch (InterruptedException e) {}
            return super.initTts();
        }
    }

    @Test
    @Config(shadows = SlowTts.class)
    public void anEngineSetFromThePageGetsItsLanguage() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        SlowTts.building = new CountDownLatch(1);
        // setEngine runs on its own thread, as calls from a WebView page do, while onInit arrives
        // on the test thread; the test checks that the language still reaches the new engine
        // despite that order.
        Thread page = new Thread(() -> bridge.setEngine("org.example.other"));
        page.start();
        SlowTts.building.await();
        bridge.onInit(TextToSpeech.SUCCESS);
        page.join();
        SlowTts.building = null;
        assertEquals(Locale.UK, shadowOf(engine()).getCurrentLanguage());
        assertTrue(bridge.hasTts());
    }
}
