/*
 * Wraps an Apache Commons Net FTPClient to open a session and store files on a server. A connect
 * method creates a new client in mFTPClient, logs in, and sets binary transfer and passive mode.
 * The upload methods then send through that same client, so a connect must succeed before any
 * upload. Caught exceptions become a false result, and each method times its work with a Firebase
 * Performance trace.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPUploadUtil extends Activity {

    private static final String TAG = "FTPUploadUtil";
    /**
     * This client is replaced on each connect call and is null until then, so an upload before
     * connecting fails inside its try and returns false.
     */
    public FTPClient mFTPClient = null;


    @AddTrace(name = "ftpConnectTraceFTPUploadUtil")
    public boolean ftpConnect( String host, String username, String password, int port) {
        Trace myTrace = FirebasePerformance.startTrace("ftpConnectTraceFTPUploadUtil");
        Log.d( TAG, "ftpConnect() called with: " + "host = [" + host + "], username = [" + username + "], password = [***], port = [" + port + "]" );
        boolean status = false;
        try {
            mFTPClient = new FTPClient();
            // connecting to the host
            mFTPClient.connect(host, port);
            // now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // login using username & password
                status = mFTPClient.login(username, password);
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFTPClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                // Passive mode makes the client open each data connection to a port the server
                // names, rather than the server connecting back to the device.
                mFTPClient.enterLocalPassiveMode();
                Log.d( TAG, "ftpConnect: mFTPClient = " + mFTPClient.getSystemName() );
            }
        } catch(Exception e) {
            status = false;
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + e.getMessage());
            Crashlytics.logException(e);
            Log.d(TAG, "Error: could not connect to host " + host);
        }
        myTrace.stop();
        return status;
    }

    @AddTrace(name = "ftpconnectTraceFTPUploadUtil")
    public boolean ftpConnect( String host, String username, String password) {
        Trace myTrace = FirebasePerformance.startTrace("ftpconnectTraceFTPUploadUtil");
        Log.d( TAG, "ftpConnect() called with: " + "host = [" + host + "], username = [" + username + "], password = [***]" );
        boolean status = false;
        try {
            mFTPClient = new FTPClient();
            // connecting to the host
            mFTPClient.connect(InetAddress.getByName(host));

            // now check the reply code, if positive mean connection success
            if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                // login using username & password
                status = mFTPClient.login(username, password);
                // Binary type keeps image bytes unchanged, as in the four-argument connect.
                mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                mFTPClient.enterLocalPassiveMode();
            }
        } catch(Exception e) {
            Log.d(TAG, "Error: could not connect to host " + host);
        }
        myTrace.stop();
        return status;
    }

    @AddTrace(name = "ftpUploadTraceFTPUploadUtil")
    public boolean ftpUpload(String srcFilePath,String desFileName,String desDirectory, Context context){
        Trace myTrace = FirebasePerformance.startTrace("ftpUploadTraceFTPUploadUtil");
        Log.d( TAG, "ftpUpload() called with: " + "srcFilePath = [" + srcFilePath + "], desFileName = [" + desFileName + "], desDirectory = [" + desDirectory + "], context = [" + context + "]" );
        boolean status = false;
        try {
            FileInputStream inputStream = context.openFileInput( srcFilePath );
            // Directory and name are joined with a slash, e.g. "pics" and "a.jpg" become
            // "pics/a.jpg".
            status = mFTPClient.storeFile(desDirectory + "/" + desFileName, inputStream);
            inputStream.close();
            Log.d(TAG, "ftpUpload: Stream Closed" + inputStream.toString() );
        } catch (Exception e) {
            Log.e(TAG, "upload failed: ", e );
            Log.i(TAG, "upload good" );
        }
        myTrace.stop();
        return status;
    }

    @AddTrace(name = "ftpUploadTraceFTPUploadUtil")
    public boolean ftpUpload(String srcFilePath, String desFileName, Context _context) {
        Trace myTrace = FirebasePerformance.startTrace("ftpUploadTraceFTPUploadUtil");
        Log.d( TAG, "ftpUpload() called with: " + "srcFilePath = [" + srcFilePath + "], desFileName = [" + desFileName + "], context = [" + _context + "]" );
        boolean status = false;
        try {
            File input = new File(srcFilePath);
            FileInputStream inputStream = new FileInputStream(input);
            status = mFTPClient.storeFile(desFileName, inputStream);
            inputStream.close();
            Log.d(TAG, "ftpUpload: Stream Closed" + inputStream.toString() );
        } catch (Exception e) {
            Log.d(TAG, "upload failed: " + e );
        }
        myTrace.stop();
        return status;
    }
}
