/*
 * Runs each command intent on the service's worker thread, fetching an album from a web service
 * and handing it to the app through settings and a broadcast. onHandleIntent picks a command
 * string and calls getThumbnails. getThumbnails builds a URL from stored credentials that are
 * encrypted with the auth token, then parses the XML reply. Each photo's thumbnail comes from the
 * cache or is downloaded by cacheBitmap. sendAlbum then saves the album as JSON in settings and
 * broadcasts ACTION_SEND_ALBUM. One request's steps share mCommand, addBarcode, mList, mSettings
 * and mErrorCode, so sendAlbum depends on getThumbnails having set mSettings first.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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

/**
 * Intents are handled one at a time on a single worker thread, so the fields below hold state for
 * the request currently running. Each request starts with mErrorCode at NONE, and only failure
 * paths change it.
 */
public class ThumbnailsService extends IntentService {
    /**
     * Broadcast for both success and failure. Receivers tell them apart by EXTRA_ERROR_CODE, and
     * by whether the "size" extra is present, since the null-document path sends only the error
     * code.
     */
    public static final String ACTION_SEND_ALBUM =
            "com.android.amazingpicturesandroidlibrary.action.SEND_ALBUM";

    public static final String EXTRA_AMAZING_PHOTO_ITEM = "com.android.amazingpicturesandroidlibrary.extra.AMAZING_PHOTO_ITEM";
    public static final String EXTRA_AMAZING_ITEM_LIST = "com.android.amazingpicturesandroidlibrary.extra.AMAZING_ITEM_LIST";
    /**
     * Holds an ErrorCodes constant's name from toString(), such as "IO_EXCEPTION", so receivers
     * compare strings rather than enum values.
     */
    public static final String EXTRA_ERROR_CODE = "com.android.amazingpicturesandroidlibrary.extra.ERROR_CODE";
    private static final String TAG = "ThumbnailService";

    private Intent mIntent = null;
    /**
     * Set by onHandleIntent before each getThumbnails call. It is encrypted and sent as a path
     * segment of the request URL.
     */
    private String mCommand = "";
    private ErrorCodes mErrorCode = ErrorCodes.NONE;
    /**
     * Set only for the ADD_BARCODE command. It is cleared by sendAlbum or by the null-document
     * path so that a later GET request does not report a barcode result.
     */
    private boolean addBarcode = false;

    /**
     * Replaced with a fresh list only when the response reports success. sendAlbum reads it to
     * build the saved album and the size extra.
     */
    private ArrayList<AmazingPicturesItem> mList = new ArrayList<>();
    /**
     * Created at the start of every getThumbnails call. sendAlbum writes the album through it, so
     * sendAlbum must run after getThumbnails has assigned it.
     */
    private AmazingPictureSettings mSettings;

    @AddTrace(name = "ThumbnailsServiceTraceThumbnailService")
    public ThumbnailsService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
        Trace thumbnailServiceTrace = FirebasePerformance.startTrace("ThumbnailsServiceTraceThumbnailService");


        thumbnailServiceTrace.stop();
    }

    @AddTrace(name ="onHandleIntentTraceThumbnailService")
    @Override
    protected void onHandleIntent(Intent intent) {
        Trace onHandleIntentTraceThumbnailService = FirebasePerformance.startTrace("onHandleIntentTraceThumbnailService");

        Log.d(TAG, "onHandleIntent() called with: intent = [" + intent + "]");

        // Only two command values are recognised. A missing or unrecognised command leaves the
        // intent with no request and no broadcast.
        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND")) {
            if (intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND").equals
                    ("com.android.amazingpicturesandroidlibrary.Service.extra.GET_THUBNAILS")) {
                mCommand = "GetAlbum";
                getThumbnails();
            } else if (intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND").equals("com.android.amazingpicturesandroidlibrary.Service.extra.ADD_BARCODE")) {
                // Defaults to empty so the command is still well formed without the extra. For
                // example, a BARCODE of "abc" gives "AddBarcode|abc", and no extra gives
                // "AddBarcode|".
                String shareLink = "";
                if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE")) {
                    shareLink = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE");
                }


                // Set before getThumbnails so that sendAlbum adds the "add barcode" extra to this
                // request's broadcast.
                addBarcode = true;
                mCommand = "AddBarcode|" + shareLink;
                getThumbnails();
            }


        }

        onHandleIntentTraceThumbnailService.stop();
    }

    @AddTrace(name="getThumbnailsTraceThumbnailService")
    private void getThumbnails() {

        Trace getThumbnailsTraceThumbnailService = FirebasePerformance.startTrace("getThumbnailsTraceThumbnailService");

        Log.d(TAG, "getThumbnails() called with: ");

        String ucvEmail;
        String ucvPassword;
        String ucvToken;
        String encryptEmail;
        String encryptPassword;

        String encryptedCommand;

        // Settings are read again on every request, so credentials or a token changed between
        // intents are used right away.
        mSettings = new AmazingPictureSettings(getApplicationContext());
        mErrorCode = ErrorCodes.NONE;

        ucvEmail = mSettings.getUCVEmail();
        ucvPassword = mSettings.getUCVPassword();
        ucvToken = mSettings.getAuthToken();
        // The auth token keys the encryption and is also appended unencrypted as the final URL
        // segment.
        CVEncrypt encrypter = new CVEncrypt(ucvToken);

        encryptEmail = encrypter.encryptAsBase64(ucvEmail.getBytes());
        encryptPassword = encrypter.encryptAsBase64(ucvPassword.getBytes());

        encryptedCommand = encrypter.encryptAsBase64(mCommand.getBytes());

        // URL layout is the base resource string, then encrypted email / encrypted password /
        // AP%20Android / encrypted command / token, joined by plain concatenation.
        String ecryptedURL = getResources().getString(R.string.cv_webservice_url) + encryptEmail + "/" + encryptPassword + "/AP%20Android/" + encryptedCommand + "/" + ucvToken;

        Document doc = null;

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // Reject DOCTYPE declarations so the response cannot pull in external entities
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Feature not supported by this parser; continue with its defaults
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // If the stream is null, DocumentBuilder.parse throws IllegalArgumentException. The
            // catch below handles it, doc stays null and the screen is told the album is lost.
            doc = documentBuilder.parse(getInputStream(ecryptedURL));
            Log.i(TAG, "getThumbnails: document = " + doc);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, "getThumbnails: ", e);
        }

        // doc is null after any parse or network failure, including a null stream. addBarcode is
        // cleared here because sendAlbum, which normally clears it, is not called on this path.
        if (null == doc) {
            // Without the album extra the screen treats the load as failed and offers a retry.
            addBarcode = false;
            getApplicationContext().sendBroadcast(new Intent(ACTION_SEND_ALBUM)
                    .putExtra(EXTRA_ERROR_CODE, ErrorCodes.IO_EXCEPTION.toString()));
        } else {
            // Expected reply: a root holding a Success element whose first child is its text, and
            // an Album element whose children are the photos.
            Element rootElement = doc.getDocumentElement();
            Node successNode = rootElement.getElementsByTagName("Success").item(0);
            if (successNode != null) {
                // Boolean.parseBoolean yields true only for "true", ignoring case. Any other text,
                // such as "1", takes the FAILURE branch.
                boolean isSuccessful = Boolean.parseBoolean(successNode.getFirstChild().getNodeValue());
                if (isSuccessful) {
                    Node albumNode = rootElement.getElementsByTagName("Album").item(0);
                    // getChildNodes returns every child node, text nodes included. Each child is
                    // handed as-is to the AmazingPicturesItem constructor.
                    NodeList photoNodes = albumNode.getChildNodes();


                    mList = new ArrayList<>();

                    for (int n = 0; n < photoNodes.getLength(); n++) {
                        AmazingPicturesItem item = new AmazingPicturesItem(this.getApplicationContext(), photoNodes.item
                                (n));
                        // Thumbnails are cached as "tn" plus the photo ID. For example, ID "42"
                        // becomes <cacheDir>/tn42. An existing file is reused without downloading,
                        // so each ID is fetched once until the cache is cleared.
                        String cacheDir = getApplicationContext().getCacheDir().getPath();
                        File cachedFile = new File(cacheDir, "tn" + item.getPhotoID());
                        // cacheBitmap returns "" on failure and sets mErrorCode. The item is still
                        // added with an empty cache location, and the album is still sent.
                        item.setCacheLocation(cachedFile.exists() ? cachedFile.getAbsolutePath() : cacheBitmap(item));

                        mList.add(item);

                    }

                    Log.i(TAG, "getThumbnails: mList.size = " + mList.size());

                    // mErrorCode may already be other than NONE here if any thumbnail failed, so a
                    // complete album can arrive with an error code.
                    sendAlbum();
                } else {
                    // With FAILURE set, sendAlbum reports "add barcode" as "false" for a barcode
                    // request.
                    mErrorCode = ErrorCodes.FAILURE;
                    sendAlbum();
                    // The trace is stopped here because the early return skips the stop at the end
                    // of the method.
                    getThumbnailsTraceThumbnailService.stop();
                    return;
                }
            }
        }

        getThumbnailsTraceThumbnailService.stop();
    }

    @AddTrace(name = "cacheBitmapTraceThumbnailService")
    private String cacheBitmap(AmazingPicturesItem item) {
        Trace cacheBitmapTraceThumbnailService = FirebasePerformance.startTrace("cacheBitmapTraceThumbnailService");

        Log.d(TAG, "cacheBitmap() called with: item = [" + item + "]");

        String cacheDir = getApplicationContext().getCacheDir().getPath();
        String cachedFileName = "tn" + item.getPhotoID();

        File cachedFile = new File(cacheDir, cachedFileName);

        URL url = null;
        try {
            // preURL and thumbSize are joined with no separator, so preURL must end just where the
            // size value belongs.
            url = new URL(item.getPreURL() + item.getThumbSize());
        } catch (MalformedURLException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
            mErrorCode = ErrorCodes.MALFORMED_URL;
            cacheBitmapTraceThumbnailService.stop();
            return "";
        }

        URLConnection conn = null;
        try {
            conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
            mErrorCode = ErrorCodes.IO_EXCEPTION;
            cacheBitmapTraceThumbnailService.stop();
            return "";
        }

        Bitmap bitmap = null;
        try {
            // decodeStream returns null when the bytes are not an image. The compress call below
            // then throws, and that is caught as BITMAP_NOT_COMPRESSED.
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
            mErrorCode = ErrorCodes.IO_EXCEPTION;
            cacheBitmapTraceThumbnailService.stop();
            return "";
        }
        FileOutputStream fos = null;


        try {
            fos = new FileOutputStream(cachedFile);
        } catch (FileNotFoundException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
            mErrorCode = ErrorCodes.FILE_NOT_FOUND;
            cacheBitmapTraceThumbnailService.stop();
            return "";
        }

        try {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.e(TAG, e.getLocalizedMessage());
            mErrorCode = ErrorCodes.BITMAP_NOT_COMPRESSED;
            // An empty file left here would be taken for the cached thumbnail next time.
            try {
                fos.close();
            } catch (IOException ignored) {
                // the file is deleted either way
            }
            cachedFile.delete();
            cacheBitmapTraceThumbnailService.stop();
            return "";
        }

        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
        }

        // getThumbnails stores this path as the item's cache location, and sendAlbum later
        // serialises it as the item's tenth field.
        String cachedPath = cachedFile.getAbsolutePath();

        cacheBitmapTraceThumbnailService.stop();
        return cachedPath;
    }

    @AddTrace(name = "getInputStreanTraceThumbnailService")
    private String getInputStrean(String encryptedURL) {
        Trace getInputStreamTraceThumbnailService = FirebasePerformance.startTrace("getInputStreanTraceThumbnailService");

        // The URL carries the auth token, so it is not logged
        Log.d(TAG, "getInputStrean() called");

        URL url = null;
        try {
            url = new URL(encryptedURL);
        } catch (MalformedURLException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        try {
            if (url != null) {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            }
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        InputStream inputStream = null;
        if (urlConnection != null) {
            try {
                inputStream = urlConnection.getInputStream();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder stringBuilder = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        String returnString = stringBuilder.toString();

        getInputStreamTraceThumbnailService.stop();
        return returnString;
    }

    @AddTrace(name = "getInputStreamTraceThumbnailService")
    private InputStream getInputStream(String encryptedURL) {
        Trace getInputStreamTraceThumbnailService = FirebasePerformance.startTrace("getInputStreamTraceThumbnailService");

        // The URL carries the auth token, so it is not logged
        Log.d(TAG, "getInputStream() called");

        URL url = null;

        try {
            url = new URL(encryptedURL);
        } catch (MalformedURLException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            getInputStreamTraceThumbnailService.stop();
            return null;
        }

        URLConnection urlConnection = null;
        try {
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            getInputStreamTraceThumbnailService.stop();
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = urlConnection.getInputStream();
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, "ThumbnailService", "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            getInputStreamTraceThumbnailService.stop();
            return null;
        }

        getInputStreamTraceThumbnailService.stop();
        return inputStream;
    }

    @AddTrace(name = "sendAlbumTraceThumbnailService")
    private void sendAlbum() {
        Trace sendAlbumTraceThumbnailService = FirebasePerformance.startTrace("sendAlbumTraceThumbnailService");

        Log.d(TAG, "sendAlbum() called with: ");

        mIntent = new Intent(ACTION_SEND_ALBUM);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ArrayList<String> albumString = new ArrayList<>();
        Gson gson = new Gson();


        // size is 0 when the list is empty, and the loop is then skipped, so the saved album is
        // "[]".
        mIntent.putExtra("size", mList.size());
        if (mList.size() > 0) {

            for (int i = 0; i < mList.size(); i++) {
                ArrayList<String> itemData = new ArrayList<>();

                // The order of these ten fields is the format readers of the saved album depend
                // on. Booleans become "true" or "false" through string concatenation.
                itemData.add(mList.get(i).getDownloadLink());
                itemData.add(mList.get(i).getDownloadable() + "");
                itemData.add(mList.get(i).getShareable() + "");
                itemData.add(mList.get(i).getPhotoID());
                itemData.add(mList.get(i).getShareLink());
                itemData.add(mList.get(i).getTakenDate());
                itemData.add(mList.get(i).getThumbSize());
                itemData.add(mList.get(i).getWebSize());
                itemData.add(mList.get(i).getPreURL());
                itemData.add(mList.get(i).getCacheLocation());


                // Each item is first encoded to a JSON string, then the list of strings is encoded
                // again. The stored value therefore looks like ["[\"link\",\"true\",...]"], and
                // readers must decode it twice.
                String item = gson.toJson(itemData, ArrayList.class);
                albumString.add(item);
            }
        }
        String txt = gson.toJson(albumString);
        mSettings.setAlbum(txt);
        mSettings.saveSettings();

        // Always an empty string. Receivers get the items from the saved album, not from this
        // extra.
        mIntent.putExtra(EXTRA_AMAZING_ITEM_LIST, "");

        // The extra appears only for barcode requests. It is "false" only for a server FAILURE, so
        // a thumbnail error still gives "true".
        if (addBarcode) {
            if (mErrorCode == ErrorCodes.FAILURE)
                mIntent.putExtra("add barcode", "false");
            else
                mIntent.putExtra("add barcode", "true");

            addBarcode = false;
        }

        // Always attached. It carries the last failure recorded during the request, or NONE.
        mIntent.putExtra(EXTRA_ERROR_CODE, mErrorCode.toString());


        getApplicationContext().sendBroadcast(mIntent);

        sendAlbumTraceThumbnailService.stop();
    }

    @AddTrace(name = "onDestroyTraceThumbnailService")
    @Override
    public void onDestroy() {
        Trace onDestroyTraceThumbnailService = FirebasePerformance.startTrace("onDestroyTraceThumbnailService");

        Log.d(TAG, "onDestroy() called with: ");
        super.onDestroy();

        onDestroyTraceThumbnailService.stop();
    }

    @AddTrace(name = "onBindTraceThumbnailService")
    @Override
    public IBinder onBind(Intent intent) {
        Trace onBindTraceThumbnailService = FirebasePerformance.startTrace("onBindTraceThumbnailService");

        Log.d(TAG, "onBind() called with: intent = [" + intent + "]");
        onBindTraceThumbnailService.stop();
        return null;
    }

    /**
     * Constant names are broadcast as strings, so renaming one changes what receivers see. A later
     * failure in the same request overwrites an earlier one.
     */
    public enum ErrorCodes {
        NONE,
        MALFORMED_URL,
        IO_EXCEPTION,
        FILE_NOT_FOUND,
        FILE_NOT_CREATED,
        BITMAP_NOT_COMPRESSED,
        FAILURE
    }

}
