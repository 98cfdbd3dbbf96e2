/*
 * Turns one private SharedPreferences file into in-memory fields and back again. The constructor
 * loads a fixed set of values: account details, an auth token, three permission flags, a
 * thumbnails-loaded flag and an album string. Callers read and change the fields through getters
 * and setters. saveSettings then writes every field back. Setter changes stay in memory until
 * saveSettings runs. Values written to the file by others after construction are not seen by an
 * existing instance. The constructor and saveSettings pair each field with the same key constant.
 */
package com.android.amazingpicturesandroidlibrary.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class AmazingPictureSettings {
    /**
     * Shared by the constructor and saveSettings; renaming it leaves earlier saved values
     * unreachable, so every field loads as its default.
     */
    protected static final String PREFS_NAME = "cvAPAndroidPrefrences";

    /**
     * One storage key per field; changing a key makes the previously saved value for it load as
     * its default.
     */
    protected static final String PREF_CV_EMAIL = "cvemail";
    protected static final String PREF_CV_PASSWORD = "cvpassword";
    protected static final String PREF_UCV_EMAIL = "ucvemail";
    protected static final String PREF_UCV_PASSWORD = "ucvpassword";
    protected static final String PREF_AUTH_TOKEN = "authtoken";
    protected static final String PREF_CAMERA_PERMISSION = "cameraPermission";
    protected static final String PREF_EXTERNAL_PERMISSION = "externalPermission";
    protected static final String PREF_READ_PERMISSION = "readPermission";
    protected static final String PREF_THUMBNAILS_LOADED = "pref_thubnails_loaded";
    protected static final String PREF_ALBUM = "album";

    private static String TAG = "Settings";

    private String mCVEmail = "";
    private String mCVPassword = "";
    private String mUCVEmail = "";
    private String mUCVPassword = "";
    /**
     * Boxed flags with no initializer, so they stay null until the constructor's reads complete.
     */
    private Boolean cameraPermission;
    private Boolean externalPermission;
    private Boolean readPermission;

    private Boolean mThumbsLoaded = false;

    private String authToken = "";
    private String albumJson = "";

    private Context myContext;

    /**
     * Each read falls back to an empty string or false, so a fresh install yields empty account
     * fields and false flags.
     */
    public AmazingPictureSettings(Context context) {

        //Set the reference
        myContext = context;
        try {
            //Get app preferences
            SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, 0);

            //Load account info
            mCVEmail = settings.getString(PREF_CV_EMAIL, "");
            mCVPassword = settings.getString(PREF_CV_PASSWORD, "");
            mUCVEmail = settings.getString(PREF_UCV_EMAIL, "");
            mUCVPassword = settings.getString(PREF_UCV_PASSWORD, "");
            mThumbsLoaded = settings.getBoolean(PREF_THUMBNAILS_LOADED, false);

            authToken = settings.getString(PREF_AUTH_TOKEN, "");

            cameraPermission = settings.getBoolean(PREF_CAMERA_PERMISSION, false);
            externalPermission = settings.getBoolean(PREF_EXTERNAL_PERMISSION, false);
            readPermission = settings.getBoolean(PREF_READ_PERMISSION, false);
            albumJson = settings.getString(PREF_ALBUM, "");
        }catch (Exception ex) {
            //Crashlytics
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + ex.getMessage());
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Writes all ten fields through one editor, so a single commit stores them together as one
     * snapshot.
     */
    public void saveSettings(){
        //Get app preferences
        SharedPreferences settings = myContext.getSharedPreferences(PREFS_NAME, 0);

        //Edit the settings to disk and save the account information to them
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_CV_EMAIL, mCVEmail);
        editor.putString(PREF_CV_PASSWORD, mCVPassword);
        editor.putString(PREF_UCV_EMAIL, mUCVEmail);
        editor.putString(PREF_UCV_PASSWORD, mUCVPassword);
        editor.putBoolean(PREF_THUMBNAILS_LOADED, mThumbsLoaded);
        editor.putString(PREF_AUTH_TOKEN, authToken);
        // putBoolean takes a primitive, so these Boolean fields are unboxed here and must be
        // non-null when saveSettings runs.
        editor.putBoolean(PREF_CAMERA_PERMISSION, cameraPermission);
        editor.putBoolean(PREF_EXTERNAL_PERMISSION, externalPermission);
        editor.putBoolean(PREF_READ_PERMISSION, readPermission);
        editor.putString(PREF_ALBUM, albumJson);

        //Commit the settings
        editor.commit();
    }
    /**
     * Returned exactly as stored; this class does no parsing of the album string.
     */
    public String getAlbum() {
        return albumJson;
    }

    public void setAlbum(String albumString) {
        this.albumJson = albumString;
    }

    public Boolean getCameraPermission() {
        return cameraPermission;
    }

    public void setCameraPermission(Boolean cameraPermission) {
        this.cameraPermission = cameraPermission;
    }

    public Boolean getExternalPermission() {
        return externalPermission;
    }

    public void setExternalPermission(Boolean externalPermission) {
        this.externalPermission = externalPermission;
    }

    public Boolean getReadPermission() {
        return readPermission;
    }

    public void setReadPermission(Boolean readPermission) {
        this.readPermission = readPermission;
    }
    public String getCVEmail() {
        return mCVEmail;
    }

    public void setCVEmail(String mCVEmail) {
        this.mCVEmail = mCVEmail;
    }

    public String getCVPassword() {
        return mCVPassword;
    }

    public void setCVPassword(String mCVPassword) {
        this.mCVPassword = mCVPassword;
    }

    public String getUCVEmail() {
        return mUCVEmail;
    }

    public void setUCVEmail(String mUCVEmail) {
        this.mUCVEmail = mUCVEmail;
    }

    public String getUCVPassword() {
        return mUCVPassword;
    }

    public void setUCVPassword(String mUCVPassword) {
        this.mUCVPassword = mUCVPassword;
    }

    public Boolean getThumbnailsLoaded() {
        return mThumbsLoaded;
    }
    /**
     * Pairs with getThumbnailsLoaded; like every setter here, it only changes memory until
     * saveSettings is called.
     */
    public void setThubnailsLoaded(Boolean thumbsLoaded) {
        this.mThumbsLoaded = thumbsLoaded;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
