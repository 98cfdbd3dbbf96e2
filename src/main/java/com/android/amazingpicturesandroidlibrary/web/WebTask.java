/*
 * Runs one web-service command off the main thread and broadcasts its outcome. doInBackground
 * stores the command and calls createRequest, which builds a URL from stored credentials passed
 * through encryptAsBase64, fetches the reply via getInputStream and hands the parsed XML to
 * parseResponse. parseResponse turns the reply's Success and EmailExists values into the mResult
 * and mErrorCode fields, and after a verified account copies the pending credentials into the
 * stored ones. onPostExecute then calls sendResult on the main thread, which sends command, result
 * and error code as strings in a package-limited broadcast. Each step runs inside its own Firebase
 * Performance trace.
 */
package com.android.amazingpicturesandroidlibrary.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebTask extends AsyncTask<WebTask.Commands, Void, Void> {
    private static final String TAG = "LoginTask";
    /**
     * This task's own command. It is set in doInBackground and read again in parseResponse and
     * sendResult.
     */
    private Commands mCommand = Commands.NONE;

    /**
     * Action of the broadcast sent for every command, not only VerifyAccount; receivers filter on
     * it and then read the three EXTRA_ keys below.
     */
    public static String ACTION_LOGIN_USER = "com.android.amazingpicturesandroidlibrary.action.LOGIN_USER";

    public static String EXTRA_COMMAND = "com.android.amazingpicturesandroidlibrary.extra.COMMAND";
    public static String EXTRA_ERROR_CODE = "com.android.amazingpicturesandroidlibrary.extra.ERROR_CODE";
    public static String EXTRA_RESULT = "com.android.amazingpicturesandroidlibrary.extra.RESULT";

    /**
     * Held until the task finishes, since it supplies resources, preferences, the package name and
     * the broadcast itself.
     */
    @SuppressLint("StaticFieldLeak")
    private Context mContext = null;
    private AmazingPictureSettings mPrefs = null;
    /**
     * One intent per task; an AsyncTask can execute only once, so this intent is filled and sent
     * once.
     */
    private Intent mLoginIntent = new Intent(ACTION_LOGIN_USER);
    /**
     * Both start as NONE, are written in the background by parseResponse or by the failure path of
     * createRequest, and are read on the main thread by sendResult.
     */
    private Results mResult = Results.NONE;
    private ErrorCodes mErrorCode = ErrorCodes.NONE;

    /**
     * The constant names themselves are sent: passed through encryptAsBase64 into the request URL
     * and as the EXTRA_COMMAND string, so renaming a constant changes both.
     */
    public enum Commands {
        NONE,
        VerifyAccount,
        RegisterAccount,
        SendEmailPassword,
        GetAlbum,
        AddBarcode
    }

    public enum Results {
        NONE,
        SUCCESSFUL,
        NOT_SUCCESSFUL,
        REGISTRATION_FAILURE
    }

    /**
     * Sent by name in EXTRA_ERROR_CODE; NONE is also used for failures with no specific cause,
     * such as network or parse errors.
     */
    public enum ErrorCodes {
        NONE,
        EMAIL_DOES_NOT_EXIST,
        INVALID_CREDENTIALS,
        EMAIL_EXISTS_ALREADY,
        INCORRECT_PASSWORD,
        INCORRECT_EMAIL
    }

    public WebTask(Context aContext)
    {
        mContext = aContext;
        mPrefs = new AmazingPictureSettings(mContext);
    }

    @AddTrace(name = "doInBackgroundTraceLoginTask")
    protected Void doInBackground(Commands... params) {
        Trace doInBackgroundTraceLoginTask = FirebasePerformance.startTrace("doInBackgroundTraceLoginTask");
        {
            // Only the first command is used, so execute must be given at least one; an empty call
            // throws here before any request is made.
            mCommand = params[0];
            createRequest();
        }
        doInBackgroundTraceLoginTask.stop();
        return null;
    }

    @AddTrace(name = "onPostExecuteTraceLoginTask")
    protected void onPostExecute(Void v) {
        Trace onPostExecuteTraceLoginTask = FirebasePerformance.startTrace("onPostExecuteTraceLoginTask");
        {
            super.onPostExecute(v);
            sendResult();
        }
        onPostExecuteTraceLoginTask.stop();
    }

    @AddTrace(name = "createRequestTraceLoginTask")
    private void createRequest() {
        Trace createRequestTraceLoginTask = FirebasePerformance.startTrace("createRequestTraceLoginTask");
        {
            String url = "";

            try {
                CVEncrypt cv = new CVEncrypt(mPrefs.getAuthToken());


                // VerifyAccount sends the CV credentials, which are still being checked; every
                // other command sends the UCV credentials, which parseResponse fills only after a
                // successful verification.
                if (mCommand == Commands.VerifyAccount) {
                    String encodedEmail = cv.encryptAsBase64(mPrefs.getCVEmail().getBytes());
                    String encodedPassword = cv.encryptAsBase64(mPrefs.getCVPassword().getBytes());
                    String encodedCommand = cv.encryptAsBase64(mCommand.toString().getBytes());

                    // Resulting shape is the base string followed by E/P/AP%20Android/C/token,
                    // where E, P and C are the encoded email, password and command name and the
                    // token is appended as stored.
                    url = mContext.getResources().getString(R.string.cv_webservice_url) + encodedEmail + "/"
                            + encodedPassword + "/" + "AP%20Android"  + "/"
                            + encodedCommand + "/" + mPrefs.getAuthToken();
                } else {
                    String encodedEmail = cv.encryptAsBase64(mPrefs.getUCVEmail().getBytes());
                    String encodedPassword = cv.encryptAsBase64(mPrefs.getUCVPassword().getBytes());
                    String encodedCommand = cv.encryptAsBase64(mCommand.toString().getBytes());

                    url = mContext.getResources().getString(R.string.cv_webservice_url) + encodedEmail + "/"
                            + encodedPassword + "/" + "AP%20Android" + "/"
                            + encodedCommand + "/" + mPrefs.getAuthToken();

                }
            } catch (Exception e) {
                // If building fails, url stays empty and new URL("") in getInputStream throws, so
                // the next try ends as NOT_SUCCESSFUL with error NONE.
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                Log.e(TAG, e.getLocalizedMessage());
            }

            //call the web service and parse its XML reply
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // keep the remote reply from pulling in external entities
                documentBuilderFactory.setExpandEntityReferences(false);
                try {
                    // With this feature on, a reply that declares a DOCTYPE fails to parse and is
                    // reported as NOT_SUCCESSFUL by the catch below.
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // feature not supported by this parser
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // try-with-resources closes the reply stream after parsing, whether parseResponse
                // returns or throws.
                try (InputStream reply = getInputStream(url)) {
                    Document dom = documentBuilder.parse(reply);
                    parseResponse(dom);
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);
                Log.e(TAG, e.getLocalizedMessage());

                // Any failure from connecting, parsing or parseResponse, including a missing XML
                // element, ends here; error code NONE tells receivers no specific cause is known.
                mResult = WebTask.Results.NOT_SUCCESSFUL;
                mErrorCode = WebTask.ErrorCodes.NONE;
            }
        }
        createRequestTraceLoginTask.stop();
    }

    /**
     * Opens the connection wrapped by FirebasePerfUrlConnection so its network timing is recorded,
     * and returns the open stream for the caller to close; it never returns null because any
     * IOException is rethrown.
     */
    @AddTrace(name = "getInputStreamTraceLoginTask")
    private InputStream getInputStream(String urlStr) {
        Trace getInputStreamTraceLoginTask = FirebasePerformance.startTrace("getInputStreamTraceLoginTask");
        {
            InputStream inputStream = null;
            try {

                    URL url = new URL(urlStr);
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // For HTTP URLs an error status code also surfaces here as an IOException.
                    inputStream = urlConnection.getInputStream();
            } catch (IOException e) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
                Crashlytics.logException(e);

                // Wrapped unchecked so it reaches createRequest's catch; the trace is stopped
                // first because the throw skips the normal stop below.
                RuntimeException runtimeException = new RuntimeException(e);
                getInputStreamTraceLoginTask.stop();
                throw runtimeException;
            }
            getInputStreamTraceLoginTask.stop();
            return inputStream;
        }
    }

    /**
     * Reads only the first Success and EmailExists elements anywhere under the root, using their
     * first child's text; if one is missing or empty, item(0) or getFirstChild() yields null and
     * the NullPointerException is handled by createRequest as NOT_SUCCESSFUL.
     */
    @AddTrace(name = "parseResponseTraceLoginTask")
    private void parseResponse(Document dom) {
        Trace parseResponseTraceLoginTask = FirebasePerformance.startTrace("parseResponseTraceLoginTask");
        {
            if (mCommand == Commands.VerifyAccount) {
                Element docEle = dom.getDocumentElement();

                NodeList nl = docEle.getElementsByTagName("Success");
                String isSuccessString = nl.item(0).getFirstChild().getNodeValue();
                // Boolean.parseBoolean is true only for "true" in any letter case: "True" gives
                // true, while "1" or "yes" give false.
                boolean isSuccess = Boolean.parseBoolean(isSuccessString);

                if (isSuccess) {
                    // Promotes the just-verified CV credentials to the UCV ones that later
                    // commands send, and persists them before success is reported.
                    mPrefs.setUCVEmail(mPrefs.getCVEmail());
                    mPrefs.setUCVPassword(mPrefs.getCVPassword());
                    mPrefs.saveSettings();

                    mResult = Results.SUCCESSFUL;
                    mErrorCode = ErrorCodes.NONE;
                } else {
                    mResult = Results.NOT_SUCCESSFUL;

                    // Read only on failure: EmailExists true means the email is known, so the
                    // password is blamed; false means the email itself is wrong.
                    NodeList unl = docEle.getElementsByTagName("EmailExists");
                    String isEmailExistsString = unl.item(0).getFirstChild().getNodeValue();
                    boolean isEmailExists = Boolean.parseBoolean(isEmailExistsString);
                    if (isEmailExists) {
                        mErrorCode = ErrorCodes.INCORRECT_PASSWORD;
                    } else {
                        mErrorCode = ErrorCodes.INCORRECT_EMAIL;
                    }
                }

            } else if (mCommand == Commands.SendEmailPassword) {
                // SendEmailPassword replies need only Success; no specific error code is derived.
                Element docEle = dom.getDocumentElement();

                NodeList nl = docEle.getElementsByTagName("Success");
                String isSuccessString = nl.item(0).getFirstChild().getNodeValue();
                boolean isSuccess = Boolean.parseBoolean(isSuccessString);
                if (isSuccess) {
                    mResult = Results.SUCCESSFUL;
                    mErrorCode = ErrorCodes.NONE;
                } else {
                    mResult = Results.NOT_SUCCESSFUL;
                    mErrorCode = ErrorCodes.NONE;
                }

            } else {

                // Covers RegisterAccount, GetAlbum, AddBarcode and NONE, and needs both Success
                // and EmailExists in the reply.
                Element docEle = dom.getDocumentElement();

                //Success
                NodeList nl = docEle.getElementsByTagName("Success");
                String isSuccessString = nl.item(0).getFirstChild().getNodeValue();
                boolean isSuccess = Boolean.parseBoolean(isSuccessString);
                //End Success
                //Email Exists
                NodeList unl = docEle.getElementsByTagName("EmailExists");
                String isEmailExistsString = unl.item(0).getFirstChild().getNodeValue();
                boolean isEmailExists = Boolean.parseBoolean(isEmailExistsString);
                //End Email Exists

                if (isSuccess && isEmailExists) {
                    mResult = Results.SUCCESSFUL;
                    mErrorCode = ErrorCodes.EMAIL_EXISTS_ALREADY;
                } else if (isSuccess) {
                    mResult = Results.SUCCESSFUL;
                    mErrorCode = ErrorCodes.NONE;
                } else {
                    // Reads EmailExists again and logs its raw text through Log.wtf before
                    // choosing the error code.
                    unl = docEle.getElementsByTagName("EmailExists");
                    isEmailExistsString = unl.item(0).getFirstChild().getNodeValue();

                    Log.wtf("Email Exists: ", isEmailExistsString);

                    isEmailExists = Boolean.parseBoolean(isEmailExistsString);
                    if (isEmailExists) {
                        mResult = Results.NOT_SUCCESSFUL;
                        mErrorCode = ErrorCodes.EMAIL_EXISTS_ALREADY;
                    } else {
                        mResult = Results.NOT_SUCCESSFUL;
                        //TODO Update this with real error
                        mErrorCode = ErrorCodes.NONE;
                    }

                }
            }
        }
        parseResponseTraceLoginTask.stop();
    }

    /**
     * Runs on the main thread after doInBackground returns, so the fields written in the
     * background are visible here; it is not called if the task was cancelled.
     */
    @AddTrace(name = "sendResultTraceLoginTask")
    private void sendResult() {
        Trace sendResultTraceLoginTask = FirebasePerformance.startTrace("sendResultTraceLoginTask");
        {
            // Values go out as their enum names, for example VerifyAccount and SUCCESSFUL, so
            // receivers compare strings or map them back with valueOf.
            mLoginIntent.putExtra(EXTRA_COMMAND, mCommand.toString());

            mLoginIntent.putExtra(EXTRA_RESULT, mResult.toString());
            mLoginIntent.putExtra(EXTRA_ERROR_CODE, mErrorCode.toString());
            // setPackage limits delivery to receivers in this app's own package.
            mLoginIntent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(mLoginIntent);
        }
        sendResultTraceLoginTask.stop();
    }
}
