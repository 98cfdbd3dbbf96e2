/*
 * Shows the user's photo album as a grid of thumbnails and leads on to full images, barcode
 * scanning, help and account actions. On creation it registers a receiver for album broadcasts and
 * checks storage permissions. It then either rebuilds the grid from the album JSON kept in
 * AmazingPictureSettings (when state is restored) or asks ThumbnailsService for thumbnails behind
 * a progress dialog. On every SEND_ALBUM broadcast the receiver rebuilds mList from that stored
 * album, so the preferences copy, not the broadcast, is the source of the items. Scan results from
 * the ZXing integrator either open BordersActivity or are sent to the service as a barcode, and
 * the receiver reads that outcome from an "add barcode" extra. mList, mLoadingThumbs,
 * mProgressDialog and mErrorCode are shared between these callbacks and the background album task.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.adapters.GridViewAdapter;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;
import com.android.amazingpicturesandroidlibrary.service.XMLCheckService;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ThumbnailActivity extends AppCompatActivity {

    private static final String TAG = "ThumbnailActivity";
    /**
     * Bundle key whose presence in saved state tells onCreate to rebuild the list from the album
     * stored in preferences.
     */
    private static final String EXTRA_LIST = "com.android.amazingpicturesandroidlibrary.Home.extra.LIST";
    public static final String EXTRA_AMAZING_ITEM_LIST = "com.android.amazingpicturesandroidlibrary.Home.extra.AMAZING_ITEM_LIST";
    /**
     * Bundle key for whether a thumbnail load was running when state was saved; on restore a true
     * value reopens the progress dialog instead of drawing the grid.
     */
    private static final String EXTRA_LOADING_THUMBS = "com.android.amazingpicturesandroidlibrary.Home.extra.LOADING_THUMBS";
    public static final String EXTRA_THUMBS_LOADED = "com.android.amazingpicturesandroidlibrary.Home.extra.THUMBS_LOADED";

    /**
     * Action strings for broadcasts sent by the logout, back and verify-credentials handlers; this
     * activity's own receiver does not listen for them.
     */
    public static final String LOG_OUT = "log.out";
    public static final String GO_BACK = "go.back";
    public static final String VERIFY_CREDENTIALS = "verify.credentials";

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult, where
     * each one selects how many results are read and which stored flag is updated.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL = 11;
    private static final int MY_PERMISSIONS_REQUEST_READ = 12;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 13;

    public static final int SCAN_REQUEST_CODE = 12;

    /**
     * Grid column width in density-independent pixels, converted to physical pixels in onCreate.
     */
    private static final float COLUMN_WIDTH = 90f;
    private int mWidthInPixels;

    /**
     * Static, so it outlives recreated instances of the activity within the process: only the
     * first onCreate after the class is loaded starts XMLCheckService.
     */
    private static boolean bChecker;
    private AlertDialog mAlertDialog = null;
    private LinearLayoutCompat mThumbsAction = null;
    private LinearLayoutCompat noPhotosLayout = null;
    private Button verifyCredentialsButton = null;
    private ProgressDialog mProgressDialog = null;
    private Button mThumbBack = null;
    /**
     * Items currently shown in the grid; replaced as a whole by the receiver and by the album
     * task.
     */
    private ArrayList<AmazingPicturesItem> mList = null;
    private TextView mTitle = null;

    private Boolean mThumbsLoaded = false;
    /**
     * True while a progress dialog for a thumbnail or barcode request is up; saved across
     * recreation and cleared when loading finishes or fails. A swipe refresh leaves it unchanged.
     */
    private Boolean mLoadingThumbs = false;

    private Context mContext = null;
    /**
     * Action-only intents broadcast by the verify-credentials, back/up and logout handlers;
     * created once per instance and reused for each send.
     */
    public Intent verify = new Intent(VERIFY_CREDENTIALS);
    public Intent goBack = new Intent(GO_BACK);
    public Intent logout = new Intent(LOG_OUT);
    /**
     * Last failure recorded by the album task or cacheBitmap; its string form is sent as the
     * ERROR_CODE extra.
     */
    private ThumbnailsService.ErrorCodes mErrorCode = ThumbnailsService.ErrorCodes.NONE;
    private Menu activityMenu;

    public Boolean mSuccess = null;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Static and replaced by several methods with a fresh AmazingPictureSettings; every read goes
     * through whichever instance was created last.
     */
    private static AmazingPictureSettings sPrefs;

    /**
     * Set by the constructor, so it holds the most recently constructed instance of this activity.
     */
    public static Activity activity;
    private FirebaseAnalytics mFirebaseAnalytics;

    private GridViewAdapter gridAdapter;
    private GridView gridView;

    public ThumbnailActivity() {activity = this;}

    /**
     * Initialization of the ThumbNailActivity, links the UI to fields
     * Calls checkpermissions
     * Dressing of the GridView
     * Rebuilds the album from the saved state, or calls the Service
     * to get ThumbNails when there is no savedInstanceState
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the onCreate time for Firebase Performance's app start trace; onStart and
        // onResume record their own points the same way.
        AppStartTrace.setLauncherActivityOnCreateTime("com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        swipeLayout = findViewById(R.id.swipe_container);

        // Pull-to-refresh reloads through refreshGrid, which waits five seconds before asking the
        // service again.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshGrid();
            }
        });


        // The receiver is registered before the service is started below, so the album broadcast
        // that answers the request has a listener.
        registerReceiver();

        // mContext must be set before checkPermissions, which builds AmazingPictureSettings from
        // it.
        mContext = this;
        mThumbsAction = findViewById(R.id.thumbActionMenu);
        sPrefs = new AmazingPictureSettings(mContext);
        checkPermissions();

        mList = new ArrayList<>();
        noPhotosLayout = findViewById(R.id.noPhotosLayout);
        verifyCredentialsButton = findViewById(R.id.verifyCredentials);

        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.0, 90 * 2.0 + 0.5 = 180.5 truncates to 180; at
        // density 1.5, 135.5 becomes 135.
        mWidthInPixels = (int) (COLUMN_WIDTH * scale + 0.5f);

        if(!bChecker) {
            bChecker = true;
            Intent toCheckXML = new Intent(this, XMLCheckService.class);
            startService(toCheckXML);
        }

        gridView = findViewById(R.id.thumbView);

        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(EXTRA_LOADING_THUMBS)) {
                mLoadingThumbs = savedInstanceState.getBoolean(EXTRA_LOADING_THUMBS);
            }
            // The saved string itself is not read back; the album JSON comes from preferences. It
            // is an array of strings, each a JSON array of ten item properties in fixed order,
            // from index 0 (download link) to index 9 (cache location).
            if (savedInstanceState.containsKey(EXTRA_LIST)) {
                String jsonOutput = sPrefs.getAlbum();
                Gson gson = new Gson();
                ArrayList<String> responseList = gson.fromJson(jsonOutput, ArrayList.class);
                for (int j = 0; j < responseList.size(); j ++) {
                    ArrayList<String> itemProperties = gson.fromJson(responseList.get(j), ArrayList.class);
                    AmazingPicturesItem theItem = new AmazingPicturesItem();
                    theItem.setDownloadLink(itemProperties.get(0));
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other stored text, including null, gives false.
                    theItem.setDownloadable(Boolean.parseBoolean(itemProperties.get(1)));
                    theItem.setShareable(Boolean.parseBoolean(itemProperties.get(2)));
                    theItem.setPhotoID(itemProperties.get(3));
                    theItem.setShareLink(itemProperties.get(4));
                    theItem.setTakenDate(itemProperties.get(5));
                    theItem.setThumbSize(itemProperties.get(6));
                    theItem.setWebSize(itemProperties.get(7));
                    theItem.setPreURL(itemProperties.get(8));
                    theItem.setCacheLocation(itemProperties.get(9));
                    mList.add(theItem);
                }
            }

            // A load that was running when state was saved only gets a new progress dialog here;
            // the grid is drawn once the receiver reports the album.
            if (mLoadingThumbs) {
                mProgressDialog = getProgressDialog(this);

            } else {
                    if (mList != null) {
                        setGridview();
                    }
            }
        } else {
            // Fresh start: shows the progress dialog and asks ThumbnailsService for thumbnails.
            callThumbnailService(false);
        }
    }

    /**
     * The stored flags hold the last grant result saved by onRequestPermissionsResult. When both
     * write and read are missing, a single combined request is made only if both flags are false.
     * When just one is missing, it is requested alone under its own code if its own flag is false.
     */
    public void checkPermissions() {
        sPrefs = new AmazingPictureSettings(mContext);

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int readCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED && readCheck != PackageManager.PERMISSION_GRANTED) {
            boolean external = sPrefs.getExternalPermission();
            boolean read = sPrefs.getReadPermission();
            if(!external && !read) {
                askPermissionStorage();
            }
        } else {
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                boolean external = sPrefs.getExternalPermission();
                if(!external) {
                    askExternalStorage();
                }
            }
            if(readCheck != PackageManager.PERMISSION_GRANTED) {
                boolean reading = sPrefs.getReadPermission();
                if(!reading) {
                    askReadStorage();
                }
            }
        }

    }
    /**
     * The Handler binds to the calling thread's looper, here the UI thread. After 5000 ms it
     * starts a silent reload, with no progress dialog and mLoadingThumbs untouched, and stops the
     * swipe spinner at once, before the service has answered.
     */
    public void refreshGrid() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //updating data
                callThumbnailService(true);
                swipeLayout.setRefreshing(false);
            }
        }, 5 * 1000); // Refresh after 5 seconds
    }

    /**
     * Picks the menu by the stored auth token: two fixed token values get the plain main menu and
     * every other token gets the menu with a logout entry. A third value also paints the action
     * bar in RGB 112, 40, 119.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        invalidateOptionsMenu();
        activityMenu = menu;
        if (sPrefs.getAuthToken().equals("demo-vendor") || sPrefs.getAuthToken().equals("AUTH_TOKEN_PLACEHOLDER_A")) {
            getMenuInflater().inflate(R.menu.main, menu);
        } else {
            getMenuInflater().inflate(R.menu.main_logout, menu);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
            ab.setDisplayHomeAsUpEnabled(true);
        }

        if (sPrefs.getAuthToken().equalsIgnoreCase("AUTH_TOKEN_PLACEHOLDER_B")) {
            if (ab != null) {
                ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(112, 40, 119));
                ab.setBackgroundDrawable(colorDrawable);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation behaves like onBackPressed: for one fixed token value it first broadcasts
     * goBack, then finishes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (sPrefs.getAuthToken().equals("AUTH_TOKEN_PLACEHOLDER_B")) {
                    mContext.sendBroadcast(goBack);
                }
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the loading flag so a rotation during a load reopens the dialog, and stores the album
     * under EXTRA_LIST as the marker that a list existed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(EXTRA_LOADING_THUMBS, mLoadingThumbs);

        savedInstanceState.putString(EXTRA_LIST, sPrefs.getAlbum());
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity");
        super.onResume();
        // Registers the receiver again on each resume; onStop unregisters it.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering throws IllegalArgumentException when the receiver is not registered; any
        // exception here is logged to Crashlytics instead of ending the stop.
        try {
            unregisterReceiver(receiver);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ThumbnailActivity", "NPE caught");
            Crashlytics.logException(ex);
        }

        // Cancels the progress dialog so it does not stay open past the visible activity.
        safeProgressCancel();
    }

    @Override
    public void onBackPressed() {
        if (sPrefs.getAuthToken().equals("AUTH_TOKEN_PLACEHOLDER_B")) {
            mContext.sendBroadcast(goBack);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Titles the action bar with the item count, so 12 items give "12 Photos"; does nothing
     * without a list or an action bar.
     */
    private void setTitle() {
        if (mList != null && getSupportActionBar() != null) {
            int size = mList.size();
            getSupportActionBar().setTitle(size + " Photos");
        }
    }

    /**
     * Binds a new adapter over the current mList each time, so the grid reflects whatever list the
     * caller has just built.
     */
    private void setGridview() {
        gridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, mList);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(gridViewClick);
        setTitle();
    }

    /**
     * Broadcasts VERIFY_CREDENTIALS, then closes this screen without waiting for any reply.
     */
    public void verifyCredentials(View view) {
        mContext.sendBroadcast(verify);
        finish();
    }

    /**
     * Tapping a thumbnail opens the full-size view at that grid position.
     */
    AdapterView.OnItemClickListener gridViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            callFullImageActivity(position);
        }
    };

    /**
     * Only the position travels in the intent: the item list extra is an empty string.
     */
    private void callFullImageActivity(int position) {
        Intent fullImageIntent = new Intent(this, FullImageActivity.class);
        fullImageIntent.putExtra("com.android.amazingpicturesandroidlibrary.Home.extra.AMAZING_ITEM_LIST", "");
        fullImageIntent.putExtra("com.android.amazingpicturesandroidlibrary.Home.extra.ID", position);
        startActivity(fullImageIntent);
    }

    /**
     * Starts cl as the root of a new task: CLEAR_TASK together with NEW_TASK removes the task's
     * existing activities, and SKIP_VALIDATION is set to true for the new activity.
     */
    void startNewMainActivity(Activity activity, Class<? extends Activity> cl) {
        Intent intent = new Intent(activity, cl);
        intent.putExtra("com.android.amazingpicturesandroidlibrary.extra.SKIP_VALIDATION", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Receives the album sent by the thumbnails service and rebuilds the grid from it
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            // Broadcasts with the FINISHED_UPLOAD action also reach this receiver, but they fail
            // this check and are only logged.
            if (intent.getAction().equals("com.android.amazingpicturesandroidlibrary.action.SEND_ALBUM")) {

                Log.d(TAG, "onReceive: Get Action = SEND_ALBUM");
                // A barcode request reports its result in the "add barcode" extra. Anything but
                // "true" (any case) shows a failure toast, closes the dialog and leaves the grid
                // as it was. "true" shows a success toast and goes on to rebuild the album.
                if (intent.hasExtra("add barcode")) {
                    String success = intent.getStringExtra("add barcode");
                    if (!success.equalsIgnoreCase("true")) {
                        Toast.makeText(ThumbnailActivity.this, R.string.message_barcode_not_added, Toast.LENGTH_LONG).show();
                        safeProgressCancel();
                        return;
                    }else {
                        Toast.makeText(ThumbnailActivity.this, R.string.message_barcode_added, Toast.LENGTH_LONG).show();

                    }
                }

                // The list extra only marks that an album is ready; its value is ignored, and the
                // items are read from the album JSON in preferences in the same ten-field layout
                // that onCreate reads.
                if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.extra.AMAZING_ITEM_LIST")) {
                    String jsonOutput;
                    // Expected item count. When the sender gives none it defaults to 0, so only an
                    // empty stored album then counts as complete.
                    int size = intent.getIntExtra("size", 0);
                    Gson gson = new Gson();

                    sPrefs = new AmazingPictureSettings(getApplicationContext());
                    jsonOutput = sPrefs.getAlbum();
                    ArrayList<String> responseList = gson.fromJson(jsonOutput, ArrayList.class);
                    mList = new ArrayList<>();
                    for (int i = 0; i < responseList.size(); i++) {
                        ArrayList<String> itemProperties = gson.fromJson(responseList.get(i), ArrayList.class);
                        AmazingPicturesItem theItem = new AmazingPicturesItem();
                        theItem.setDownloadLink(itemProperties.get(0));
                        theItem.setDownloadable(Boolean.parseBoolean(itemProperties.get(1)));
                        theItem.setShareable(Boolean.parseBoolean(itemProperties.get(2)));
                        theItem.setPhotoID(itemProperties.get(3));
                        theItem.setShareLink(itemProperties.get(4));
                        theItem.setTakenDate(itemProperties.get(5));
                        theItem.setThumbSize(itemProperties.get(6));
                        theItem.setWebSize(itemProperties.get(7));
                        theItem.setPreURL(itemProperties.get(8));
                        theItem.setCacheLocation(itemProperties.get(9));
                        mList.add(theItem);
                    }
                    // The grid is redrawn on every broadcast, even when the count differs.
                    // onThumbsLoaded, which closes the dialog and toggles the empty-album view,
                    // runs only on a match: size 8 with 8 stored items qualifies, size 8 with 5
                    // does not.
                    setGridview();
                    Log.i(TAG, "onReceive: mList.size = " + mList.size() + " size = " + size);
                    if (mList.size() == size) {
                        onThumbsLoaded();
                        Log.i(TAG, "onRecived check: mList.size() =" + mList.size());
                    }
                } else {
                    // A SEND_ALBUM broadcast without the list extra is treated as a failed load
                    // and offers a retry.
                    Log.wtf("Album", "Receiving failed...");
                    onThumbsLoadedFailed();
                }
            }
        }
    };

/**
 * Builds the encrypted album request URL and fetches the album in the background
 */
    private void getThumbnails () {
        // The cipher is built from the auth token, which is also appended in clear as the last
        // path segment. Email, password and the literal request name "GetAlbum" are each encrypted
        // and Base64-encoded. They are joined with "/" after the web-service base URL, with the
        // fixed segment "AP%20Android" (an encoded space) between password and request.
        CVEncrypt cvEncrypt = new CVEncrypt(sPrefs.getAuthToken());
        String encryptedEmail = cvEncrypt.encryptAsBase64(sPrefs.getUCVEmail().getBytes());
        String encryptedPassword = cvEncrypt.encryptAsBase64(sPrefs.getUCVPassword().getBytes());
        String encryptedRequest = cvEncrypt.encryptAsBase64("GetAlbum".getBytes());

        String requestString = getResources().getString(R.string.cv_webservice_url);
        String theURL = requestString + encryptedEmail + "/" + encryptedPassword + "/AP%20Android/" + encryptedRequest + "/" + sPrefs.getAuthToken();
        new RetreiveAlbum().execute(theURL);
    }
    /**
     * Fetches the album XML from the URL in params[0] and builds one AmazingPicturesItem per child
     * of the first Album element. It makes sure each item has a cached thumbnail, then broadcasts
     * SEND_ALBUM when done.
     */
    class RetreiveAlbum extends AsyncTask<String, Void, Void> {
        /**
         * Items built by the last run; stays null when no document was parsed or the server
         * reported failure.
         */
        ArrayList<AmazingPicturesItem> list;
        /**
         * Whether a document was parsed at all, not whether the server reported success.
         */
        Boolean success;

        @Override
        protected Void doInBackground(String... params) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;
            Document doc = null;
            // Any failure is caught here and leaves doc null, including the RuntimeException that
            // getInputStream throws for network errors.
            try {
                db = dbf.newDocumentBuilder();
                doc = db.parse(getInputStream(params[0]));
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf("Exception", e.getMessage());
            }

            if (doc != null) {
                Element docEle = doc.getDocumentElement();

                //Get success node
                NodeList nl = docEle.getElementsByTagName("Success");
                // Only the first Success element counts, and only its first child's text is
                // parsed, so just "true" in any case means success.
                Node successElement = nl.item(0);
                Node successNode = successElement.getFirstChild();
                boolean requestSucceeded = Boolean.parseBoolean(successNode.getNodeValue());

                if (requestSucceeded) {
                    //If successful, get album
                    NodeList albumnl = docEle.getElementsByTagName("Album");
                    Node subEl = albumnl.item(0);
                    // Every child node of the first Album element becomes an item, whatever its
                    // node type.
                    NodeList imagesnl = subEl.getChildNodes();
                    list = new ArrayList<>();
                    for (int i = 0; i < imagesnl.getLength(); i ++) {
                        AmazingPicturesItem item = new AmazingPicturesItem(getApplicationContext(), imagesnl.item(i));

                        // Thumbnails live in the app cache as tn followed by the photo ID, so
                        // photo ID 4711 maps to the file tn4711 in the cache directory.
                        String cachePath = getApplicationContext().getCacheDir().getPath();
                        String localPath = "tn" + item.getPhotoID();
                        File file = new File(cachePath, localPath);

                        // An existing file is reused only when its canonical path stays inside the
                        // cache directory. Otherwise cacheBitmap downloads the thumbnail, and it
                        // rejects paths outside the cache by returning an empty location.
                        if (!isInsideDirectory(new File(cachePath), file) || !file.exists()) {
                            item.setCacheLocation(cacheBitmap(item));
                        } else {
                            item.setCacheLocation(file.getAbsolutePath());
                        }
                        list.add(item);
                    }

                } else {
                    //Otherwise, handle error message
                    mErrorCode = ThumbnailsService.ErrorCodes.FAILURE;
                }
                // success stays true on a server-reported failure, since a document was parsed;
                // that failure is signalled through mErrorCode and a null list instead.
                success = true;
            } else {
                success = false;
            }
            return null;
        }

        /**
         * Runs on the UI thread. The broadcast carries the error code and an empty list extra but
         * no size extra. The receiver therefore rebuilds mList from preferences, replacing the
         * list assigned here, and treats the load as complete only when the stored album is empty.
         */
        @Override
        protected void onPostExecute(Void result) {
            mList = list;

            Intent responseIntent = new Intent("com.android.amazingpicturesandroidlibrary.action.SEND_ALBUM");
            String errorCode = mErrorCode.toString();
            responseIntent.putExtra("com.android.amazingpicturesandroidlibrary.extra.ERROR_CODE", errorCode);
            responseIntent.putExtra("com.android.amazingpicturesandroidlibrary.extra.AMAZING_ITEM_LIST", "");
            getApplicationContext().sendBroadcast(responseIntent);
        }

    }

    /**
     * Downloads one thumbnail and stores it as a PNG in the app cache, returning its absolute
     * path. Each failing step records its own error code in mErrorCode and returns an empty
     * string, which the caller stores as the cache location.
     */
    private String cacheBitmap(AmazingPicturesItem item) {
        String cachePath = getApplicationContext().getCacheDir().getPath();
        String localPath = "tn" + item.getPhotoID();
        File file = new File(cachePath, localPath);

        if (!isInsideDirectory(new File(cachePath), file)) {
            Log.e("ThumbnailService", "Invalid cache path for photo ID");
            mErrorCode = ThumbnailsService.ErrorCodes.FILE_NOT_FOUND;
            return "";
        }

        URL theURL;

        try {
            // The thumbnail URL is the item's URL prefix with its thumb size appended as text; no
            // separator is added.
            theURL = new URL(item.getPreURL() + item.getThumbSize());
        } catch (MalformedURLException e) {
            Log.e("ThumbnailService", e.getLocalizedMessage());
            mErrorCode = ThumbnailsService.ErrorCodes.MALFORMED_URL;
            return "";
        }

        URLConnection conn;

        try {
            conn = (URLConnection) FirebasePerfUrlConnection.instrument(theURL.openConnection());
        } catch (java.io.IOException e) {
            Log.e("ThumbnailService", e.getLocalizedMessage());
            mErrorCode = ThumbnailsService.ErrorCodes.IO_EXCEPTION;
            return "";
        }

        Bitmap bitmap;
        try {
            // decodeStream returns null for data it cannot decode. The compress call below then
            // throws, and its catch records BITMAP_NOT_COMPRESSED and deletes the file.
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (java.io.IOException e) {
            Log.e("ThumbnailService", e.getLocalizedMessage());
            mErrorCode = ThumbnailsService.ErrorCodes.IO_EXCEPTION;
            return "";
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("ThumbnailService", e.getLocalizedMessage());
            mErrorCode = ThumbnailsService.ErrorCodes.FILE_NOT_FOUND;
            return "";
        }

        try {
            // PNG is lossless, so the encoder ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Log.e("ThumbnailService", e.getLocalizedMessage());
            mErrorCode = ThumbnailsService.ErrorCodes.BITMAP_NOT_COMPRESSED;
            // An empty file left here would be taken for the cached thumbnail next time.
            try {
                fos.close();
            } catch (IOException ignored) {
                // the file is deleted either way
            }
            file.delete();
            return "";
        }

        //Clean up
        try {
            // A failure to flush or close is only logged, and the path is still returned.
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "cacheBitmap: ", e);
        }

        return file.getAbsolutePath();
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. The trailing separator
     * stops a sibling such as /cache2/x from passing as inside /cache. If canonicalisation fails,
     * the file counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the URL through Firebase Performance's instrumented connection so the request is
     * measured.
     */
    private InputStream getInputStream(String urlString) {
        InputStream in = null;
        try {
            URL url = new URL(urlString);
            URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            in = conn.getInputStream();
        } catch (IOException e) {
            Log.e(TAG, "getInputStream: ", e);
            // IOExceptions are rethrown unchecked, and the catch in doInBackground turns them into
            // a null document.
            throw new RuntimeException(e);
        }
        return in;
    }

    /**
     * Ends a load: closes the dialog, clears the loading flag and rebinds the grid. With zero
     * items the no-photos panel appears and the verify-credentials button is enabled; with any
     * items the panel is hidden and the button disabled.
     */
    private void onThumbsLoaded() {
        Log.d(TAG, "onThumbsLoaded() called with: mList.size = " + mList.size());
        safeProgressCancel();
        mLoadingThumbs = false;
        gridAdapter = new GridViewAdapter(ThumbnailActivity.this, R.layout.grid_item_layout, mList);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(gridViewClick);
        setTitle();
        if (mList.size() == 0) {
            noPhotosLayout.setVisibility(View.VISIBLE);
            verifyCredentialsButton.setEnabled(true);
        } else {
            setTitle();
            noPhotosLayout.setVisibility(View.GONE);
            verifyCredentialsButton.setEnabled(false);
        }
    }

    /**
     * Ends a load with the retry dialog; keeping it in mAlertDialog lets its button handlers
     * dismiss it.
     */
    private void onThumbsLoadedFailed() {
        safeProgressCancel();
        mLoadingThumbs = false;
        mAlertDialog = getAlertDialog();
    }

    /**
     * Pull-to-refresh passes swipeAction true, and its own spinner stands in for the progress
     * dialog, so neither the dialog nor mLoadingThumbs is set.
     */
    private void callThumbnailService(boolean swipeAction) {
        if (!swipeAction) {
            mLoadingThumbs = true;
            mProgressDialog = getProgressDialog(this);
        }
        Intent getThumbnails = new Intent(this, ThumbnailsService.class);
        getThumbnails.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND",
                "com.android.amazingpicturesandroidlibrary.Service.extra.GET_THUBNAILS");

        startService(getThumbnails);
    }

    /**
     * Always shows the blocking dialog; the receiver closes it on a failure result or once the
     * resulting album is complete.
     */
    private void callAddBarCode(String barcode) {
        mLoadingThumbs = true;
        mProgressDialog = getProgressDialog(this);
        Intent getThumbnails = new Intent(this, ThumbnailsService.class);
        getThumbnails.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMMAND",
                "com.android.amazingpicturesandroidlibrary.Service.extra.ADD_BARCODE");
        getThumbnails.putExtra("com.android.amazingpicturesandroidlibrary.extra.BARCODE", barcode);

        startService(getThumbnails);
    }

    /**
     * Opens the action panel and disables the back button until menuCancelOnClick restores it.
     */
    public void actionButtonOnClick(View view) {
        findViewById(R.id.btnThumbBack).setEnabled(false);
        mThumbsAction.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for the camera only when it is not granted and the last stored result was not a grant.
     * Otherwise it hides the action panel and starts the ZXing scanner, the same steps as scan().
     */
    public void menuScanOnClick(MenuItem item) {
        sPrefs = new AmazingPictureSettings(mContext);

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED && !sPrefs.getCameraPermission()) {
            askPermissionCamera();
        } else {
            if (mThumbsAction.getVisibility() == View.VISIBLE) {
                mThumbsAction.setVisibility(View.GONE);
            }
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
        }
    }

    public void askPermissionCamera() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                MY_PERMISSIONS_REQUEST_CAMERA);
    }

    /**
     * Asks for write and then read; onRequestPermissionsResult reads the results in that order.
     */
    public void askPermissionStorage() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_STORAGE);
    }

    public void askExternalStorage(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_EXTERNAL);
    }

    public void askReadStorage() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_READ);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each result is stored in preferences, so checkPermissions and menuScanOnClick stop
        // asking once a permission has been granted.
        sPrefs = new AmazingPictureSettings(mContext);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                boolean cameraPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // A grant starts the scan immediately; a denial shows an explanation dialog with
                // only an OK button.
                sPrefs.setCameraPermission(cameraPermissionGranted);
                if (cameraPermissionGranted) {
                    scan();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.permission_title);
                    dialog.setMessage(R.string.permission_message);
                    dialog.setPositiveButton(R.string.button_ok, null);
                    dialog.show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // Result index 0 is write and index 1 is read, matching askPermissionStorage;
                // entries missing from a short array count as denied.
                boolean external = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean reading = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;

                sPrefs.setExternalPermission(external);
                sPrefs.setReadPermission(reading);
                break;
            }

            case MY_PERMISSIONS_REQUEST_EXTERNAL:
            {
                boolean external = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                sPrefs.setExternalPermission(external);
                break;
            }
            case MY_PERMISSIONS_REQUEST_READ: {
                boolean reading = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                sPrefs.setReadPermission(reading);

                break;
            }
        }
    }

    /**
     * Hides the action panel before starting the ZXing scan, so the panel is closed when the
     * result comes back.
     */
    public void scan() {
        if (mThumbsAction.getVisibility() == View.VISIBLE) {
            mThumbsAction.setVisibility(View.GONE);
        }
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Any request code with RESULT_OK is treated as a scan. The integrator's parsed result is not
     * kept; the text is read from the SCAN_RESULT extra instead. Text containing "CVBORDER" in any
     * letter case, such as "cvBorder-12", opens BordersActivity; anything else goes to the service
     * as a barcode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            String scanContent = intent.getStringExtra("SCAN_RESULT");
            if (scanContent.toUpperCase().contains("CVBORDER")) {
                callBordersActivity(scanContent);
            } else {
                callAddBarCode(scanContent);
            }
        }
    }

    /**
     * Can be called at any time: it does nothing when no dialog was made or it is already closed.
     * This matters because the user cannot cancel the dialog.
     */
    private void safeProgressCancel() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }
    }

    private void callBordersActivity(String scanContent) {
        Log.wtf("Contents", scanContent);
        Intent intent = new Intent(this, BordersActivity.class);
        intent.putExtra("com.android.amazingpicturesandroidlibrary.Home.extra.BORDER_SCAN", scanContent);
        startActivity(intent);
    }

    public void menuCancelOnClick(View view) {
        // The back button is looked up on first use and kept for later calls.
        if (mThumbBack == null) {
            mThumbBack = findViewById(R.id.btnThumbBack);
        }
        mThumbBack.setEnabled(true);
        mThumbsAction.setVisibility(View.GONE);
    }

    public void menuHelpOnClick(MenuItem item) {
        sPrefs = new AmazingPictureSettings(mContext);
        // The help page address carries the auth token as a query parameter; HelpActivity receives
        // it in the HELP_URL extra.
        String url = "https://www.sample-host.example/Redirect.aspx?a=" + sPrefs.getAuthToken() + "&t=thumbhelp&o=Android";

        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("com.android.amazingpicturesandroidlibrary.Home.extra.HELP_URL", url);
        startActivity(intent);
    }

    public void menuLogOutOnClick(MenuItem item) {
        // Broadcasts LOG_OUT and closes this screen without waiting for any reply.
        mContext.sendBroadcast(logout);
        finish();
    }

    /**
     * Builds and shows a spinner that the user cannot dismiss. Only safeProgressCancel closes it,
     * so every path that opens one must reach it.
     */
    private ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        String message = context.getString(R.string.action_connecting_to_server);

        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    private AlertDialog getAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The second setMessage replaces the empty first one.
        alertDialog.setMessage("");
        alertDialog.setMessage(R.string.message_unable_to_comunicate_with_server);
        alertDialog.setCancelable(false);

        // The result of this create() is discarded. show() below builds and shows a new dialog,
        // and that instance is stored in mAlertDialog, which both button handlers dismiss.
        alertDialog.create();

        alertDialog.setPositiveButton(R.string.message_try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry repeats the full load with its progress dialog.
                callThumbnailService(false);
                mAlertDialog.dismiss();
            }
        });

        alertDialog.setNegativeButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAlertDialog.dismiss();
            }
        });

        return alertDialog.show();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity");
        super.onStart();
    }

    private void registerReceiver() {
        // The same receiver is registered for both actions; onReceive acts only on SEND_ALBUM.
        registerReceiver(receiver, new IntentFilter("com.android.amazingpicturesandroidlibrary.action.SEND_ALBUM"));
        registerReceiver(receiver, new IntentFilter("com.android.amazingpicturesandroidlibrary.Service.action.FINISHED_UPLOAD"));
    }
}
