/*
 * Holds one StubServer for the whole JVM, started lazily by https() and shared by every test and
 * by AppStart. stop() discards it so that the next https() starts a new one. Both methods are
 * synchronized on the class, so concurrent callers never start two servers.
 */
package com.galtetor.sms;

import com.galtetor.stubs.server.StubServer;

import java.io.IOException;

/**
 * The stand-in HTTPS server, run in the same JVM as the tests and the start.
 */
public class Servers {
    private static StubServer https;

    /** The running server, started the first time it is asked for. */
    public static synchronized StubServer https() throws IOException {
        if (https == null) {
            https = new StubServer().start();
        }
        return https;
    }

    /** Takes the server down; the next https() starts a fresh one. */
    public static synchronized void stop() {
        if (https != null) {
            https.stop();
            https = null;
        }
    }
}
