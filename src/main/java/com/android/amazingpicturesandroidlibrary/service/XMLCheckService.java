/*
 * Scans the app's internal storage for .xml records, each describing a merged picture to upload,
 * and keeps each one moving until the server reports it as received. onStartCommand starts a
 * worker thread with its own Looper. That thread waits three seconds, runs LookForXMLs, and then
 * reschedules the scan every five seconds through a Handler on the same thread. For each record,
 * ReadXMLFile loads its tags into shared member fields and checkFTPStatus asks a web service for a
 * status code. Depending on that code and on how old the record is, WriteOutXMLFTPFile rewrites
 * the record and UploadImageService is started with an FTPRequestObject. The uploads map counts
 * how many uploads each file name has started, up to ten.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;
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
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Started service whose member fields hold the record currently being handled: ReadXMLFile
 * overwrites them, and the status check, record rewrite and upload request all read them.
 */
public class XMLCheckService extends Service {

    private static final String TAG = "XMLCheckService";
    private AmazingPictureSettings mPrefs;
    private String mMergedFilename;
    private String mMergedUrl = "";
    private String mCameraUrl = "";
    private String mUnmergedFilename = "";
    private String mEmail = "";
    private String mPassword = "";
    private Integer mBorderId = 0;
    private long mLastUploaded = 0;
    private Boolean mFileUploaded = false;
    private FTPRequestObject reqObj = null;
    /**
     * Key is the record's file name, value is the number of uploads started for it; an entry
     * starts at 0 the first time a name is seen and is never removed.
     */
    private HashMap<String, Integer> uploads = new HashMap<>();

    @Override
    @AddTrace(name = "onStartCommandTraceXMLCheckService")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Trace myTrace = FirebasePerformance.startTrace("onStartCommandTraceXMLCheckService");
        // The scan does file and network I/O, so it runs on its own thread rather than the
        // service's main thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Needed so that the Handler created at the end of LookForXMLs can attach to this
                // thread; creating a Handler on a thread without a Looper throws.
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                try {
                    Thread.sleep(3000); //Stop thread for 3 seconds
                } catch (InterruptedException e) {
                    Log.e(TAG, "run: ", e);
                }

                LookForXMLs();

                // Blocks here running the queued postDelayed callbacks, so the thread does not end
                // and the scan repeats every five seconds.
                Looper.loop(); //Loop in the message queue
            }
        };

        t.start();
        myTrace.stop();
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @SuppressWarnings("unused")
    @AddTrace(name = "LookForXMLsTraceXMLCheckService")
    private void LookForXMLs() {
        Trace myTrace = FirebasePerformance.startTrace("LookForXMLsTraceXMLCheckService");
        Log.d(TAG, "LookForXMLs() called");
        long lastUploadAttempt = -1;
        String key;
        // listFiles returns null when the directory cannot be listed, which the next check turns
        // into an empty scan.
        File[] files = FileUtilities.getInternalStorageDire(getApplicationContext()).listFiles();
        // cheap check for files
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".xml")) {
                    continue;//skip to the next file as this is not a xml file
                }

                lastUploadAttempt = -1;
                key = file.getName();
                if (uploads.containsKey(key)) {
                    lastUploadAttempt = uploads.get(key);
                    // A count of 10 means ten uploads have already been started for this name, so
                    // the file is left alone from then on.
                    if (lastUploadAttempt >= 10) {
                        // max amount of attempts has been made
                        continue;//skip to next file as too many upload attempts have been made
                    }
                } else {
                    lastUploadAttempt = 0;
                    uploads.put(key, (int) lastUploadAttempt);
                }

                // Every decision below reads the fields this call just set, so it must run before
                // the status check and the upload request.
                ReadXMLFile(file.getAbsolutePath());
                long timestamp = System.currentTimeMillis();
                int result;
                // A true Uploaded tag means an upload was already made, so the server is asked for
                // its status before anything is retried.
                if (mFileUploaded) {
                    result = checkFTPStatus();
                    switch (result) {
                        case 0:
                            // SUCCESSFULLY TRANSFERRED
                            File f = new File(mMergedUrl);
                            if (f.exists()) {
                                boolean deleted = f.delete();
                                if (!deleted) {
                                    Log.d(TAG, "XMLCheckService: Error Deleting jpg File From Device");
                                }
                            }
                            f = new File(mMergedUrl.replaceAll("jpg", "xml"));
                            if (f.exists()) {
                                boolean deleted = f.delete();
                                if (!deleted) {
                                    Log.d(TAG, "XMLCheckService: Error Deleting xml File From Device");
                                }
                            }
                            break;
                        case -1:
                            // SYSTEM FAILURE will re-attempt
                            if (mLastUploaded + 300000 < timestamp) {
                                // last upload attempt was more than 5 minutes ago.
                                mFileUploaded = false;
                            }
                            break;
                        case 1:
                            // Reattempt the upload as the file was not found on the server
                            mFileUploaded = false;
                            Log.d(TAG, "XMLCheckService: The requested filenames do not exists in the database for processing");
                            break;
                        case 2:
                            // Same five-minute rule as status -1; any status other than 0 to 4
                            // leaves the flag unchanged.
                            if (mLastUploaded + 300000 < timestamp) {
                                // last upload attempt was more than 5 minutes ago.
                                mFileUploaded = false;
                            }
                            break;
                        case 3:
                            mFileUploaded = false;
                            Log.d(TAG, "XMLCheckService: MD5 was bad");
                            break;
                        case 4:
                            if (mLastUploaded + 300000 < timestamp) {
                                // last upload attempt was more than 5 minutes ago.
                                mFileUploaded = false;
                            }
                            break;
                    }

                    // A record without a MergedFilename tag never triggers an upload. The record
                    // is rewritten first, which stamps LastUploaded with the current time and
                    // Uploaded as false. The next scan therefore takes the branch below and waits
                    // five minutes.
                    if (!mFileUploaded && mMergedFilename != null) {
                        WriteOutXMLFTPFile();
                        Intent i = new Intent(this, UploadImageService.class);
                        reqObj = new FTPRequestObject(mMergedFilename, mMergedUrl, mUnmergedFilename, mCameraUrl, mBorderId, mEmail, mPassword);
                        i.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.FTP_REQUEST_OBJECT", reqObj);
                        startService(i);
                        // The counter is bumped, e.g. 3 becomes 4. The break ends the file loop,
                        // so at most one upload starts per scan.
                        uploads.put(key, (int) lastUploadAttempt + 1);
                        // only one upload is started per scan
                        break;
                    }
                } else if (mLastUploaded + 5 * 60000 < timestamp && mMergedFilename != null) {
                    // reattempt the file transfer
                    WriteOutXMLFTPFile();
                    // Reached when Uploaded is false; the upload is retried only once LastUploaded
                    // is more than 5 × 60000 = 300000 ms in the past. A record with no
                    // LastUploaded tag reads as 0 and is uploaded at once.
                    Intent i = new Intent(this, UploadImageService.class);
                    reqObj = new FTPRequestObject(mMergedFilename, mMergedUrl, mUnmergedFilename, mCameraUrl, mBorderId, mEmail, mPassword);
                    i.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.FTP_REQUEST_OBJECT", reqObj);
                    startService(i);
                    uploads.put(key, (int) lastUploadAttempt + 1);
                    // only one upload is started per scan
                    break;
                }
            }
        }
        // The Handler belongs to the worker thread's Looper. It is posted whether or not the loop
        // exited early, so each scan schedules the next one 5000 ms later.
        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run() called");
                LookForXMLs();

            }
        }, 5000);
        myTrace.stop();
    }

    @SuppressWarnings("unused")
    @AddTrace(name = "checkFTPStatusTraceXMLCheckService")
    private int checkFTPStatus() {
        Trace myTrace = FirebasePerformance.startTrace("checkFTPStatusTraceXMLCheckService");
        Log.d(TAG, "checkFTPStatus() called");
        // Stays -1 unless an UploadCheckResponse element with content is found.
        int uploadStatus = -1;
        Document doc = null;

        // Settings are read on each call so the request carries the current auth token.
        mPrefs = new AmazingPictureSettings(this);

        // The request URL is the configured base followed by slash-separated fields; a null field
        // appears in it as the text "null".
        String finalUrl = getResources().getString(R.string.cv_upload_request_webservice_url) + mEmail + "/" + mPassword + "/android/verifyupload/" + mUnmergedFilename + "/" + mMergedFilename + "/" + mPrefs.getAuthToken();
        Log.wtf("Verify", "verifyupload " + mUnmergedFilename + "/" + mMergedFilename);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getInputStream turns an IOException into a RuntimeException, which the catch below
            // also reports as -1.
            doc = db.parse(getInputStream(finalUrl));

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, "XMLCheckService", e);
            myTrace.stop();
            return -1;
        }

        // Only direct children of the root element are checked; if several match, the last one
        // wins.
        NodeList uploadStatusResponse = doc.getDocumentElement().getChildNodes();
        Node n;

        for (int i = 0; i < uploadStatusResponse.getLength(); i++) {
            n = uploadStatusResponse.item(i);
            if (n.getNodeName().equalsIgnoreCase("UploadCheckResponse")) {
                // The first child's text is parsed as an int. A non-numeric value throws
                // NumberFormatException, which is not caught in this method.
                uploadStatus = n.getChildNodes().getLength() > 0 ? Integer.parseInt(n.getFirstChild().getNodeValue()) : -1;
            }
        }
        myTrace.stop();
        return uploadStatus;
    }

    @SuppressWarnings("unused")
    @AddTrace(name = "getInputStreamTraceXMLCheckService")
    private InputStream getInputStream(String encryptedURL) {
        Trace myTrace = FirebasePerformance.startTrace("getInputStreamTraceXMLCheckService");
        Log.d(TAG, "getInputStream() called");
        URL url;

        try {
            url = new URL(encryptedURL);
            // The connection is wrapped for Firebase network monitoring before the request is
            // opened.
            URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStream input = urlConnection.getInputStream();
            myTrace.stop();
            return input;
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            RuntimeException re = new RuntimeException(e);
            myTrace.stop();
            throw re;
        }
    }

    @SuppressWarnings("unused")
    @AddTrace(name = "ReadXMLFileTraceXMLCheckService")
    private void ReadXMLFile(String xmlFile) {
        Trace myTrace = FirebasePerformance.startTrace("ReadXMLFileTraceXMLCheckService");
        Log.d(TAG, "ReadXMLFile() called with: xmlFile = [" + xmlFile + "]");
        String key = null, value = null;
        HashMap<String, String> hash = new HashMap<>();
        String file = "";
        try {
            FileInputStream fin = new FileInputStream(xmlFile);
            InputStreamReader read = new InputStreamReader(fin);
            // The buffer is sized by available() and filled with a single read.
            char[] inputBuffer = new char[fin.available()];
            read.read(inputBuffer);
            file = new String(inputBuffer);
            read.close();
            fin.close();
        } catch (IOException e) {
            // On a read failure the content stays empty, and parsing still runs on the empty text.
            Log.e(TAG, "ReadXMLFile: ", e);
        }
        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        StringReader sr;
        int event = 0;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            sr = new StringReader(file);
            parser = factory.newPullParser();
            parser.setInput(sr);
            event = parser.getEventType();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "ReadXMLFile: ", e);
            e.getStackTrace();
        }

        // With the unindented format WriteOutXMLFTPFile produces, the loop goes as follows. At the
        // FTPData start tag, next() lands on the MergedFilename start tag and nextText reads its
        // text. The parser is then on that tag's end, while event still says START_TAG. That
        // next() lands on the following element's start tag, and so on.
        while (event != XmlPullParser.END_DOCUMENT) {

            if (event == XmlPullParser.START_TAG) {
                key = parser.getName();
                try {
                    event = parser.next();
                    key = parser.getName();
                } catch (XmlPullParserException | IOException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                }
                value = "";
                try {
                    value = parser.nextText();
                } catch (XmlPullParserException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                    // After the last value, next() reaches the FTPData end tag. nextText then
                    // throws XmlPullParserException there, and this break is what ends the loop.
                    break;
                } catch (IOException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                    break;
                }
                hash.put(key, value);
            } else {
                try {
                    event = parser.next();
                } catch (XmlPullParserException | IOException e) {
                    Log.e(TAG, "ReadXMLFile: ", e);
                }
            }
        }

        // A missing tag leaves the matching field null.
        mMergedFilename = hash.get("MergedFilename");
        mMergedUrl = hash.get("MergedUrl");
        mUnmergedFilename = hash.get("UnmergedFilename");
        mCameraUrl = hash.get("CameraUrl");
        if (hash.get("BorderId") == null) {
            mBorderId = 0;
        } else {
            // Integer.decode also accepts hex ("0x1F") and leading-zero octal; any other
            // non-numeric text throws, uncaught here.
            mBorderId = Integer.decode(hash.get("BorderId"));
        }
        mEmail = hash.get("Email");
        mPassword = hash.get("Password");
        if (hash.get("LastUploaded") == null) {
            mLastUploaded = 0L;
        } else {
            mLastUploaded = Long.parseLong(hash.get("LastUploaded"));
        }
        // Only case-insensitive "true" gives true; a missing tag gives false.
        mFileUploaded = Boolean.parseBoolean(hash.get("Uploaded"));
        myTrace.stop();
    }

    @Override
    @AddTrace(name = "onBindTraceXMLCheckService")
    public IBinder onBind(Intent intent) {
        Trace myTrace = FirebasePerformance.startTrace("onBindTraceXMLCheckService");
        myTrace.stop();
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @SuppressWarnings("unused")
    @AddTrace(name = "WriteOutXMLFTPFileTraceXMLCheckService")
    private void WriteOutXMLFTPFile() {
        Trace myTrace = FirebasePerformance.startTrace("WriteOutXMLFTPFileTraceXMLCheckService");
        // The record path is derived from MergedUrl the same way as in the deletion step, so the
        // rewrite replaces the record it came from.
        String filename = mMergedUrl.replaceAll("jpg", "xml");

        FileOutputStream fos;
        try {
            File f = new File(filename);
            if (f.exists()) {
                boolean deleted = f.delete();
                if (!deleted) {
                    Log.d(TAG, "Error Deleting xml File From Device");
                }
            }
            fos = new FileOutputStream(f);
            // The XML is built in memory and written to the file in one go, after any old file has
            // been deleted.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter stringWriter = new StringWriter();
            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, "FTPData");

            xmlSerializer.startTag(null, "MergedFilename");
            xmlSerializer.text(mMergedFilename);
            xmlSerializer.endTag(null, "MergedFilename");

            xmlSerializer.startTag(null, "MergedUrl");
            xmlSerializer.text(mMergedUrl);
            xmlSerializer.endTag(null, "MergedUrl");

            xmlSerializer.startTag(null, "UnmergedFilename");
            xmlSerializer.text(mUnmergedFilename);
            xmlSerializer.endTag(null, "UnmergedFilename");

            xmlSerializer.startTag(null, "CameraUrl");
            xmlSerializer.text(mCameraUrl);
            xmlSerializer.endTag(null, "CameraUrl");

            xmlSerializer.startTag(null, "BorderId");
            xmlSerializer.text(String.valueOf(mBorderId));
            xmlSerializer.endTag(null, "BorderId");

            xmlSerializer.startTag(null, "Email");
            xmlSerializer.text(mEmail);
            xmlSerializer.endTag(null, "Email");

            xmlSerializer.startTag(null, "Password");
            xmlSerializer.text(mPassword);
            xmlSerializer.endTag(null, "Password");

            xmlSerializer.startTag(null, "LastUploaded");
            // The current time is written rather than the loaded value, which restarts the
            // five-minute window used by the scan.
            xmlSerializer.text(String.valueOf(System.currentTimeMillis()));
            xmlSerializer.endTag(null, "LastUploaded");

            xmlSerializer.startTag(null, "Uploaded");
            // Written as the flag's current value; on the upload path in LookForXMLs it is false.
            xmlSerializer.text(mFileUploaded.toString());
            xmlSerializer.endTag(null, "Uploaded");

            xmlSerializer.endTag(null, "FTPData");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            // getBytes() encodes with the platform default charset, though the declaration says
            // UTF-8.
            fos.write(stringWriter.toString().getBytes());

            fos.close();

        } catch (IllegalArgumentException | IllegalStateException |
                IOException e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, "WriteOutXMLFTPFile: ", e);
        }
        myTrace.stop();
    }

}
