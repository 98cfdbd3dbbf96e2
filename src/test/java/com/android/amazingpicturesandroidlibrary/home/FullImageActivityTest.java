/*
 * Covers the full-screen viewer reached from the album grid. The tests check that the pager opens
 * at the tapped photo, that a watermark is shown for photos that are not downloadable, and that a
 * video plays and the page recovers when it fails. They also check the ViewPagerImageDownloader
 * file cache and TouchImageView's zoom reset. The tests expect the album to hold photos 1001 and
 * 1002 and a video 1003, served from paths built on the cv_webservice_url string. Image loads
 * finish on background threads and post back to the main looper, so the tests idle that looper,
 * and in one place they poll until a drawable appears.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.StandInTest;
import com.android.amazingpicturesandroidlibrary.TouchImageView;
import com.android.amazingpicturesandroidlibrary.adapters.ViewPagerImageDownloader;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FullImageActivityTest extends StandInTest {
    /**
     * This is the argument key under which each page fragment holds its AmazingPicturesItem, and
     * it must match the key the viewer's fragments use.
     */
    private static final String ITEM_ARG = "com.android.amazingpicturesandroidlibrary.Home.index.FullImageFragment.arg.APITEM";

    /** Opens the album, taps the cell at position and opens the viewer that the tap asks for. */
    private FullImageActivity tapCell(int position) throws Exception {
        ThumbnailActivity album = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        AndroidHost.runStartedServices();
        GridView grid = album.findViewById(R.id.thumbView);
        // The tapped cell's child view is passed together with its position, and the position is
        // passed again as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent viewer;
        // The album may start other activities first, so started intents are taken off the queue
        // until one targets FullImageActivity.
        do {
            viewer = shadowOf(album).getNextStartedActivity();
        } while (!FullImageActivity.class.getName().equals(viewer.getComponent().getClassName()));
        FullImageActivity activity = Robolectric.buildActivity(FullImageActivity.class, viewer).setup().get();
        // Idling lets the pager create its fragments and their views before any page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds a page by the photo id in its fragment arguments, so the lookup does not depend on the
     * order in which the fragment manager lists pages.
     */
    private View pageOf(FullImageActivity activity, String photoId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (((AmazingPicturesItem) fragment.getArguments().getSerializable(ITEM_ARG)).getPhotoID().equals(photoId)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page for " + photoId);
    }

    @Test
    public void tappingACellShowsThatPhotoWithTheWatermarkUnlessDownloadable() throws Exception {
        FullImageActivity activity = tapCell(1);

        // Tapping grid position 1 must open the pager at index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Photo 1001 is expected to show the watermark and photo 1002 not to, and 1002, being a
        // photo, has its play button gone.
        assertEquals(View.VISIBLE, pageOf(activity, "1001").findViewById(R.id.switchwatermark).getVisibility());
        assertEquals(View.INVISIBLE, pageOf(activity, "1002").findViewById(R.id.switchwatermark).getVisibility());
        assertEquals(View.GONE, pageOf(activity, "1002").findViewById(R.id.play_button).getVisibility());
        assertPhoto(0xC62828, pageOf(activity, "1001"));
        assertPhoto(0x2E7D32, pageOf(activity, "1002"));
    }

    /** Waits for Picasso to put the photo from the photo host in the page, then checks its size and colour. */
    private static void assertPhoto(int rgb, View page) throws InterruptedException {
        TouchImageView image = page.findViewById(R.id.switchimageview);
        // Polls up to 100 rounds: the real 50 ms sleep gives the image loader's background thread
        // time to work, and idling 250 ms of looper time delivers its result to the view.
        for (int wait = 0; wait < 100 && image.getDrawable() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        Bitmap photo = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(360, photo.getWidth());
        // The pixel is sampled at x 180, halfway across the expected 360-pixel width.
        int shown = photo.getPixel(180, 120);
        // Shifting by 0, 8 and 16 bits compares blue, green and red one at a time with a tolerance
        // of 8; for example, 0xC62828 >> 16 & 0xFF gives 0xC6 for red.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(rgb >> shift & 0xFF, shown >> shift & 0xFF, 8);
        }
    }

    @Test
    public void aVideoPlaysInTheVideoViewAfterATapOnPlay() throws Exception {
        View page = pageOf(tapCell(2), "1003");
        View play = page.findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        VideoView video = page.findViewById(R.id.switcherWebView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.switchimageview).getVisibility());
        // The expected video path is the service URL with its "cv/" part replaced, so a URL ending
        // in "cv/" ends in "photos/1003/full.mp4" instead.
        assertEquals(app.getString(R.string.cv_webservice_url).replace("cv/", "photos/1003/full.mp4"),
                shadowOf(video).getVideoPath());
    }

    @Test
    public void aVideoThatFailsGivesBackThePhotoAndPlayButtonOnOk() throws Exception {
        View page = pageOf(tapCell(2), "1003");
        page.findViewById(R.id.play_button).performClick();
        VideoView video = page.findViewById(R.id.switcherWebView);

        // The photo host has no video file, so the player reports an error.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Clicking the error dialog's neutral button is what restores the page, and the idle runs
        // whatever that click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.switchimageview).getVisibility());
    }

    private ViewSwitcher switcher(Activity activity) {
        // Inflates the switcherimage layout by itself into a plain Activity, so the downloader can
        // be tested without the pager.
        ViewSwitcher switcher = (ViewSwitcher) activity.getLayoutInflater().inflate(R.layout.switcherimage, null);
        activity.setContentView(switcher);
        shadowOf(Looper.getMainLooper()).idle();
        return switcher;
    }

    @Test
    public void theSwitcherDownloadsAPhotoOnceAndThenTakesItFromTheCache() throws Exception {
        ViewSwitcher switcher = switcher(Robolectric.buildActivity(Activity.class).setup().get());
        AmazingPicturesItem item = new AmazingPicturesItem();
        item.setPhotoID("1002");
        item.setDownloadable(true);
        String web = app.getString(R.string.cv_webservice_url).replace("cv/", "photos/1002/web.jpg");

        // execute(...).get() blocks until the background work is done, and the idle that follows
        // runs the result step that sets the image on the main looper.
        new ViewPagerImageDownloader(switcher, app, item).execute(web).get();
        shadowOf(Looper.getMainLooper()).idle();
        TouchImageView image = switcher.findViewById(R.id.switchimageview);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(360, shown.getWidth());
        // The first download writes the photo's bytes to a cache file named "ws" followed by the
        // photo id.
        assertTrue(new File(app.getCacheDir(), "ws1002").length() > 0);
        assertEquals(View.INVISIBLE, switcher.findViewById(R.id.switchwatermark).getVisibility());

        image.setImageDrawable(null);
        item.setDownloadable(false);
        // This address has nothing to serve, so a bitmap shown afterwards can only come from the
        // ws1002 cache file, and the watermark now shows because the item is no longer
        // downloadable.
        new ViewPagerImageDownloader(switcher, app, item).execute("http://localhost:9/nothing-here").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(360, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.switchwatermark).getVisibility());
    }

    @Test
    public void resetZoomUndoesAPinch() throws Exception {
        ViewSwitcher switcher = switcher(Robolectric.buildActivity(Activity.class).setup().get());
        TouchImageView image = switcher.findViewById(R.id.switchimageview);
        image.setImageBitmap(Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888));
        // The fitted matrix is copied before the pinch, because getImageMatrix returns the view's
        // live matrix.
        Matrix fitted = new Matrix(image.getImageMatrix());

        // Spreading the two fingers from 180 to 300 pixels apart zooms the image in, so the matrix
        // must change.
        pinch(image, 180, 300);
        assertFalse(fitted.equals(image.getImageMatrix()));
        image.resetZoom();
        assertEquals(fitted, image.getImageMatrix());
    }

    /** Two fingers on a horizontal line move apart from gap `from` to gap `to`. */
    private static void pinch(View view, int from, int to) {
        // The pinch is centred on the middle of the view, so both fingers stay on its horizontal
        // midline.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // The first finger goes down alone at the left end of the starting gap, as pointer 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2f, cy, 0));
        for (int step = 0; step <= 4; step++) {
            // The gap grows linearly over four steps; from 180 to 300 that is 180, 210, 240, 270
            // and 300.
            float gap = from + (to - from) * step / 4f;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - gap / 2;
            at[1].x = cx + gap / 2;
            at[0].y = at[1].y = cy;
            // Step 0 is the second finger going down, with pointer index 1 packed into the action
            // bits; every later step is a move of both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Each event comes 20 ms after the one before it, so event times keep rising across
            // the gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
