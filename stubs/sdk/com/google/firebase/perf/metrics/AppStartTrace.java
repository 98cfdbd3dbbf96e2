package com.google.firebase.perf.metrics;

/**
 * Stand-in for Firebase Performance's app start trace: the activity callbacks report their times
 * here, and nothing is sent.
 */
public class AppStartTrace {
    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
