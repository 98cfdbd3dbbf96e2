/*
 * Shows a live preview from a caller-supplied android.hardware.Camera on this SurfaceView and
 * reconfigures that camera whenever the surface changes. The constructor caches the camera's
 * supported sizes and registers the view as its holder's callback. surfaceCreated attaches the
 * surface and starts preview. surfaceChanged stops preview and runs SetUpCamera, which sets
 * preview size, picture size, display orientation and flash, then restarts preview. SwitchCamera
 * repeats that setup on another camera, and the two stop methods release the camera.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.amazingpicturesandroidlibrary.utils.CameraUtilities;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

public class CVPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CVPreview";
    private Activity mActivity = null;
    private int mCameraId = 0;
    /**
     * Public and shared with callers; set to null by stopCamera and stopJustCamera, and replaced
     * by SwitchCamera.
     */
    public Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Both size lists are filled once, from the constructor's camera; SwitchCamera does not
     * refresh them.
     */
    private List<Camera.Size> mSupportedPictureSizes;
    private List<Camera.Size> mSupportedPreviewSizes;

    public CVPreview(Context context, Activity activity, Camera camera, int cameraId) {
        super(context);
        Log.d(TAG, "CVPreview() called with: context = [" + context + "], activity = [" + activity + "], camera = [" + camera + "], CameraId = [" + cameraId + "]");
        this.mActivity = activity;
        this.mCamera = camera;
        this.mCameraId = cameraId;
        // Must run before findBestPreviewSizeValue or findBestPictureSizeValue read the cached
        // size lists.
        initFromCameraParameters(this.mCamera);
        this.mHolder = getHolder();
        // The constructor does not start preview itself; it begins only once the holder reports
        // the surface through surfaceCreated and surfaceChanged.
        this.mHolder.addCallback(this);
        // Camera preview needed push buffers on older platform versions.
        this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    void initFromCameraParameters(Camera camera) {
        Log.d(TAG, "initFromCameraParameters() called with: camera = [" + camera + "]");
        Camera.Parameters parameters = camera.getParameters();
        this.mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
        this.mSupportedPictureSizes = parameters.getSupportedPictureSizes();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Log.d(TAG, "surfaceCreated() called with: holder = [" + holder + "]");
            // The camera needs a surface to draw into before startPreview can show anything.
            this.mCamera.setPreviewDisplay(holder);
            this.mCamera.startPreview();
        } catch (IOException exception) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + exception.getMessage());
            Crashlytics.logException(exception);
            Log.e(TAG, "surfaceCreated: ", exception);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed() called with: holder = [" + holder + "]");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged() called with: holder = [" + holder + "], format = [" + format + "], w = [" + w + "], h = [" + h + "]");
        try {
            // Preview is stopped before SetUpCamera changes its size; any exception is logged and
            // setup still runs.
            this.mCamera.stopPreview();
        } catch (Exception exception) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + exception.getMessage());
            Crashlytics.logException(exception);
        }
        SetUpCamera();
    }

    private void SetUpCamera() {
        Log.d(TAG, "SetUpCamera() called with: ");
        Camera.Parameters parameters = this.mCamera.getParameters();
        Camera.Size previewSize = null;
        // Only portrait and landscape assign previewSize; any other orientation leaves it null.
        int currentOrientation = getResources().getConfiguration().orientation;
        // Portrait and landscape swap the 2400 and 3600 arguments and pass 90 or 0.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            previewSize = CameraUtilities.getOptimalPreviewSize(90, 2400, 3600, parameters);
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewSize = CameraUtilities.getOptimalPreviewSize(0, 3600, 2400, parameters);
        } else {
            Log.i(TAG, "SetUpCamera: ");
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // The picture size is chosen separately from the preview size, as the largest that
        // CameraUtilities reports.
        Camera.Size largestPictureSize = CameraUtilities.getLargestPictureSize(parameters);
        parameters.setPictureSize(largestPictureSize.width, largestPictureSize.height);
        // Display orientation is applied to the camera directly, not through parameters, so it
        // takes effect before setParameters.
        setCameraDisplayOrientation(this.mActivity, this.mCameraId, this.mCamera);
        try {
            // getSupportedFlashModes returns null on a camera without flash; the catch then skips
            // the flash setting and setup continues.
            if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
        } catch (Exception exception) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + exception.getMessage());
            Crashlytics.logException(exception);
            Log.e(TAG, "SetUpCamera: ", exception);
        }
        // All parameter changes collected above are applied to the camera in this single call.
        this.mCamera.setParameters(parameters);
        try {
            // The holder is attached again because this path also runs from SwitchCamera with a
            // camera that has no surface yet.
            this.mCamera.setPreviewDisplay(this.mHolder);
            this.mCamera.startPreview();
        } catch (Exception exception2) {
            Crashlytics.log(Log.ERROR, TAG, "NPE caught " + exception2.getMessage());
            Crashlytics.logException(exception2);
            Log.e(TAG, "SetUpCamera: ", exception2);
        }
    }

    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Log.d(TAG, "setCameraDisplayOrientation() called with: activity = [" + activity + "], cameraId = [" + cameraId + "], camera = [" + camera + "]");
        Log.wtf("setCameraDisplayOrientation", "here");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Holds the display rotation in degrees until it is combined with the sensor orientation.
        int result = 0;
        // Any other rotation leaves result at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
        }
        // Front-facing cameras are mirrored, so their rotation is compensated in the opposite direction
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front sensor at 270 with the display at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0. A back sensor at 90 with the display at 0 gives (90-0+360)%360 =
            // 90.
            result = (360 - ((cameraInfo.orientation + result) % 360)) % 360;
        } else {
            result = ((cameraInfo.orientation - result) + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Falls back to the screen size rounded down to a multiple of 8 when no preview size matches,
     * e.g. 1081 becomes (1081>>3)<<3 = 1080.
     */
    private Point getPreviewResolution(Camera.Parameters cameraParameters, Point screenResolution) {
        Point previewResolution = findBestPreviewSizeValue(screenResolution);
        if (previewResolution == null) {
            previewResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }
        return previewResolution;
    }

    /**
     * Picks the cached preview size with the smallest sum of width and height differences from the
     * screen. An exact match ends the search, and ties keep the earlier size. Example: for screen
     * 1080x1900, 1080x1920 scores 20 and 720x1280 scores 980, so 1080x1920 wins. Returns null when
     * the list yields no positive size.
     */
    private Point findBestPreviewSizeValue(Point screenResolution) {
        Log.d(TAG, "findBestPreviewSizeValue() called with: screenResolution = [" + screenResolution + "]");
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size size : this.mSupportedPreviewSizes) {
            int x;
            int y;
            try {
                x = size.width;
                y = size.height;
            } catch (NumberFormatException e) {
                continue;
            }
            int newDiff = Math.abs(x - screenResolution.x) + Math.abs(y - screenResolution.y);
            if (newDiff == 0) {
                bestX = x;
                bestY = y;
                break;
            }
            if (newDiff < diff) {
                bestX = x;
                bestY = y;
                diff = newDiff;
            }
        }
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }

    /**
     * Same nearest-size search as findBestPreviewSizeValue, but over the cached picture sizes and
     * measured against a preview resolution.
     */
    private Point findBestPictureSizeValue(Point previewResolution) {
        Log.d(TAG, "findBestPictureSizeValue() called with: previewResolution = [" + previewResolution + "]");
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size size : this.mSupportedPictureSizes) {
            int x;
            int y;
            try {
                x = size.width;
                y = size.height;
            } catch (NumberFormatException exception) {
                Crashlytics.log(Log.ERROR, TAG, "NPE caught " + exception.getMessage());
                Crashlytics.logException(exception);
                continue;
            }
            int newDiff = Math.abs(x - previewResolution.x) + Math.abs(y - previewResolution.y);
            if (newDiff == 0) {
                bestX = x;
                bestY = y;
                break;
            }
            if (newDiff < diff) {
                bestX = x;
                bestY = y;
                diff = newDiff;
            }
        }
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }

    /**
     * Detaches from the holder first so later surface events no longer reach this view. It then
     * clears the preview callback, stops preview and releases the camera so other code can open
     * it.
     */
    public void stopCamera() {
        Log.d(TAG, "stopCamera() called with: ");
        if (this.mHolder != null) {
            // With mHolder nulled, SetUpCamera cannot run again on this view, since it attaches
            // mHolder to the camera.
            this.mHolder.removeCallback(this);
            this.mHolder = null;
        }
        if (this.mCamera != null) {
            this.mCamera.setPreviewCallback(null);
            this.mCamera.stopPreview();
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    /**
     * Releases only the camera and keeps mHolder and its callback registered. SwitchCamera can
     * then attach another camera to the same surface.
     */
    public void stopJustCamera() {
        Log.d(TAG, "stopJustCamera() called with: ");
        if (this.mCamera != null) {
            this.mCamera.setPreviewCallback(null);
            this.mCamera.stopPreview();
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    /**
     * The caller must pass an already opened camera with its id. Setup then runs immediately on
     * the existing surface, using size lists cached from the first camera.
     */
    public void SwitchCamera(Camera camera, int cameraId) {
        Log.d(TAG, "SwitchCamera() called with: camera = [" + camera + "], CameraId = [" + cameraId + "]");
        this.mCamera = camera;
        this.mCameraId = cameraId;
        SetUpCamera();
    }
}
