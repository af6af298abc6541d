package com.calnorio.testsupport;

import stubs.backend.BackendServer;

/** Starts the replacement servers under stubs/ on 127.0.0.1, once per JVM (they live outside the
 *  Robolectric sandboxes, so every test class shares them). */
public final class Servers {

    public static final int BACKEND_PORT = 18080;

    private Servers() {
    }

    public static void start() {
        try {
            BackendServer.start(BACKEND_PORT);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot start the back-end replacement", e);
        }
    }
}
