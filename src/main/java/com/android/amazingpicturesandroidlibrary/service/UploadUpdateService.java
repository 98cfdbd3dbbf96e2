/*
 * Reports a purchase of a merged file to the web service and keeps retrying every 30 seconds
 * through an alarm until the service answers with Success true. onHandleIntent takes the merged
 * filename from the intent. sendUploadFileUpdate then encrypts the email, password and filename
 * with a CVEncrypt built from the auth token, requests the URL and reads the Success element from
 * the XML reply. A true answer cancels the alarm, and anything else sets a new one that carries
 * the filename. Every alarm uses the fixed request code 12.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UploadUpdateService extends IntentService {

    private static final String TAG = "UploadUpdateService";
    private static final String ERROR_CODE = "ErrorCode";
    private static final String SUCCESS = "Success";
    /**
     * Not reset between intents, so an intent without the filename extra reuses the previous
     * filename.
     */
    private String mMergedFilename = "";
    private String mErrorCode = "";
    private String mSuccess = "";

    public UploadUpdateService() {
        super(TAG);
        Log.wtf("UploadImageService", "here");
    }

    @Override
    @AddTrace(name = "onHandleTraceUploadUpdateService")
    protected void onHandleIntent(Intent intent) {
        final Trace onHandleTrace = FirebasePerformance.startTrace("onHandleTraceUploadUpdateService");

        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.MERGED_FILENAME")) {
            mMergedFilename = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.MERGED_FILENAME");
        }
        // With no filename there is no request and no alarm.
        if (!mMergedFilename.equals("")) {
            if (sendUploadFileUpdate()) {
                cancelRetry();
            } else {
                createRetry();
            }
        }
        onHandleTrace.stop();
    }

    @AddTrace(name = "sendUploadFileUpdateTraceUploadUpdateService")
    private Boolean sendUploadFileUpdate() {
        final Trace sendUploadFileUpdateTrace = FirebasePerformance.startTrace("sendUploadFileUpdateTraceUploadUpdateService");
        AmazingPictureSettings settings = new AmazingPictureSettings(getApplicationContext());
        // The auth token is both the encryption key and the final path segment of the request.
        CVEncrypt encrypt = new CVEncrypt(settings.getAuthToken());
        // Cleared on each call, so a reply without a Success element leaves "" and counts as
        // failure.
        mSuccess = "";
        try {
            String encryptedEmail = encrypt.encryptAsBase64(settings.getUCVEmail().getBytes());
            String encryptedPassword = encrypt.encryptAsBase64(settings.getUCVPassword().getBytes());
            String encryptedMergedFileName = encrypt.encryptAsBase64(mMergedFilename.getBytes());
            // The path segments are the encrypted email, the encrypted password, the
            // percent-encoded "AP Android", "purchase", the encrypted filename and the auth token.
            String requestUrl =
                    getResources().getString(R.string.cv_upload_request_webservice_url) +
                            encryptedEmail + "/" +
                            encryptedPassword + "/" +
                            "AP%20Android/" +
                            "purchase/" +
                            encryptedMergedFileName + "/" +
                            settings.getAuthToken();

            Document doc;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getInputStream rethrows network errors unchecked, and the catch below turns them,
            // like parser errors, into a false result.
            doc = db.parse(getInputStream(requestUrl));
            Log.d(TAG, doc.getDocumentElement().getTextContent());
            NodeList nl = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                String name = node.getNodeName();
                if (name.equalsIgnoreCase(ERROR_CODE)) {
                    if (node.getChildNodes().getLength() > 0) {
                        mErrorCode = node.getFirstChild().getNodeValue();
                    } else
                        mErrorCode = "none";
                } else if (name.equalsIgnoreCase(SUCCESS)) {
                    if (node.getChildNodes().getLength() > 0) {
                        mSuccess = node.getFirstChild().getNodeValue();
                    } else
                        mSuccess = "none";
                }
            }
            sendUploadFileUpdateTrace.stop();
            // Boolean.parseBoolean ignores case, so "True" gives true, while "yes", "none" or ""
            // give false.
            return !mSuccess.equals("none") && Boolean.parseBoolean(mSuccess);

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
        }
        sendUploadFileUpdateTrace.stop();
        return false;
    }

    @AddTrace(name = "createRetryTraceUploadUpdateService")
    private void createRetry() {
        final Trace createRetryTrace = FirebasePerformance.startTrace("createRetryTraceUploadUpdateService");
        Log.wtf("createRetry", "here");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 30);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent cancelIntent = new Intent("com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPDATE_UPLOAD");
        cancelIntent.putExtra("com.android.amazingpicturesandroidlibrary.Receivers.extra.MERGED_FILENAME", mMergedFilename);
        // The request code is fixed, so only one retry alarm exists at a time. FLAG_CANCEL_CURRENT
        // replaces it, along with its filename, on each failure.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 12, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        createRetryTrace.stop();
    }

    @AddTrace(name = "cancelRetryTraceUploadUpdateService")
    private void cancelRetry() {
        final Trace cancelRetryTrace = FirebasePerformance.startTrace("cancelRetryTraceUploadUpdateService");
        Log.wtf("cancelretry", "here");
        Intent aIntent = new Intent("com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPDATE_UPLOAD");
        // Extras are not part of PendingIntent matching, so this intent matches the one that
        // createRetry registered.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 12, aIntent, 0);
        AlarmManager scheduler = (AlarmManager) getSystemService(ALARM_SERVICE);
        scheduler.cancel(pIntent);
        cancelRetryTrace.stop();
    }

    @AddTrace(name = "getInputStreamTraceUploadUpdateService")
    private InputStream getInputStream(String encryptedURL) {
        final Trace getInputStreamTrace = FirebasePerformance.startTrace("getInputStreamTraceUploadUpdateService");
        try {
            URL url = new URL(encryptedURL);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream inputStream = urlConnection.getInputStream();
            getInputStreamTrace.stop();
            return inputStream;
        } catch (IOException e) {
            RuntimeException runtimeException = new RuntimeException(e);
            getInputStreamTrace.stop();
            throw runtimeException;
        }
    }


    @Override
    @AddTrace(name = "onBindTraceUploadUpdateService")
    public IBinder onBind(Intent intent) {
        // Starts and immediately stops the trace. Returning null means the service cannot be
        // bound.
        FirebasePerformance.startTrace("onBindTraceUploadUpdateService").stop();
		return null;
	}

}
