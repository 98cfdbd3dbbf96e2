/*
 * Chooses camera preview sizes, picture sizes and a flash mode from what Camera.Parameters reports
 * as supported. One preview selector keeps sizes within ASPECT_TOLERANCE of the target ratio and
 * then takes the height nearest the request. The other sorts sizes largest-area first with
 * SizeComparator and takes the nearest ratio. All methods are static and share no state, and each
 * size selector returns null for an empty list.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import android.hardware.Camera;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CameraUtilities {
    /**
     * Largest allowed gap between width/height ratios; 4:3 (1.33) against 16:9 (1.78) differs by
     * 0.44 and is rejected.
     */
    private static final double ASPECT_TOLERANCE = 0.1;
    private static final String TAG = "CameraUtilities";

    /**
     * Example: orientation 90, width 1080, height 1920 gives target 1920/1080 ≈ 1.78; 1920x1080
     * and 1280x720 both pass the tolerance, and 1920x1080 wins since |1080 − 1920| = 840 beats
     * |720 − 1920| = 1200.
     */
    public static Camera.Size getOptimalPreviewSize( int displayOrientation, int width, int height, Camera.Parameters parameters ) {
        Log.d(TAG, "getOptimalPreviewSize() called with: " + "displayOrientation = [" + displayOrientation + "], width = [" + width + "], height = [" + height + "], parameters = [" + parameters + "]");
        double targetRatio = (double) width / height;

        List <Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

        // When the display is turned 90 or 270 degrees, the view's ratio is taken as height/width,
        // as in the 1080x1920 example above.
        if (displayOrientation == 90 || displayOrientation == 270) {
            targetRatio = (double) height / width;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizeList) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            // This pass ignores aspect ratio, so any non-empty list yields a size.
            for (Camera.Size size : sizeList) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    /**
     * A closeEnough of 0.0 never triggers the early exit, since an absolute difference is never
     * below zero, so every size is examined.
     */
    public static Camera.Size getBestAspectPreviewSize( int displayOrientation, int width, int height, Camera.Parameters parameters ) {
        Log.d(TAG, "getBestAspectPreviewSize() called with: " + "displayOrientation = [" + displayOrientation + "], width = [" + width + "], height = [" + height + "], parameters = [" + parameters + "]");
        return getBestAspectPreviewSize(displayOrientation, width, height, parameters, 0.0d);
    }

    public static Camera.Size getBestAspectPreviewSize( int displayOrientation, int width, int height, Camera.Parameters parameters, double closeEnough ) {
        Log.d(TAG, "getBestAspectPreviewSize() called with: " + "displayOrientation = [" + displayOrientation + "], width = [" + width + "], height = [" + height + "], parameters = [" + parameters + "], closeEnough = [" + closeEnough + "]");
        double targetRatio = (double) width / height;
        if (displayOrientation == 90 || displayOrientation == 270) {
            targetRatio = (double) height / width;
        }

        List <Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = null;

        // Sizes are ordered largest area first, so with the strict less-than below a tie on ratio
        // goes to the bigger size, e.g. 1920x1080 over 1280x720 for a 16:9 target.
        Collections.sort(sizeList, Collections.reverseOrder(new SizeComparator()));

        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizeList) {
            double ratio = (double) size.width / size.height;
            double diff = ratio - targetRatio;
            if (Math.abs(diff) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(diff);
            }
            // With closeEnough 0.05 and target 1.78, a leading 1920x1080 (difference 0) ends the
            // scan at once, so smaller sizes are never checked.
            if ( minDiff < closeEnough ) {
                break;
            }
        }

        return optimalSize;
    }

    /**
     * The size with the most pixels (width × height) wins; ties keep the earlier size in list
     * order.
     */
    public static Camera.Size getLargestPictureSize( Camera.Parameters parameters ) {
        Log.d(TAG, "getLargestPictureSize() called with: " + "parameters = [" + parameters + "]");
        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();
        Camera.Size maxSize = null;
        Iterator<Camera.Size> sizeIterator = sizeList.iterator();
        while (sizeIterator.hasNext()) {
            Camera.Size eachSize = sizeIterator.next();
            if (maxSize == null || eachSize.width * eachSize.height > maxSize.width * maxSize.height) {
                maxSize = eachSize;
            }
        }
        return maxSize;
    }

    public static Camera.Size getSmallestPictureSize( Camera.Parameters parameters ) {
        Log.d(TAG, "getSmallestPictureSize() called with: " + "parameters = [" + parameters + "]");
        Camera.Size minSize = null;
        List<Camera.Size> sizes  = parameters.getSupportedPictureSizes();
        for( Camera.Size eachSize : sizes ){
            if( minSize == null || eachSize.width * eachSize.height < minSize.width * minSize.height ) {
                minSize = eachSize;
            }
        }
        return( minSize );
    }
    /**
     * The caller's modes act as a preference list: the first one the camera supports is returned,
     * or null if none is supported or the camera reports no flash modes.
     */
    public static String findBestFlashModeMatch( Camera.Parameters params, String... flashModes ) {
        Log.d(TAG, "findBestFlashModeMatch() called with: " + "params = [" + params + "], modes = [" + flashModes + "]");
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        if( supportedFlashModes != null ){
            for( String flashMode : flashModes ){
                if( supportedFlashModes.contains(flashMode) ){
                    return( flashMode );
                }
            }
        }
        return( null );
    }
    /**
     * Compares by pixel area only, so 800x600 and 600x800 count as equal.
     */
    private static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare( Camera.Size lhs, Camera.Size rhs ) {
            Log.d(TAG, "compare() called with: " + "lhs = [" + lhs + "], rhs = [" + rhs + "]");
            int left = lhs.width * lhs.height;
            int right = rhs.width * rhs.height;
            if ( left < right ) {
                return -1;
            }
            if ( left > right ) {
                return 1;
            }
            return 0;
        }
    }
}
