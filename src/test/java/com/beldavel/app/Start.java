/*
 * Starts the app the way the host would: installs the device stand-ins from stubs/, builds
 * MainActivity and prints the page its WebView loaded and what is exposed to it. Surefire's
 * default patterns skip this class; run it with mvn -q test -Dtest=Start. It asserts nothing: it
 * is the start, not a test.
 */
package com.beldavel.app;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class Start extends App {
    @Test
    public void start() {
        System.out.println(act.getTitle() + " started on " + shadowOf(webView()).getLastLoadedUrl());
        System.out.println("AndroidApp is " + bridge.getClass().getName());
    }
}
