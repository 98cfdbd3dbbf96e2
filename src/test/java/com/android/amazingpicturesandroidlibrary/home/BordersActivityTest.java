/*
 * Drives the border flow through real activities. A scan result handed to the album screen opens
 * the borders screen, whose grid holds MobileOverlay items with a horizontal and a vertical image
 * cached on disk. The tests cover a known code, an unknown code, an image that cannot be decoded,
 * removal through a BorderReceiver broadcast, and a photo taken on the camera screen that is
 * merged with a border and sent to the test service's FTP home. Services that the activities start
 * run only when AndroidHost.runStartedServices is called, so each step that needs their results
 * calls it first.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.StandInTest;
import com.android.amazingpicturesandroidlibrary.models.MobileOverlay;
import com.android.amazingpicturesandroidlibrary.receivers.BorderReceiver;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BordersActivityTest extends StandInTest {

    /** Scans the code on the album screen and opens the borders screen that the scan asks for. */
    private BordersActivity scanBorder(String scan) throws Exception {
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        AndroidHost.runStartedServices();
        // The scan text is delivered in the result intent under the SCAN_RESULT extra, the same
        // way the album screen receives a scan it asked for.
        album.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
        Intent borders;
        // The album may start other activities before the borders one, so started intents are
        // taken off the queue until one targets BordersActivity.
        do {
            borders = shadowOf(album).getNextStartedActivity();
        } while (!BordersActivity.class.getName().equals(borders.getComponent().getClassName()));
        BordersActivity activity = Robolectric.buildActivity(BordersActivity.class, borders).setup().get();
        AndroidHost.runStartedServices();
        return activity;
    }

    private static GridView grid(BordersActivity activity) {
        // The grid is taken as the first child of the content root, so this helper depends on the
        // borders screen setting the grid as its whole content.
        return (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MobileOverlay overlay(BordersActivity activity, int position) {
        return (MobileOverlay) grid(activity).getAdapter().getItem(position);
    }

    @Test
    public void aBorderScanShowsTheCodesBordersWithBothImagesCached() throws Exception {
        BordersActivity activity = scanBorder("https://borders.example/scan?CVBORDER=SUMMER26");

        assertEquals(2, grid(activity).getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            Bitmap h = BitmapFactory.decodeFile(overlay(activity, i).getHCacheLocation());
            Bitmap v = BitmapFactory.decodeFile(overlay(activity, i).getVCacheLocation());
            // A horizontal image wider than it is tall and a vertical one taller than it is wide
            // show that each file was saved for the right orientation.
            assertTrue(h.getWidth() > h.getHeight());
            assertTrue(v.getWidth() < v.getHeight());
        }
        assertEquals(7, overlay(activity, 0).getId());
    }

    @Test
    public void anUnknownBorderCodeShowsAnEmptyGrid() throws Exception {
        assertEquals(0, grid(scanBorder("CVBORDER=WINTER99")).getAdapter().getCount());
    }

    @Test
    public void aBorderImageThatCannotBeDecodedLeavesNoFileToBeTakenForIt() throws Exception {
        BordersActivity activity = scanBorder("CVBORDER=TORN01");
        // When the vertical image cannot be decoded, its cache location is left as an empty string
        // and no file is written under the name it would have had.
        assertEquals("", overlay(activity, 0).getVCacheLocation());
        assertFalse(new File(app.getCacheDir(), "vertical5a7e0c3d-torn-frame.png").exists());
    }

    @Test
    public void removingABorderDeletesItsFilesAndDropsItFromTheGrid() throws Exception {
        BordersActivity activity = scanBorder("CVBORDER=SUMMER26");
        MobileOverlay removed = overlay(activity, 0);

        app.sendBroadcast(new Intent(BorderReceiver.ACTION_REMOVE_BORDER)
                .putExtra(BorderReceiver.EXTRA_MOBILE_OVERLAY, removed));
        // The broadcast is handled on the main looper, so the looper must be idled before the
        // files and the grid are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(removed.getHCacheLocation()).exists());
        assertFalse(new File(removed.getVCacheLocation()).exists());
        assertEquals(1, grid(activity).getAdapter().getCount());
        // Border 7 was removed and border 8 is left, which shows that the item sent in the
        // broadcast is the one removed, not simply the last one.
        assertEquals(8, overlay(activity, 0).getId());
    }

    @Test
    public void aPhotoIsMergedWithTheBorderAndUploaded() throws Exception {
        BordersActivity borders = scanBorder("CVBORDER=SUMMER26");
        grid(borders).performItemClick(grid(borders).getChildAt(0), 0, 0);
        Intent cameraIntent = shadowOf(borders).getNextStartedActivity();
        CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class, cameraIntent).setup().get();

        // The device's camera hands over a 4:3 JPEG.
        BufferedImage photo = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        // onPictureTaken is called directly with the encoded JPEG, and Camera.open() returns
        // Robolectric's shadow camera.
        camera.onPictureTaken(jpeg.toByteArray(), Camera.open());
        AndroidHost.runStartedServices();

        File dir = FileUtilities.getInternalStorageDire(app);
        Bitmap preview = BitmapFactory.decodeFile(new File(dir, "preview.cv").getPath());
        // Width times 3 equal to height times 2 means a 2:3 portrait preview, for example 400 by
        // 600, even though the photo came in as landscape 800 by 600.
        assertEquals(3 * preview.getWidth(), 2 * preview.getHeight());
        File[] uploaded = service.getFtpHome().listFiles();
        // Two files reach the FTP home: the original, whose name ends in -camera.jpg, and the
        // merged image.
        assertEquals(2, uploaded.length);
        for (File file : uploaded) {
            if (!file.getName().endsWith("-camera.jpg")) {
                Bitmap merged = BitmapFactory.decodeFile(file.getPath());
                // The merged image keeps the same 2:3 portrait ratio at 1200 by 1800, and no copy
                // of it is left in internal storage once it has been uploaded.
                assertEquals(1200, merged.getWidth());
                assertEquals(1800, merged.getHeight());
                assertFalse(new File(dir, file.getName()).exists());
            }
        }
    }
}
