package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's network monitoring: the connection is handed back as it is.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
