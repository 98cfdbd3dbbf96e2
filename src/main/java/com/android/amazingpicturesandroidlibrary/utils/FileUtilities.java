package com.android.amazingpicturesandroidlibrary.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.home.FullImageActivity;
import com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static state (file name, context, notification builder, last written files) is shared by every
 * call, so concurrent downloads or copies overwrite each other's values.
 */
public class FileUtilities {
    public static final String TAG = "FileUtilities";
    private static String mFileName = "";
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;
    /**
     * One fixed notification id, so each progress update replaces the same notification instead of
     * adding new ones.
     */
    private static int mProgressId = 12;
    private static Context mContext;
    private static File sFile;
    private static File sIconFile;

    @AddTrace(name = "downloadFileTraceFileUtilities")
    public static Boolean downloadFile( String fileURL, String destFile ) {
        Trace myTrace = FirebasePerformance.startTrace("downloadFileTraceFileUtilities");
        try {
            Log.d(TAG, "downloadFile( '" + fileURL + "','" + destFile + "')" );
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;
            // Only MEDIA_MOUNTED allows writing; read-only and every other state abort without a
            // network request.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
            if ( mExternalStorageAvailable && mExternalStorageWriteable ) {
                // URL does not encode its input, so spaces are escaped by hand; other reserved
                // characters pass through unchanged.
                fileURL = fileURL.replace(" ", "%20");
                URL url = new URL(fileURL);
                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // The file is requested with POST and a form content type, so the server must
                // serve it for POST.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.connect();
                File SDCardRoot = Environment.getExternalStorageDirectory();
                //create a new file, to save the downloaded file
                File file = new File(SDCardRoot, destFile);  // destFile is actually the relative file path from the external storage directory.
                // Subdirectories can be used in the path.
                file.getParentFile().mkdirs();
                // A failed mkdirs surfaces here as FileNotFoundException, an IOException, so the
                // method returns false.
                FileOutputStream fileOutput = new FileOutputStream(file);

                // Recorded before any bytes arrive, so if the transfer fails, getFile points at a
                // partial file.
                setFile(file);

                //Stream used for reading the data from the internet
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                //this is the total size of the file which we are downloading
                final int totalSize = urlConnection.getContentLength();
                // create a buffer...
                byte[] buffer = new byte[1024];
                int bytesRead;
                int currentSize = 0;
                //read from the inputstream and write the contents to the output stream
                try {
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bytesRead);
                        currentSize += bytesRead;
                        Log.d(TAG, "Download progress " + currentSize + " of " + totalSize + " downloaded.");
                    }
                } finally {
                    //close the streams and the connection when done, or when the copy fails
                    fileOutput.close();
                    inputStream.close();
                    urlConnection.disconnect();
                }
                myTrace.stop();
                return true;
            } else if ( !mExternalStorageAvailable ) {
                Log.w(TAG, "External storage not available.  State: " + state);
            } else {
                Log.w(TAG, "Unable to write to external storage.  Download aborted.");
            }
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            //catch some possible errors...
            Log.e(TAG, "Unexpected error encountered.", e);
            myTrace.stop();
            return false;
        }
        myTrace.stop();
        return false;
    }

    /**
     * Same download, but it also posts a progress notification. This call stores destFile and
     * _context in static fields that updateProgress relies on.
     */
    public static Boolean downloadFile( String fileURL, String destFile, Context _context ) {
        try {
            mFileName = destFile;
            mContext = _context;
            int icon = R.drawable.ic_menu_save;
            mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent resultIntent = new Intent( mContext, FullImageActivity.class );

            TaskStackBuilder stackBuilder = TaskStackBuilder.create( mContext );
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack( ThumbnailActivity.class );
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent( resultIntent );
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across downloads
            // and refreshes its extras.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder = new NotificationCompat.Builder( mContext );
            mBuilder.setContentTitle( "Picture Download" )
                    .setContentText( "Download in progress " + mFileName )
                    .setSmallIcon( icon );
            Log.d(TAG, "downloadFile( '" + fileURL + "','" + destFile + "')" );
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
            if ( mExternalStorageAvailable && mExternalStorageWriteable ) {
                fileURL = fileURL.replace(" ", "%20");
                URL url = new URL(fileURL);
                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.connect();
                File SDCardRoot = Environment.getExternalStorageDirectory();
                //create a new file, to save the downloaded file
                File file = new File(SDCardRoot, destFile);  // destFile is actually the relative file path from the external storage directory.
                // Subdirectories can be used in the path.
                file.getParentFile().mkdirs();
                FileOutputStream fileOutput = new FileOutputStream(file);

                setFile(file);

                //Stream used for reading the data from the internet
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                //this is the total size of the file which we are downloading
                final int totalSize = urlConnection.getContentLength();
                // create a buffer...
                byte[] buffer = new byte[1024];
                int bytesRead;
                int currentSize = 0;
                //read from the inputstream and write the contents to the output stream
                try {
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bytesRead);
                        currentSize += bytesRead;
                        Log.d(TAG, "Download progress " + currentSize + " of " + totalSize + " downloaded.");
                        // Posts one notification update per 1024-byte chunk read.
                        updateProgress(currentSize, totalSize);
                    }
                } finally {
                    //close the streams and the connection when done, or when the copy fails
                    fileOutput.close();
                    inputStream.close();
                    urlConnection.disconnect();
                }

                // The tap target is attached only on completion. Tapping then opens
                // FullImageActivity with ThumbnailActivity's parent stack behind it.
                mBuilder.setContentText("Download complete")
                        // Removes the progress bar
                        .setContentIntent(resultPendingIntent)
                        .setProgress(0, 0, false);
                mNotifyManager.notify( mProgressId, mBuilder.build() );
                return true;
            } else if ( !mExternalStorageAvailable ) {
                Log.w(TAG, "External storage not available.  State: " + state);
            } else {
                Log.w(TAG, "Unable to write to external storage.  Download aborted.");
            }
        } catch (IOException e) {
            //catch some possible errors...
            Log.e(TAG, "Unexpected error encountered.", e);
            // The progress notification would otherwise stay showing the download in progress.
            mNotifyManager.cancel(mProgressId);
            return false;
        }
        return false;
    }

    @AddTrace(name = "updateProgressTraceFileUtilities")
    private static void updateProgress( int current, int total ) {
        Trace myTrace = FirebasePerformance.startTrace("updateProgressTraceFileUtilities");
        mBuilder.setProgress(total, current, false);
        // Issues the notification
        mNotifyManager.notify(mProgressId, mBuilder.build());
        myTrace.stop();
    }

    /**
     * fileInPath is opened as given, while fileOutPath is relative to the external storage root.
     * Returns false when storage is not writable or an IOException occurs while opening or
     * copying.
     */
    public static Boolean copyFile( String fileInPath, String fileOutPath ) {
        try {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;
            if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
            if ( mExternalStorageAvailable && mExternalStorageWriteable ) {
                File SDCardRoot = Environment.getExternalStorageDirectory();
                //create a new file, to save the copied file
                File file = new File(SDCardRoot, fileOutPath);  // fileOutPath is actually the relative file path from the external storage directory.  Subdirectories can be used in the path.
                file.getParentFile().mkdirs();
                FileOutputStream fileOutput = new FileOutputStream(file);

                setFile(file);

                //Stream used for reading the data from the inputFile
                FileInputStream inputStream = new FileInputStream( fileInPath );

                // create a buffer...
                byte[] buffer = new byte[1024];
                int bytesRead;
                //read from the inputstream and write the contents to the output stream
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bytesRead);
                }
                //close the output stream when done
                try {
                    inputStream.close();
                    fileOutput.flush();
                    fileOutput.close();
                } catch ( Exception e ) {
                    ;
                }
                return true;
            } else if ( !mExternalStorageAvailable ) {
                Log.w(TAG, "External storage not available.  State: " + state);
            } else {
                Log.w(TAG, "Unable to write to external storage.  Download aborted.");
            }
        } catch (IOException e) {
            //catch some possible errors...
            Log.e(TAG, "Unexpected error encountered.", e);
            return false;
        }
        return false;
    }


    /**
     * _image must be a BitmapDrawable. Any other type throws ClassCastException, which is not
     * caught here. The result is recorded through setIconFile, separately from setFile.
     */
    public static boolean copyIcon( Drawable _image, String _fileNameFull ) {
        try {
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable;
            boolean mExternalStorageWriteable;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
            if ( mExternalStorageAvailable && mExternalStorageWriteable ) {
                File SDCardRoot = Environment.getExternalStorageDirectory();
                //create a new file, to save the icon
                File file = new File( SDCardRoot, _fileNameFull );  // _fileNameFull is actually the relative file path from the external storage directory.
                                                                    // Subdirectories can be used in the path.
                file.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream( file );

                setIconFile(file);

                BitmapDrawable bitmapDrawable = (BitmapDrawable) _image;
                Bitmap bitmap = bitmapDrawable.getBitmap();

                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress( Bitmap.CompressFormat.PNG, 100, fileOutputStream );

                fileOutputStream.flush();
                fileOutputStream.close();

                return true;
            } else if ( !mExternalStorageAvailable ) {
                Log.w(TAG, "External storage not available.  State: " + state);
            } else {
                Log.w(TAG, "Unable to write to external storage.  Download aborted.");
            }
        } catch ( IOException e ) {
            Log.e( TAG,"Filecopy "+ e.getLocalizedMessage() );
        }
        return false;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only media counts as unavailable.
     */
    public static Boolean externalStorageavailable() {
        Boolean rc = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            rc = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            rc = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            rc = false;
        }
        return rc;
    }
    public static File getExternalStoragedir() {
        File file = Environment.getExternalStorageDirectory();
        return file;
    }

    @AddTrace(name = "getInternalStorageDireTraceFileUtilities")
    public static File getInternalStorageDire( Context _context ) {
        Trace myTrace = FirebasePerformance.startTrace("getInternalStorageDireTraceFileUtilities");
        Log.d( TAG, "getInternalStorageDire() called with: " + "_context = [" + _context + "]" );
        //  Get the cache directory
        //   This is an internal directory.
        File cacheDir = new File( _context.getCacheDir(), "AmazingPictures" );
        Log.i(TAG, "getInternalStorageDire: cacheDir = " + cacheDir );
        // Create the cache directory
        cacheDir.mkdir();
        myTrace.stop();
        return cacheDir;
    }

    @AddTrace(name = "onRecieveTraceFileUtilities")
    public static File getPicturesStorageDir() {
        Trace myTrace = FirebasePerformance.startTrace("onRecieveTraceFileUtilities");
        // The public Pictures directory is returned without being created, so it may not exist
        // yet.
        File strgDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        myTrace.stop();
        return( strgDir );
    }

    /**
     * Last file written by a download or copy; null until one of them runs.
     */
    public static File getFile() {
        return sFile;
    }

    public static void setFile( File file ) {
        sFile = file;
    }

    public static File getIconFile() {
        return sIconFile;
    }

    public static void setIconFile( File iconFile ) {
        sIconFile = iconFile;
    }
}
