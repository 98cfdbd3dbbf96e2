/*
 * Turns two retry broadcasts into service starts. ACTION_RETRY_UPLOAD restarts UploadImageService
 * with an FTP request object and a retry flag. ACTION_RETRY_UPDATE_UPLOAD restarts
 * UploadUpdateService with a merged filename. onReceive copies the intent extras into fields that
 * the two private call methods then read, so the fields must be set before either call. Each step
 * is wrapped in a Firebase Performance trace.
 */
package com.android.amazingpicturesandroidlibrary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.service.UploadImageService;
import com.android.amazingpicturesandroidlibrary.service.UploadUpdateService;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

public class RetryUploadReceiver extends BroadcastReceiver {

    private static final String TAG = "RetryUploadReceiver";

    // Actions and extras
    public static final String ACTION_RETRY_UPLOAD = "com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPLOAD";
    public static final String ACTION_RETRY_UPDATE_UPLOAD = "com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPDATE_UPLOAD";
    public static final String EXTRA_FTP_OBJECT = "com.android.amazingpicturesandroidlibrary.Receivers.extra.FTP_OBJECT";
    public static final String EXTRA_RETRY_COUNT = "com.android.amazingpicturesandroidlibrary.Receivers.extra.RETRY_COUNT";
    public static final String EXTRA_MERGED_FILENAME = "com.android.amazingpicturesandroidlibrary.Receivers.extra.MERGED_FILENAME";

    /**
     * These fields carry data from onReceive to callService and callUpdateUploadService instead of
     * passing it as arguments.
     */
    private Context mContext = null;
    /**
     * Read from the intent and logged; it stays 0 when the extra is absent.
     */
    private Integer mRetryCount = 0;
    private FTPRequestObject mRequestObject = null;
    private String mMergedFilename = "";

    @Override
    @AddTrace(name = "onRecieveTraceRetryUploadReceiver")
    public void onReceive(Context context, Intent intent) {
        Trace myTrace = FirebasePerformance.startTrace("onRecieveTraceRetryUploadReceiver");
        Log.wtf(TAG, "here");
        mContext = context;
        //Get the intent for this action
        if (intent.getAction().equals(ACTION_RETRY_UPLOAD)) {

            //Get the FTPRequestObject with the request information for the upload
            if (intent.hasExtra(EXTRA_FTP_OBJECT)) {
                // Without this extra the service is still started, using mRequestObject as it
                // already was, which is null on a new instance.
                mRequestObject = intent.getParcelableExtra(EXTRA_FTP_OBJECT);
            }

            //Get the retry count
            if (intent.hasExtra(EXTRA_RETRY_COUNT)) {

                //Get the retry count
                mRetryCount = intent.getIntExtra(EXTRA_RETRY_COUNT, 0);

            }
            // Logged before the service call, so the log shows the count even if starting the
            // service fails.
            Log.d(TAG, "Retry Count " + mRetryCount.toString());
            callService();
        } else if (intent.getAction().equals(ACTION_RETRY_UPDATE_UPLOAD)) {
            //Get the merged filename for the upload
            if (intent.hasExtra(EXTRA_MERGED_FILENAME)) {
                // The update retry starts its service only when the filename extra is present;
                // otherwise this action does nothing.
                mMergedFilename = intent.getStringExtra(EXTRA_MERGED_FILENAME);
                callUpdateUploadService();
            }
        }


        myTrace.stop();
    }

    @AddTrace(name = "callUpdateUploadServiceTraceRetryUploadReceiver")
    private void callUpdateUploadService() {
        Trace myTrace = FirebasePerformance.startTrace("callUpdateUploadServiceTraceRetryUploadReceiver");
        // Create an intent to call the service to upload the file
        Intent intentUpService;
        intentUpService = new Intent(mContext, UploadUpdateService.class);
        // This literal key must match what UploadUpdateService reads; it uses the Service
        // namespace, not this receiver's Receivers namespace.
        intentUpService.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.MERGED_FILENAME", mMergedFilename);
        // Starts an explicit component, so the intent goes only to UploadUpdateService.
        mContext.startService(intentUpService);
        myTrace.stop();
    }

    @AddTrace(name = "callServiceTraceRetryUploadReceiver")
    private void callService() {
        Trace myTrace = FirebasePerformance.startTrace("callServiceTraceRetryUploadReceiver");
        Log.wtf("callService", "here");
        // Create an intent to call the service to upload the file
        Intent intentUpService;
        // An explicit intent to UploadImageService; the FTP object is passed through unchanged.
        intentUpService = new Intent(mContext, UploadImageService.class);
        intentUpService.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.FTP_REQUEST_OBJECT", mRequestObject);
        // Always true on this path, which lets UploadImageService tell a retried upload from a
        // first attempt.
        intentUpService.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.RETRY_UPLOAD", true);
        mContext.startService(intentUpService);
        myTrace.stop();
    }

}
