package com.calnorio.testsupport;

import stubs.Launcher;

/** Starts the replacement servers under stubs/ on 127.0.0.1, once per JVM (they live outside the
 *  Robolectric sandboxes, so every test class shares them): the back end, then signaling and the hubs. */
public final class Servers {

    private Servers() {
    }

    public static void start() {
        try {
            Launcher.start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the replacement servers", e);
        }
    }
}
