/*
 * Uploads a merged photo and its camera original over FTP, after asking a web service for FTP
 * credentials, and schedules a retry alarm whenever the attempt does not finish. onHandleIntent
 * first lets filterIntent load the request from the intent. getFTPInfo then checksums both files,
 * requests the credentials, parses the XML reply into the fields, broadcasts the pick-up URL
 * through sendInfo and uploads both files. On success an existing side XML record is rewritten
 * with Uploaded set to true and any pending alarm is cancelled. Otherwise createRetry sets an
 * alarm 30 seconds ahead that carries the request object. The per-request fields are shared by
 * these methods and are not reset between intents, so filterIntent must run before getFTPInfo.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.utils.FTPUploadUtil;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class UploadImageService extends IntentService {

    private static final String TAG = "UploadImageService";
    /**
     * Set only by filterIntent when the request extra is present. getFTPInfo, createRetry and
     * cancelRetry all dereference it.
     */
    private FTPRequestObject mRequestObject = null;
    private AmazingPictureSettings mSettings;
    /**
     * Filled from the web service reply by getFTPInfo. An element with no children stores "none",
     * and a missing element leaves the earlier value in place.
     */
    private String mErrorCode = "";
    private String mFTPLogin = "";
    private String mFTPPassword = "";
    private String mFTPServer = "";
    private String mPickUrl = "";
    /**
     * Set only from the retry extra. When true, getFTPInfo skips the sendInfo broadcast.
     */
    private boolean mIsRetry = false;

    public UploadImageService() {
        super("UploadImageService");
        Log.d(TAG, "UploadImageService() called");

    }

    @Override
    @AddTrace(name = "onHandleIntentTraceUploadImageService")
    protected void onHandleIntent(Intent intent) {
        final Trace uploadImageServiceTrace = FirebasePerformance.startTrace("onHandleIntentTraceUploadImageService");
        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");
        // Must come first, because getFTPInfo reads mRequestObject and mIsRetry, which are set
        // here.
        filterIntent(intent);
        if (getFTPInfo()) {
            // replace swaps every "jpg" in the path, not just the extension: "/pics/jpg/a.jpg"
            // becomes "/pics/xml/a.xml". WriteOutXMLFTPFile derives the same path.
            File xmlFile = new File(mRequestObject.getMergedUrl().replace("jpg", "xml"));
            // The record is only rewritten when one already exists, so a request with no record
            // leaves nothing behind after a successful upload.
            if (xmlFile.exists()) {
                if (!xmlFile.delete()) {
                    Log.e(TAG, "Error Deleting xml File From Device");
                }
                // Writes the record again, now with Uploaded set to true and a fresh LastUploaded
                // time.
                WriteOutXMLFTPFile(mRequestObject, true);
            }
            // Cancels by the same action and border-id request code that createRetry uses.
            cancelRetry();
        } else {
            createRetry();
        }
        uploadImageServiceTrace.stop();
    }

    /**
     * Writes the pending-upload record (FTPData) beside the merged photo; XMLCheckService reads it.
     */
    @AddTrace(name = "WriteOutXMLFTPFileTraceUploadImageService")
    public static void WriteOutXMLFTPFile(FTPRequestObject requestObject, boolean uploaded) {
        final Trace writeOutXMLFTPFileTrace = FirebasePerformance.startTrace("WriteOutXMLFTPFileTraceUploadImageService");
        Log.d(TAG, "WriteOutXMLFTPFile() called with: ");
        String mergedUrl = requestObject.getMergedUrl();
        // With the literal pattern "jpg", replaceAll gives the same path as the replace call in
        // onHandleIntent.
        String xmlUrl = mergedUrl.replaceAll("jpg", "xml");
        try {
            FileOutputStream xmlFileOutputStream;
            File xmlFile = new File(xmlUrl);
            // The old record is removed first so that the new file replaces it rather than
            // stacking on top of it.
            if (xmlFile.exists()) {
                if (!xmlFile.delete()) {
                    Log.e("", "Error Deleting xml File From Device");
                }
            }
            xmlFileOutputStream = new FileOutputStream(xmlFile);
            XmlSerializer xmlSerializer = Xml.newSerializer();
            // The whole document is built in memory first and then written to the file in a single
            // write.
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "FTPData");
            xmlSerializer.startTag(null, "MergedFilename");
            xmlSerializer.text(requestObject.getMergedFileName());
            xmlSerializer.endTag(null, "MergedFilename");
            xmlSerializer.startTag(null, "MergedUrl");
            xmlSerializer.text(requestObject.getMergedUrl());
            xmlSerializer.endTag(null, "MergedUrl");
            xmlSerializer.startTag(null, "UnmergedFilename");
            xmlSerializer.text(requestObject.getUnmergedFileName());
            xmlSerializer.endTag(null, "UnmergedFilename");
            xmlSerializer.startTag(null, "CameraUrl");
            xmlSerializer.text(requestObject.getUnmergedUrl());
            xmlSerializer.endTag(null, "CameraUrl");
            xmlSerializer.startTag(null, "BorderId");
            xmlSerializer.text(String.valueOf(requestObject.getBorderId()));
            xmlSerializer.endTag(null, "BorderId");
            xmlSerializer.startTag(null, "Email");
            xmlSerializer.text(requestObject.getEmail());
            xmlSerializer.endTag(null, "Email");
            xmlSerializer.startTag(null, "Password");
            xmlSerializer.text(requestObject.getPassword());
            xmlSerializer.endTag(null, "Password");
            xmlSerializer.startTag(null, "LastUploaded");
            // Milliseconds since the epoch at the moment of writing, not the moment of upload.
            xmlSerializer.text(String.valueOf(System.currentTimeMillis()));
            xmlSerializer.endTag(null, "LastUploaded");
            xmlSerializer.startTag(null, "Uploaded");
            xmlSerializer.text(String.valueOf(uploaded));
            xmlSerializer.endTag(null, "Uploaded");
            xmlSerializer.endTag(null, "FTPData");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            xmlFileOutputStream.write(writer.toString().getBytes());
            Log.d(TAG, "WriteOutXMLFTPFile: xmlSerializer = " + xmlSerializer.toString());
            xmlFileOutputStream.close();

        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, "WriteOutXMLFTPFile: ", e);
        }
        writeOutXMLFTPFileTrace.stop();
    }

    /**
     * Schedules a single re-delivery of the current request 30 seconds from now through a
     * broadcast. The receiver is expected to start this service again.
     */
    @AddTrace(name = "createRetryTraceUploadImageService")
    private void createRetry() {
        final Trace createRetryTrace = FirebasePerformance.startTrace("createRetryTraceUploadImageService");
        Log.d(TAG, "createRetry() called with: ");
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 30);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent cancelIntent = new Intent("com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPLOAD");
        // The request object travels with the alarm so that the retry can rebuild the upload
        // without the original intent.
        cancelIntent.putExtra("com.android.amazingpicturesandroidlibrary.Receivers.extra.FTP_OBJECT", mRequestObject);
        // The border id is the request code, so each border id has its own alarm.
        // FLAG_CANCEL_CURRENT replaces an earlier pending alarm with the same action and code, so
        // repeated failures keep only the newest one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, mRequestObject.getBorderId(), cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        createRetryTrace.stop();
    }

    /**
     * Removes the pending retry alarm for this border id, if there is one.
     */
    @AddTrace(name = "cancelRetryTraceUploadImageService")
    private void cancelRetry() {
        final Trace cancelRetryTrace = FirebasePerformance.startTrace("cancelRetryTraceUploadImageService");
        Log.d(TAG, "cancelRetry() called with: ");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent cancelIntent = new Intent("com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPLOAD");
        // PendingIntent matching ignores extras, so this intent without the request object still
        // matches the one that createRetry registered, as long as the action and request code
        // agree.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, mRequestObject.getBorderId(), cancelIntent, 0);
        alarmManager.cancel(pendingIntent);
        cancelRetryTrace.stop();
    }

    /**
     * Reads at most one of the two extras, and the request object takes precedence. When the
     * request extra is present, the retry flag is not read and mIsRetry keeps its earlier value.
     */
    @AddTrace(name = "filterIntentTraceUploadImageService")
    private void filterIntent(Intent intent) {
        final Trace filterIntentTrace = FirebasePerformance.startTrace("filterIntentTraceUploadImageService");
        Log.d(TAG, "filterIntent() called with: intent = [" + intent + "]");
        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.FTP_REQUEST_OBJECT")) {
            mRequestObject = intent.getParcelableExtra("com.android.amazingpicturesandroidlibrary.Service.extra.FTP_REQUEST_OBJECT");
        } else if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.RETRY_UPLOAD")) {
            mIsRetry = intent.getBooleanExtra("com.android.amazingpicturesandroidlibrary.Service.extra.RETRY_UPLOAD", false);
        }
        filterIntentTrace.stop();
    }

    /**
     * Returns true only when both files are uploaded. A missing auth token, an unreadable file, a
     * failed request or parse, an FTP connect or upload failure, or an empty or "none" FTP server
     * all return false, and onHandleIntent then schedules a retry.
     */
    @AddTrace(name = "getFTPInfoTraceUploadImageService")
    private Boolean getFTPInfo() {
        final Trace getFTPInfoTrace = FirebasePerformance.startTrace("getFTPInfoTraceUploadImageService");
        Log.d(TAG, "getFTPInfo() called with: ");
        mSettings = new AmazingPictureSettings(getApplicationContext());
        if (!mSettings.getAuthToken().isEmpty()) {
            String mergedChecksum;
            // getMD5Checksum returns "" when a file cannot be read, and the check below then ends
            // the call with false.
            String unMergedChecksum = getMD5Checksum(mRequestObject.getUnmergedUrl());
            mergedChecksum = getMD5Checksum(mRequestObject.getMergedUrl());
            if (!mergedChecksum.isEmpty() && !unMergedChecksum.isEmpty()) {

                // Builds the request as path segments in this order: email, password, the literal
                // "android/upload", unmerged name, merged name, border id, both checksums and the
                // auth token.
                String url =
                        getResources().getString(R.string.cv_upload_request_webservice_url) +
                                mRequestObject.getEmail() + "/" +
                                mRequestObject.getPassword() + "/android/upload/" +
                                mRequestObject.getUnmergedFileName() + "/" +
                                mRequestObject.getMergedFileName() + "/" +
                                mRequestObject.getBorderId() + "/" +
                                unMergedChecksum + "/" +
                                mergedChecksum + "/" +
                                mSettings.getAuthToken();

                Log.d(TAG, "Unmerged URL: " + mRequestObject.getUnmergedUrl());
                Log.d(TAG, "Merged URL: " + mRequestObject.getMergedUrl());

                Document doc;
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // getInputStream turns an IOException into a RuntimeException, so network
                    // errors land in this catch together with parser errors and return false.
                    doc = db.parse(getInputStream(url));
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                    Crashlytics.logException(e);
                    Log.e(TAG, "getFTPInfo: ", e);
                    getFTPInfoTrace.stop();
                    return false;
                }
                // Only direct children of the root element are examined. Names are matched
                // case-insensitively, and only the first child node's value is kept.
                NodeList nl = doc.getDocumentElement().getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    String name = node.getNodeName();
                    if (name.equalsIgnoreCase("ErrorCode")) {
                        if (node.getChildNodes().getLength() > 0) {
                            mErrorCode = node.getFirstChild().getNodeValue();
                        } else
                            mErrorCode = "none";
                    } else if (name.equalsIgnoreCase("FTPLogin")) {
                        if (node.getChildNodes().getLength() > 0) {
                            mFTPLogin = node.getFirstChild().getNodeValue();
                        } else
                            mFTPLogin = "none";
                    } else if (name.equalsIgnoreCase("FTPPass")) {
                        if (node.getChildNodes().getLength() > 0) {
                            mFTPPassword = node.getFirstChild().getNodeValue();
                        } else
                            mFTPPassword = "none";
                    } else if (name.equalsIgnoreCase("FTPServer")) {
                        if (node.getChildNodes().getLength() > 0) {
                            mFTPServer = node.getFirstChild().getNodeValue();
                        } else
                            mFTPServer = "none";
                    } else if (name.equalsIgnoreCase("PickUpURL")) {
                        if (node.getChildNodes().getLength() > 0) {
                            mPickUrl = node.getFirstChild().getNodeValue();
                        } else
                            mPickUrl = "none";

                    }
                }
                // The pick-up URL is broadcast before any upload, so a first attempt reports it
                // even if the FTP transfer then fails.
                if (!mIsRetry) {
                    sendInfo();
                }
                // An empty or "none" server skips the upload and falls through to the final return
                // false.
                if (mFTPServer.length() > 0) {
                    if (!mFTPServer.equals("none")) {
                        // Expects "host:port". For example, "ftp.example.com:21" gives the host
                        // "ftp.example.com" and the port 21.
                        String[] ftpServerParts = mFTPServer.split(":");
                        String ftpServer = ftpServerParts[0];
                        String ftpPort = ftpServerParts[1];
                        FTPUploadUtil ftpUtil = new FTPUploadUtil();
                        // The merged image is uploaded first. The unmerged upload is attempted
                        // only if the merged one succeeds.
                        boolean status = ftpUtil.ftpConnect(ftpServer, mFTPLogin, mFTPPassword, Integer.parseInt(ftpPort));
                        if (status) {
                            Log.wtf(TAG, "Connected to the port - Yes");
                            // Upload merged image
                            if (ftpUtil.ftpUpload(mRequestObject.getMergedUrl(), mRequestObject.getMergedFileName(), getApplicationContext())) {
                                // Upload unmerged image
                                if (ftpUtil.ftpUpload(mRequestObject.getUnmergedUrl(), mRequestObject.getUnmergedFileName(), getApplicationContext())) {
                                    // delete merged image from device
                                    if (!mRequestObject.getUnmergedUrl().equals("")) {
                                        // The merged image is deleted only after both uploads
                                        // succeed and the unmerged URL is non-empty. The result of
                                        // delete is ignored.
                                        File mergedFile = new File(mRequestObject.getMergedUrl());
                                        if (mergedFile.exists()) {
                                            mergedFile.delete();
                                        }
                                    }
                                    getFTPInfoTrace.stop();
                                    return true;
                                } else {
                                    Log.d(TAG, "getFTPInfo: Failed");
                                    getFTPInfoTrace.stop();
                                    return false;
                                }
                            } else {
                                Log.d(TAG, "getFTPInfo: Failed");
                                getFTPInfoTrace.stop();
                                return false;
                            }
                        } else {
                            Log.d(TAG, "getFTPInfo: FTP connection or login failed");
                            getFTPInfoTrace.stop();
                            return false;
                        }
                    }
                }
            } else {
                getFTPInfoTrace.stop();
                return false;
            }
        } else {
            getFTPInfoTrace.stop();
            return false;
        }
        // Only reached without an FTP server to upload to, so the alarm retries the request.
        getFTPInfoTrace.stop();
        return false;
    }


    /**
     * Broadcasts the pick-up URL from the last reply under the SEND_INFO action, using the
     * application context.
     */
    @AddTrace(name = "sendInfoTraceUploadImageService")
    private void sendInfo() {
        final Trace sendInfoTrace = FirebasePerformance.startTrace("sendInfoTraceUploadImageService");
        Log.d(TAG, "sendInfo() called with: ");
        Intent i = new Intent("com.android.amazingpicturesandroidlibrary.Service.action.SEND_INFO");
        i.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.PICK_URL", mPickUrl);
        getApplicationContext().sendBroadcast(i);
        sendInfoTrace.stop();

    }

    /**
     * Opens the URL through a Firebase-instrumented connection and returns its stream, which stays
     * open for the caller's parser. An IOException is rethrown unchecked for getFTPInfo's catch to
     * handle.
     */
    @AddTrace(name = "getInputStreamTraceUploadImageService")
    private InputStream getInputStream(String encryptedURL) {
        final Trace getInputStreamTrace = FirebasePerformance.startTrace("getInputStreamTraceUploadImageService");
        Log.d(TAG, "getInputStream() called");
        try {
            URL url = new URL(encryptedURL);
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream inputStream = urlConnection.getInputStream();
            getInputStreamTrace.stop();
            return inputStream;
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            RuntimeException runtimeException = new RuntimeException(e);
            getInputStreamTrace.stop();
            throw runtimeException;
        }
    }

    /**
     * Returns null, so the service cannot be bound and is only used through startService intents.
     */
    @Override
    @AddTrace(name = "onBindTraceUploadImageService")
    public IBinder onBind(Intent intent) {
        final Trace onBindTrace = FirebasePerformance.startTrace("onBindTraceUploadImageService");
        Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
        onBindTrace.stop();
        return null;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks until read returns -1. Reads that return
     * zero bytes are skipped. A missing file or I/O error propagates to getMD5Checksum.
     */
    @AddTrace(name = "createChecksumTraceUploadImageService")
    private static byte[] createChecksum(String fileName) throws Exception {
        final Trace createChecksumTrace = FirebasePerformance.startTrace("createChecksumTraceUploadImageService");
        Log.d(TAG, "createChecksum() called with: filename = [" + fileName + "]");
        InputStream fis = new FileInputStream(fileName);
        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        byte[] digest = complete.digest();
        createChecksumTrace.stop();
        return digest;
    }

    /**
     * Any exception yields "", which getFTPInfo treats as a failure.
     */
    @AddTrace(name = "getMD5ChecksumTraceUploadImageService")
    private static String getMD5Checksum(String filename) {
        final Trace getMD5ChecksumTrace = FirebasePerformance.startTrace("getMD5ChecksumTraceUploadImageService");
        Log.d(TAG, "getMD5Checksum() called with: filename = [" + filename + "]");
        byte[] b;
        try {
            b = createChecksum(filename);
        } catch (Exception e) {
            getMD5ChecksumTrace.stop();
            return "";
        }
        String result = "";

        for (byte aB : b) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading "1", which
            // zero-pads each byte to two digits. For example, 0x0a gives 266, then "10a", then
            // "0a", and byte -1 gives 255, then 511, then "1ff", then "ff". The 16 MD5 bytes
            // therefore give 32 characters.
            result += Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
        }
        getMD5ChecksumTrace.stop();
        return result;
    }
}
