/*
 * Handles a broadcast asking for a border to be removed. It reads a MobileOverlay from the intent,
 * deletes the overlay's two cached files, then broadcasts ACTION_UPDATE_DATA with the overlay's
 * id. onReceive stores the context and overlay in fields that removeFromCache and
 * sendUpdateBorderActivity read. Those two methods must therefore run after the fields are set and
 * in that order, because the id is captured during cache removal. Each step is timed with a
 * Firebase Performance trace.
 */
package com.android.amazingpicturesandroidlibrary.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;

public class BorderReceiver extends BroadcastReceiver {

    public static final String ACTION_REMOVE_BORDER = "com.android.amazingpicturesandroidlibrary.action.REMOVE_BORDER";
    /**
     * Action of the follow-up broadcast; EXTRA_REMOVED_ID carries the removed overlay's id.
     */
    public static String ACTION_UPDATE_DATA = "com.android.amazingpicturesandroidlibrary.action.UPDATE_DATA";
    public static final String EXTRA_MOBILE_OVERLAY = "com.android.amazingpicturesandroidlibrary.extra.MOBILE_OVERLAY";
    public static String EXTRA_REMOVED_ID = "com.android.amazingpicturesandroidlibrary.extra.REMOVED_ID";
    public static final String EXTRA_BORDER_ID = "com.android.amazingpicturesandroidlibrary.extra.BORDER_ID";
    public static final String EXTRA_GUID = "com.android.amazingpicturesandroidlibrary.extra.GUID";
    public static String EXTRA_REMOVED_GUID = "com.android.amazingpicturesandroidlibrary.extra.REMOVED_GUID";
    public static final String EXTRA_HFILE = "com.android.amazingpicturesandroidlibrary.extra.HFILE";
    public static final String EXTRA_VFILE = "com.android.amazingpicturesandroidlibrary.extra.VFILE";

    private static final String TAG = "BorderReceiver";
    private  Context mContext = null;
    /**
     * -1 means no id has been captured; sendUpdateBorderActivity leaves out the id extra while it
     * holds -1.
     */
    private Integer mBorderId = -1;
    private MobileOverlay mItem = null;

    @Override
    @AddTrace(name = "onRecieveTraceBorderReceiver")
    public void onReceive(Context context, Intent intent) {
        Trace myTrace = FirebasePerformance.startTrace("onRecieveTraceBorderReceiver");
        // Other actions, or a remove request without the overlay extra, do nothing apart from the
        // trace.
        if (intent.getAction().equals(ACTION_REMOVE_BORDER)){
            mContext = context;
            if (intent.hasExtra(EXTRA_MOBILE_OVERLAY)){
                mItem = intent.getParcelableExtra(EXTRA_MOBILE_OVERLAY);
                removeFromCache(context);
                sendUpdateBorderActivity();
            }
        }
        myTrace.stop();
    }

    @AddTrace(name = "removeFromCacheTraceBorderReceiver")
    private void removeFromCache(Context _context)
    {
        Trace myTrace = FirebasePerformance.startTrace("removeFromCacheTraceBorderReceiver");
        // The id is taken before any deletion, so the update broadcast carries it even when a
        // delete fails.
        mBorderId = mItem.getId();

        File file = new File(mItem.getHCacheLocation());
        boolean deleted = false;
        // A missing file is skipped without logging, and a failed delete is only logged, so the
        // update broadcast is still sent.
        if (file.exists()) {
            deleted = file.delete();
            if (!deleted) {
                Log.e(TAG, "Error deleting " + mItem.getHCacheLocation());
            }
        }
        file = new File(mItem.getVCacheLocation());
        if (file.exists()) {
            deleted = file.delete();
            if (!deleted) {
                Log.e(TAG, "Error deleting " + mItem.getVCacheLocation());
            }
        }
        myTrace.stop();
    }



    @AddTrace(name = "sendUpdateBorderActivityTraceBorderReceiver")
    private void sendUpdateBorderActivity() {
        Trace myTrace = FirebasePerformance.startTrace("sendUpdateBorderActivityTraceBorderReceiver");
        Intent intent = new Intent(ACTION_UPDATE_DATA);

        // mBorderId is compared to a boxed -1 through equals; an overlay whose id is -1 produces a
        // broadcast with no id extra.
        if (!mBorderId.equals(-1)) {
            intent.putExtra(EXTRA_REMOVED_ID, mBorderId);
        }
        // The intent names only an action, so every receiver registered for ACTION_UPDATE_DATA
        // gets it.
        mContext.sendBroadcast(intent);
        myTrace.stop();
    }

}
