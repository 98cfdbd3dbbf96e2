package com.google.firebase.perf.metrics;

/**
 * Stand-in for a Firebase Performance trace: stopping it sends nothing.
 */
public class Trace {
    public void stop() {
    }
}
