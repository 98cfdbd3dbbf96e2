/*
 * Shows a help page in a WebView. onCreate reads the page address from the EXTRA_HELP_URL intent
 * extra, sets the action bar title and loads the page with caching off. onCreate, onStart and
 * onResume each report their timing to Firebase Performance's AppStartTrace under this class name.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.amazingpicturesandroidlibrary.R;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Activity class for displaying the help page
 */
public class HelpActivity extends AppCompatActivity {
    /**
     * Extra that callers put on the launching intent, holding the page address.
     */
    public static final String EXTRA_HELP_URL = "com.android.amazingpicturesandroidlibrary.Home.extra.HELP_URL";
    private final String TAG = "HelpActivity";
    /**
     * Keeps its initial value when the intent has no extras; getString gives null when the extras
     * lack the key.
     */
    private String mHelpUrl = "";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(HelpActivity.class.getName());
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_help);

        ActionBar lActionBar = getSupportActionBar();
        // The title is a fixed English string rather than a resource.
        if (lActionBar != null) lActionBar.setTitle("Help");

        Bundle lExtras = getIntent().getExtras();

        if (lExtras != null) {
            mHelpUrl = lExtras.getString(EXTRA_HELP_URL);
            Log.i("HelpActivity: Help Url", String.valueOf(mHelpUrl));
        }

        // Runs on every onCreate, so a recreated activity loads the page again.
        loadUrl();
    }

    private void loadUrl() {
        try {
            WebView lWebView = findViewById(R.id.helpPage);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // links to another app.
            lWebView.setWebViewClient(new WebViewClient());
            // App cache off plus LOAD_NO_CACHE make each load fetch from the network instead of a
            // cached copy.
            lWebView.getSettings().setAppCacheEnabled(false);
            lWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            lWebView.loadUrl(mHelpUrl);
        } catch (Exception lException) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + lException.getMessage());
            Crashlytics.logException(lException);
            Log.e(TAG, lException.getLocalizedMessage());
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(HelpActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(HelpActivity.class.getName());
        super.onStart();
    }
}
