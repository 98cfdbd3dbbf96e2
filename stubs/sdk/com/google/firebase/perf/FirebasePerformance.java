package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance, which no registry here serves: traces are started and stopped
 * but sent nowhere.
 */
public class FirebasePerformance {
    public static Trace startTrace(String name) {
        return new Trace();
    }
}
