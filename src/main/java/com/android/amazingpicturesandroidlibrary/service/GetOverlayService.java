/*
 * Fetches the overlays for a scanned barcode from a web service and caches their images.
 * onHandleIntent accepts only the GET_OVERLAY command with a barcode. getOverlays builds the
 * request from the stored credentials, parses the returned XML and turns each child of the
 * Overlays element into a MobileOverlay. cacheBitmap stores each overlay's vertical and horizontal
 * images, and sendResponse broadcasts the list with mErrorCode. Every failure step overwrites
 * mErrorCode, so the broadcast carries the last error, and no code here sets it back to NONE.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetOverlayService extends IntentService {

    private static final String TAG = "GetOverlayService";
    private static final String KEY_ERROR_CODE = "ErrorCode";
    /**
     * Holds the raw barcode extra, then only the text after its last '=' once getOverlays trims
     * it.
     */
    private String mBarCode = "";
    private Intent mIntent = null;
    private ErrorCodes mErrorCode = ErrorCodes.NONE;
    /**
     * Replaced with a new list on every getOverlays run, so a broadcast never mixes overlays from
     * two requests.
     */
    private ArrayList<MobileOverlay> mList = null;
    private AmazingPictureSettings mSettings;

    /**
     * The trace is started and stopped at once, only marking that an instance was created.
     */
    @AddTrace(name = "GetOverlayServiceTraceGetOverlayService")
    public GetOverlayService() {
        super("GetOverlayService");
        Trace trace = FirebasePerformance
                .startTrace("GetOverlayServiceTraceGetOverlayService");
        trace.stop();
    }

    @Override
    @AddTrace(name = "onHandleIntentTraceGetOverlayService")
    protected void onHandleIntent(Intent intent) {
        Trace trace = FirebasePerformance
                .startTrace("onHandleIntentTraceGetOverlayService");

        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND")) {
            final String command = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND");
            if (command.equals("com.android.amazingpicturesandroidlibrary.Service.extra.GET_OVERLAY")) {
                if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.extra.OVERLAY_BARCODE")) {
                    mBarCode = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.extra.OVERLAY_BARCODE");
                    getOverlays();
                }
            }
        }
        trace.stop();
    }

    @AddTrace(name = "getOverlaysTraceGetOverlayService")
    private void getOverlays() {
        Trace trace = FirebasePerformance
                .startTrace("getOverlaysTraceGetOverlayService");

        mSettings = new AmazingPictureSettings(getApplicationContext());
        String email = mSettings.getUCVEmail();
        String password = mSettings.getUCVPassword();
        String token = mSettings.getAuthToken();
        final CVEncrypt encr = new CVEncrypt(token);
        // Keeps the text after the last '='; for a=b=XYZ that is XYZ. Without any '=', lastIndexOf
        // gives -1 and the whole string stays.
        mBarCode = mBarCode.substring(mBarCode.lastIndexOf("=") + 1);
        // Email and password are encrypted with a CVEncrypt keyed by the auth token and Base64
        // encoded before going into the URL path. The token itself is the last path segment.
        email = encr.encryptAsBase64(email.getBytes());
        password = encr.encryptAsBase64(password.getBytes());

        // Path segments in order: encrypted email, encrypted password, the client name with its
        // space already escaped, the method name joined to the barcode by '|', then the token.
        String urlString = getResources().getString(R.string.cv_overlay_webservice_url)
                + email
                + "/"
                + password
                + "/"
                + "AP%20Android"
                + "/"
                + "GetMobileOverlay"
                + "|"
                + mBarCode
                + "/"
                + mSettings.getAuthToken();

        // Credentials and token stay out of the log
        Log.wtf("URL", "GetMobileOverlay|" + mBarCode);

        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep external entities from being resolved where the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Network failures arrive here as the RuntimeException from getInputStream, so they
            // too end with ERROR_CREATING_DOCUMENT.
            doc = db.parse(getInputStream(urlString));
        }
        catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
            mErrorCode = ErrorCodes.ERROR_CREATING_DOCUMENT;
            // Execution continues with doc null, which leads to one broadcast with an empty list
            // and this error code.
        }

        Element root = null;
        if (doc != null) {
            root = doc.getDocumentElement();
        }

        Node errorList = null;
        if (root != null) {
            errorList = root.getElementsByTagName(KEY_ERROR_CODE).item(0);
        }

        if (errorList != null) {
            errorList.getNodeValue();
        }

        Node overlayList = null;
        if (root != null) {
            // Only the first Overlays element is read.
            overlayList = root.getElementsByTagName("Overlays").item(0);
        }

        NodeList overlays = null;
        if (overlayList != null) {
            // Every child node, whatever its node type, becomes one MobileOverlay below.
            overlays = overlayList.getChildNodes();
        }

        mList = new ArrayList<MobileOverlay>();
        if (overlays != null) {
            for (int i = 0; i < overlays.getLength(); i++) {
                MobileOverlay overlay = new MobileOverlay(overlays.item(i));
                // Each overlay triggers two image downloads on this thread. A failed one leaves an
                // empty cache location on the overlay, and the overlay is still added to the list.
                String vCachedLoc = cacheBitmap(overlay, true);
                String hCachedLoc = cacheBitmap(overlay, false);
                overlay.setVCacheLocation(vCachedLoc);
                overlay.setHCacheLocation(hCachedLoc);
                mList.add(overlay);
            }
        }

        sendResponse();

        trace.stop();
    }

    @AddTrace(name = "getInputStreamTraceGetOverlayService")
    private InputStream getInputStream(String urlString) {
        Trace trace = FirebasePerformance
                .startTrace("getInputStreamTraceGetOverlayService");

        InputStream inputStream = null;
        try {
            URL url = new URL(urlString);
            URLConnection urlConn = (URLConnection) FirebasePerfUrlConnection
                    .instrument(url.openConnection());
            inputStream = urlConn.getInputStream();
        }
        catch (IOException ioe) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + ioe.getMessage());
            Crashlytics.logException(ioe);
            RuntimeException rte = new RuntimeException(ioe);
            trace.stop();
            throw rte;
        }

        trace.stop();

        return inputStream;
    }

    @AddTrace(name = "sendResponseTraceGetOverlayService")
    private void sendResponse() {
        Trace trace = FirebasePerformance
                .startTrace("sendResponseTraceGetOverlayService");

        mIntent = new Intent("com.android.amazingpicturesandroidlibrary.Service.action.SEND_OVERLAY");
        final Bundle myBundle = new Bundle();
        myBundle.putParcelableArrayList("com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_OBJECT", mList);
        myBundle.putString("com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_ERROR_CODE", mErrorCode.toString());
        mIntent.putExtras(myBundle);

        Log.i(TAG, "Sending overlay list with " + String.valueOf(mList != null ? mList.size() : 0) + " elements.");
        getApplicationContext().sendBroadcast(mIntent);

        trace.stop();
    }

    @AddTrace(name = "cacheBitmapTraceGetOverlayService")
    private String cacheBitmap(MobileOverlay overlay, Boolean isVertical) {
        Trace trace = FirebasePerformance
                .startTrace("cacheBitmapTraceGetOverlayService");

        File pictureFile = null;
        InputStream in = null;
        String myCacheDir = getApplicationContext().getCacheDir().getPath();
        String cachedFileLoc;
        if (isVertical) {
            cachedFileLoc = "vertical" + overlay.getOverlayGuid() + ".png";
        }
        else {
            cachedFileLoc = "horizontal" + overlay.getOverlayGuid() + ".png";
        }

        // The vertical or horizontal prefix before the GUID gives both images of one overlay
        // separate files.
        pictureFile = new File(myCacheDir, cachedFileLoc);

        // A GUID containing path parts such as ../ could resolve outside the cache; this check
        // rejects that before anything is written.
        if (!isInsideDirectory(new File(myCacheDir), pictureFile)) {
            Log.e(TAG, "Cache location outside of cache directory: " + cachedFileLoc);
            mErrorCode = ErrorCodes.FILE_NOT_CREATED;

            trace.stop();

            return "";
        }

        pictureFile.getParentFile().mkdirs();

        if (!pictureFile.exists()) {
            URL iconUrl;
            try {
                if (isVertical)
                    iconUrl = new URL(overlay.getVurl());
                else
                    iconUrl = new URL(overlay.getHurl());
            }
            catch (MalformedURLException e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                Log.e(TAG, e.getLocalizedMessage());
                mErrorCode = ErrorCodes.MALFORMED_URL;

                trace.stop();

                return "";
            }

            try {
                URLConnection urlConn = (URLConnection) FirebasePerfUrlConnection
                        .instrument(iconUrl.openConnection());
                in = urlConn.getInputStream();
            }
            catch (IOException e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                Log.e(TAG, e.getLocalizedMessage());
                mErrorCode = ErrorCodes.IO_EXCEPTION;

                trace.stop();

                return "";
            }

            // decodeStream returns null for data it cannot decode; compress then throws and the
            // catch below deletes the file and returns "".
            final Bitmap bm = BitmapFactory.decodeStream(in);
            try {
                in.close();
            }
            catch (IOException ignored) {
                // the image is already decoded
            }

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(pictureFile);
            }
            catch (FileNotFoundException e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                Log.e(TAG, e.getLocalizedMessage());
                mErrorCode = ErrorCodes.FILE_NOT_FOUND;

                trace.stop();

                return "";
            }

            try {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            catch (final Exception e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                Log.e(TAG, e.getLocalizedMessage());
                // An empty file left here would be taken for the cached image next time.
                try {
                    fos.close();
                }
                catch (IOException ignored) {
                    // the file is deleted either way
                }
                pictureFile.delete();

                trace.stop();

                return "";
            }

            // Flush or close failures are only logged, and the path is still returned.
            try {
                fos.flush();
                fos.close();
            }
            catch (final IOException e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
            }
        }

        final String loc = pictureFile.getAbsolutePath();

        trace.stop();

        return loc;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator appended to the base stops a sibling such as /data/cache2 from matching
     * /data/cache. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    @Override
    @AddTrace(name = "onDestroyTraceGetOverlayService")
    public void onDestroy() {
        Trace trace = FirebasePerformance
                .startTrace("onDestroyTraceGetOverlayService");

        super.onDestroy();

        trace.stop();
    }

    @Override
    @AddTrace(name = "onBindTraceGetOverlayService")
    public IBinder onBind(Intent intent) {
        Trace trace = FirebasePerformance
                .startTrace("onBindTraceGetOverlayService");
        trace.stop();
        return null;
    }

    /**
     * Sent to receivers as the constant's name in OVERLAY_ERROR_CODE.
     */
    public enum ErrorCodes {
        NONE, MALFORMED_URL, IO_EXCEPTION, FILE_NOT_FOUND, FILE_NOT_CREATED, ERROR_CREATING_DOCUMENT,
    }
}
