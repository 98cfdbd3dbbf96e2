/*
 * Static helpers: one copies all remaining bytes of an input stream to an output stream in
 * 1024-byte chunks, the other returns a new random UUID as a string.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Closes neither stream; a failure ends the copy early and is only reported to Crashlytics, so
     * callers cannot detect a partial copy.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try {
            final int buffer_size=1024;
            byte[] bytes= new byte[buffer_size];
            for(;;)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
        }
    }

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }
}
