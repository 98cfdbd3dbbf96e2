/*
 * Combines a camera photo with a border overlay into one JPEG, handling one request at a time on
 * the IntentService worker thread. onHandleIntent copies the paths, orientation, camera margins
 * and control size from the intent extras into fields. processImages then decodes the border and
 * the photo with subsampling, and combineImages crops, trims and layers them and writes the
 * result. sendResult broadcasts the paths and the success flag. The fields carry all state between
 * these steps and keep their values from one intent to the next, because each is overwritten only
 * when its extra is present.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.util.Log;

import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.models.Orientation;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CombineImageService extends IntentService {
    private static final String TAG = "CombineImageService";
    
    private String mBorderUrl = "";
    private String mCameraUrl = "";
    private Orientation mOrientation = null;
    private String mCombinedUrl = "";
    /**
     * Which axis subsampling follows: -1 not yet chosen, 1 height, 2 width. The first decode that
     * needs subsampling sets it, and every later decode on this instance reuses that axis, so the
     * photo is scaled along the same axis as the border.
     */
    private Integer mUseHeightRatio = -1;
    /**
     * Set by processImages and sent as COMBINED_RESULT; true only when combineImages returned a
     * bitmap.
     */
    private Boolean mSuccess = false;
    /**
     * mCameraX and mCameraY are the camera view's margins inside the control, in control units.
     * combineImages rescales them to photo pixels and writes the pixel values back into these
     * fields.
     */
    private int mCameraX = -1, mCameraY = -1, mCameraH = -1, mCameraW = -1;
    /**
     * Size of the control the photo was framed in; its aspect ratio decides how the photo is
     * cropped.
     */
    private int mControlW = -1, mControlH = -1;

    public CombineImageService() {
        super("CombineImageService");
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @AddTrace(name = "onBindTraceCombineImageService")
    @Override
    public IBinder onBind(Intent intent) {
        Trace trace = FirebasePerformance
                .startTrace("onBindTraceCombineImageService");
        trace.stop();
        return null;
    }

    /**
     * Intents are handled one at a time in arrival order. Each one reads extras, decodes and
     * combines, then broadcasts the outcome whether it succeeded or not.
     */
    @AddTrace(name = "onHandleIntentTraceCombineImageService")
    protected void onHandleIntent(Intent intent) {
        Trace trace = FirebasePerformance
                .startTrace("onHandleIntentTraceCombineImageService");

        // The overlay object is only logged; the paths used below come from the separate URL
        // extras.
        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_OBJECT")) {
            MobileOverlay mo = intent.getParcelableExtra("com.android.amazingpicturesandroidlibrary.Service.extra.OVERLAY_OBJECT");
            Log.v(TAG, mo.getHurl());
            Log.v(TAG, mo.getVurl());
            Log.v(TAG, mo.getHCacheLocation());
            Log.v(TAG, mo.getVCacheLocation());
        }

        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.BORDER_URL")) {
            mBorderUrl = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.BORDER_URL");
            Log.d(TAG, mBorderUrl);
        }

        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.CAMERA_URL")) {
            mCameraUrl = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.CAMERA_URL");
            Log.d(TAG, mCameraUrl);
        }
        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMBINED_URL")) {
            mCombinedUrl = intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMBINED_URL");
            Log.d(TAG, mCombinedUrl);
        }
        if (intent.hasExtra("com.android.amazingpicturesandroidlibrary.Service.extra.ORIENTATION")) {
            // The extra must be the exact name of an Orientation constant. A missing extra keeps
            // the previous value, which may still be null, and null is decoded with the landscape
            // limits.
            mOrientation = Orientation.valueOf(intent.getStringExtra("com.android.amazingpicturesandroidlibrary.Service.extra.ORIENTATION"));
            Log.d(TAG, mOrientation.toString());
        }

        // Only extras that are present overwrite the fields; absent ones keep the values from the
        // previous intent or the initial -1.
        if (intent.hasExtra("CAMERA_H")) {
            mCameraH = intent.getIntExtra("CAMERA_H", -1);
        }
        if (intent.hasExtra("CAMERA_W")) {
            mCameraW = intent.getIntExtra("CAMERA_W", -1);
        }
        if (intent.hasExtra("CAMERA_X")) {
            mCameraX = intent.getIntExtra("CAMERA_X", -1);
        }
        if (intent.hasExtra("CAMERA_Y")) {
            mCameraY = intent.getIntExtra("CAMERA_Y", -1);
        }

        if (intent.hasExtra("CONTROL_H")) {
            mControlH = intent.getIntExtra("CONTROL_H", -1);
        }
        if (intent.hasExtra("CONTROL_W")) {
            mControlW = intent.getIntExtra("CONTROL_W", -1);
        }
        
        System.gc();
        
        // processImages must finish before sendResult, which reads mSuccess and the path fields.
        processImages();

        sendResult();

        trace.stop();
    }

    /**
     * Decodes the border before the photo, so the border's size picks the subsampling axis in
     * mUseHeightRatio; an empty path leaves that bitmap null. Any exception, including one from
     * combineImages, is caught here and leaves mSuccess false.
     */
    @AddTrace(name = "processImagesTraceCombineImageService")
    private void processImages() {
        Trace trace = FirebasePerformance
                .startTrace("processImagesTraceCombineImageService");
        Bitmap borderBitmap = null;
        Bitmap cameraPhoto = null;
        Bitmap combinedImage = null;
        // Reset first, so a failure in this run is not reported with the previous run's result.
        mSuccess = false;

        try {
            if (!mBorderUrl.equals("")) {
                final File borderF = new File(mBorderUrl);

                // Any orientation other than VERTICAL, including null, uses the landscape limits.
                if (mOrientation == Orientation.VERTICAL) {
                    borderBitmap = decodeVerticalScaledBitmap(borderF);
                }
                else {
                    borderBitmap = decodeHorizontalScaledBitmap(borderF);
                }

                System.gc();
            }

            if (!mCameraUrl.equals("")) {
                final File photoF = new File(mCameraUrl);

                if (mOrientation == Orientation.VERTICAL) {
                    cameraPhoto = decodeVerticalScaledBitmap(photoF);
                }
                else {
                    cameraPhoto = decodeHorizontalScaledBitmap(photoF);
                }

                System.gc();
            }

            // With no output path nothing is combined and mSuccess stays false.
            if (!mCombinedUrl.equals("")) {
                combinedImage = combineImages(borderBitmap, cameraPhoto, mCombinedUrl);
            }

            if (combinedImage != null) {
                mSuccess = true;
            }
            
        }
        catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        trace.stop();

    }

    /**
     * Crops the photo to the control's aspect ratio and trims the camera margins. It then
     * stretches the photo and the border to the output size with the border on top, and writes the
     * JPEG to saveURL plus a copy beside it. Returns null if writing fails; a null border or photo
     * throws, and processImages catches that.
     */
    @AddTrace(name = "combineImagesTraceCombineImageService")
    public Bitmap combineImages(Bitmap borderBitmap, Bitmap cameraBitmap, String saveURL) {
        Trace trace = FirebasePerformance
                .startTrace("combineImagesTraceCombineImageService");

        System.gc();

        int overlayW = borderBitmap.getWidth();
        int overlayH = borderBitmap.getHeight();

        // Portrait 1200x1800 by default; a border wider than tall switches to landscape 1800x1200,
        // while a square border stays portrait.
        int output_w = 1200;
        int output_h = 1800;

        /* We output image in 3:2 landscape or portrait depending on the overlay orientation */
        if (overlayW > overlayH) {
            output_w = 1800;
            output_h = 1200;
        }

        Log.d(TAG, "File: " + saveURL);

        Bitmap combined = null;
        Drawable[] layers;
        Resources res = getResources();
        LayerDrawable ldArray;
        
        /* Crop the incoming camera image to the centered area matching the control's aspect ratio */
        double camera_h = cameraBitmap.getHeight();
        double camera_w = cameraBitmap.getWidth();
        
        double control_w = mControlW;
        double control_h = mControlH;
        
        double crop_pct_h = camera_h / control_h;
        double crop_pct_w = camera_w / control_w;
        
        double pct_h_sub;
        double pct_w_sub;
        
        /* The smaller ratio keeps the crop inside the camera image */
        if (crop_pct_w > crop_pct_h) {
            pct_h_sub = control_h * crop_pct_h;
            pct_w_sub = control_w * crop_pct_h;
        } else {
            pct_h_sub = control_h * crop_pct_w;
            pct_w_sub = control_w * crop_pct_w;         
        }
        
        // y holds the left offset and x the top offset: half the spare width and half the spare
        // height, which centres the crop. In the example y = (3000 - 2666.7) / 2, about 166, and x
        // = 0.
        double y = camera_w - pct_w_sub;
        if (y != 0) {
            y = y / 2;
        }
        double x = camera_h - pct_h_sub;
        if (x != 0) {
            x = x / 2;
        }
        
        // Casting truncates both the offset and the size, so their sum never exceeds the photo's
        // dimension and the crop stays inside it.
        Bitmap croppedBitmap = Bitmap.createBitmap(cameraBitmap, 
                                                    (int) y, 
                                                    (int) x, 
                                                    (int) pct_w_sub, 
                                                    (int) pct_h_sub);


        double leftMarginF = 0;
        double topMarginF = 0;
       
        // Margins in control units are scaled by crop width over control width, giving crop
        // pixels; zero or negative values give no margin. Example: mCameraX 50, a 2666-pixel crop
        // and mControlW 1000 give 133.
        if (mCameraX > 0) {
            leftMarginF = (double) (mCameraX) * croppedBitmap.getWidth() / mControlW;
        } 
        
        if (mCameraY > 0) {
            topMarginF = (double) (mCameraY) * croppedBitmap.getHeight() / mControlH;
        }
        
        // From here the fields hold pixel margins. A later intent on this instance that lacks new
        // CAMERA_X and CAMERA_Y extras starts from these pixel values.
        mCameraX = (int) leftMarginF;
        mCameraY = (int) topMarginF;

        // Removes the margin from both sides of each axis; in the example the width becomes 2666 -
        // 2 * 133 = 2400.
        Bitmap photoScaled = Bitmap.createBitmap(croppedBitmap, 
                                                mCameraX, 
                                                mCameraY, 
                                                croppedBitmap.getWidth() - mCameraX * 2, 
                                                croppedBitmap.getHeight() - mCameraY * 2);
        

        layers = new Drawable[2];
        
        // Layer 0 is drawn first, so the border in layer 1 covers the photo. Both are stretched to
        // the full output bounds whatever their own aspect ratio.
        layers[0] = new BitmapDrawable(res, photoScaled);
        layers[1] = new BitmapDrawable(res, borderBitmap);

        ldArray = new LayerDrawable(layers);

        combined = Bitmap.createBitmap(output_w, output_h, Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(combined);
        ldArray.setBounds(0, 0, output_w, output_h);

        ldArray.draw(cv);
 
        try {
            
            FileOutputStream mFileOutStream = new FileOutputStream(saveURL);
            
            combined.compress(Bitmap.CompressFormat.JPEG, 80, mFileOutStream);
            mFileOutStream.close();
            
            // The preview goes in the same directory as saveURL under the fixed name preview.cv,
            // still JPEG data. If saveURL has no '/', lastIndexOf gives -1 and the name stands
            // alone.
            String preview = saveURL.substring(0, saveURL.lastIndexOf('/') + 1) + "preview.cv";
            
            mFileOutStream = new FileOutputStream(preview);
            
            combined.compress(Bitmap.CompressFormat.JPEG, 80, mFileOutStream);
            mFileOutStream.close();
            
            // Only the cropped copy is recycled, and only after both writes; the returned bitmap
            // and the inputs stay with the caller.
            if (croppedBitmap != null) {
                croppedBitmap.recycle();
            }

        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            // A write failure returns null, which processImages reports as failure.
            combined = null;
        }

        trace.stop();

        return combined;
    }

  
    /**
     * Decodes an image for portrait output in two passes. The first reads only the size; the
     * second decodes pixels with inSampleSize set from the ceiling ratio against 1200 wide by 1800
     * high. Example: 2400 wide by 3600 high gives ratios 2 and 2, and the tie picks the width
     * ratio and sets mUseHeightRatio to 2. Returns null if the file cannot be read.
     */
    @AddTrace(name = "decodeVerticalScaledBitmapTraceCombineImageService")
    private Bitmap decodeVerticalScaledBitmap(File file) {
        Trace trace = FirebasePerformance
                .startTrace("decodeVerticalScaledBitmapTraceCombineImageService");

        Bitmap scaledBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream bounds = new FileInputStream(file)) {
                BitmapFactory.decodeStream(bounds, null, options);
            }
            int h_w_max = 1800;
            int w_w_max = 1200;
            final int heightRatio = (int) Math.ceil((float) options.outHeight / (float) h_w_max);
            final int widthRatio = (int) Math.ceil((float) options.outWidth / (float) w_w_max);
            // If no axis is chosen yet and the image already fits (both ratios 1 or less), the
            // sample size keeps its default and the choice is left to the next decode.
            if (mUseHeightRatio == -1) {
                if (heightRatio > 1 || widthRatio > 1) {
                    if (heightRatio > widthRatio) {
                        options.inSampleSize = heightRatio;
                        mUseHeightRatio = 1;
                    }
                    else {
                        options.inSampleSize = widthRatio;
                        mUseHeightRatio = 2;
                    }
                }
            }
            else if (mUseHeightRatio == 1) {
                options.inSampleSize = heightRatio;
            }
            else {
                options.inSampleSize = widthRatio;
            }

            options.inJustDecodeBounds = false;
            // A fresh stream is needed because the bounds pass consumed the first one.
            try (FileInputStream pixels = new FileInputStream(file)) {
                scaledBitmap = BitmapFactory.decodeStream(pixels, null, options);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            scaledBitmap = null;
        }
        trace.stop();
        return scaledBitmap;
    }

    /**
     * Same two-pass decode as decodeVerticalScaledBitmap, but with landscape limits of 1800 wide
     * by 1200 high, and sharing mUseHeightRatio with it.
     */
    @AddTrace(name = "decodeHorizontalScaledBitmapTraceCombineImageService")
    private Bitmap decodeHorizontalScaledBitmap(File file) {
        Trace trace = FirebasePerformance
                .startTrace("decodeHorizontalScaledBitmapTraceCombineImageService");

        Bitmap scaledBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (FileInputStream bounds = new FileInputStream(file)) {
                BitmapFactory.decodeStream(bounds, null, options);
            }
            int h_w_max = 1200;
            int w_w_max = 1800;
            final int heightRatio = (int) Math.ceil((float) options.outHeight / (float) h_w_max);
            final int widthRatio = (int) Math.ceil((float) options.outWidth / (float) w_w_max);
            if (mUseHeightRatio == -1) {
                if (heightRatio > 1 || widthRatio > 1) {
                    if (heightRatio > widthRatio) {
                        options.inSampleSize = heightRatio;
                        mUseHeightRatio = 1;
                    }
                    else {
                        options.inSampleSize = widthRatio;
                        mUseHeightRatio = 2;
                    }
                }
            }
            else if (mUseHeightRatio == 1) {
                options.inSampleSize = heightRatio;
            }
            else {
                options.inSampleSize = widthRatio;
            }

            options.inJustDecodeBounds = false;
            try (FileInputStream pixels = new FileInputStream(file)) {
                scaledBitmap = BitmapFactory.decodeStream(pixels, null, options);
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
            scaledBitmap = null;
        }
        trace.stop();
        return scaledBitmap;
    }

    /**
     * Rotates about the centre with filtering. When a new bitmap is made, the passed one is
     * recycled, so callers must use only the return value. A zero rotation or a null bitmap
     * returns the argument unchanged.
     */
    @AddTrace(name = "rotateTraceCombineImageService")
    public Bitmap rotate(Bitmap bitmap, int rotation) {
        Trace trace = FirebasePerformance
                .startTrace("rotateTraceCombineImageService");

        if (rotation != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);

            Bitmap rotatedBitmap = null;
            try {
                rotatedBitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true);
            }
            catch (final OutOfMemoryError e) {
                // The trace is stopped before rethrowing, and the source bitmap is left
                // unrecycled.
                trace.stop();
                throw e;
            }

            if (bitmap != rotatedBitmap) {
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        }

        trace.stop();

        return bitmap;
    }

    /**
     * Broadcasts the output path, the photo path and mSuccess, so receivers can match the result
     * to the photo they sent.
     */
    @AddTrace(name = "sendResultTraceCombineImageService")
    private void sendResult() {
        Trace trace = FirebasePerformance
                .startTrace("sendResultTraceCombineImageService");

        Intent combinedIntent = new Intent("com.android.amazingpicturesandroidlibrary.Service.action.FINISH_COMBINED_IMAGES");
        combinedIntent.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMBINED_URL", mCombinedUrl);
        combinedIntent.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.CAMERA_URL", mCameraUrl);
        combinedIntent.putExtra("com.android.amazingpicturesandroidlibrary.Service.extra.COMBINED_RESULT", mSuccess);

        getApplicationContext().sendBroadcast(combinedIntent);

        trace.stop();

    }
}
