/*
 * Checks, under Robolectric, how CameraUtilities picks preview sizes, picture sizes and flash
 * modes from camera parameters whose supported lists are set as comma-separated text. parameters()
 * builds those parameters and text() turns a chosen size back into the same WxH form, so each
 * result is compared as a string.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilitiesTest {

    private static Camera.Parameters parameters(String previewSizes, String pictureSizes) {
        // Takes parameters from Camera.open() and then overwrites both size lists, which the
        // supported-size getters parse from this comma-separated WxH text.
        Camera.Parameters parameters = Camera.open().getParameters();
        parameters.set("preview-size-values", previewSizes);
        parameters.set("picture-size-values", pictureSizes);
        return parameters;
    }

    private static String text(Camera.Size size) {
        // Uses the same WxH form as the lists passed to parameters(), so the expected values read
        // like the input.
        return size.width + "x" + size.height;
    }

    @Test
    public void thePreviewSizeMatchesTheRotatedRatioElseTheNearestHeight() {
        // Three sizes here are 16:9: 1280x720, 1920x1080 and 960x540, whose heights miss 480 by
        // 240, 600 and 60.
        Camera.Parameters parameters = parameters("640x480,1280x720,1920x1080,960x540", "640x480");
        // Turned by 90, a 270 x 480 view asks for 16:9; of those the height nearest 480 wins.
        assertEquals("960x540", text(CameraUtilities.getOptimalPreviewSize(90, 270, 480, parameters)));
        // Unturned it asks for 9:16, which no size has, so the nearest height wins.
        assertEquals("640x480", text(CameraUtilities.getOptimalPreviewSize(0, 270, 480, parameters)));
    }

    @Test
    public void largestAndSmallestPictureSizesGoByArea() {
        // By area, 2592x1944 is 5,038,848 pixels against 1600x1200 at 1,920,000, and 640x480 is
        // smallest at 307,200, though it is neither first nor last in the list.
        Camera.Parameters parameters = parameters("640x480", "1280x960,2592x1944,640x480,1600x1200");
        assertEquals("2592x1944", text(CameraUtilities.getLargestPictureSize(parameters)));
        assertEquals("640x480", text(CameraUtilities.getSmallestPictureSize(parameters)));
    }

    @Test
    public void theFirstSupportedFlashModeInTheCallersOrderIsChosen() {
        Camera.Parameters parameters = parameters("640x480", "640x480");
        parameters.set("flash-mode-values", "off,auto");
        // Only off and auto are supported: on is skipped, auto is the first match, and off, though
        // supported, is never reached.
        assertEquals("auto", CameraUtilities.findBestFlashModeMatch(parameters, "on", "auto", "off"));
        // Neither asked-for mode is in the supported list, so null comes back rather than a
        // fallback.
        assertNull(CameraUtilities.findBestFlashModeMatch(parameters, "torch", "red-eye"));
    }
}
