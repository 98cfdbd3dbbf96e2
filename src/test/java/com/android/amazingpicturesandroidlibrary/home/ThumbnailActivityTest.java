/*
 * Exercises ThumbnailActivity, the album screen, against the test album service. The tests cover
 * loading and thumbnail caching, the empty state after a failed sign-in, a retry dialog when the
 * service cannot be reached, swipe refresh, adding photos by scanning a share code, help, log out
 * and going back. The screen's work runs in services such as ThumbnailsService, which only run
 * when AndroidHost.runStartedServices is called, and results that leave the screen are counted
 * through broadcasts(...). signIn, TOKEN, app and the service come from StandInTest.
 */
package com.android.amazingpicturesandroidlibrary.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.StandInTest;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.service.ThumbnailsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.AlbumService;
import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThumbnailActivityTest extends StandInTest {

    /**
     * Opening the album only queues the fetch, so the started services are run before the screen
     * is returned.
     */
    private ThumbnailActivity openAlbum() throws Exception {
        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        AndroidHost.runStartedServices();
        return activity;
    }

    private GridView grid(Activity activity) {
        return activity.findViewById(R.id.thumbView);
    }

    @Test
    public void showsTheAlbumWithCachedThumbnails() throws Exception {
        ThumbnailActivity activity = openAlbum();

        // The action bar title gives the number of photos loaded, and the grid must hold the same
        // number of items.
        assertEquals("3 Photos", activity.getSupportActionBar().getTitle());
        assertEquals(3, grid(activity).getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            AmazingPicturesItem item = (AmazingPicturesItem) grid(activity).getAdapter().getItem(i);
            // Each thumbnail must be cached in the cache directory as "tn" followed by the photo
            // id, and the item must record that absolute path.
            File thumbnail = new File(app.getCacheDir(), "tn" + item.getPhotoID());
            assertEquals(thumbnail.getAbsolutePath(), item.getCacheLocation());
            assertTrue(thumbnail.length() > 0);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.noPhotosLayout).getVisibility());
    }

    @Test
    public void aWrongPasswordShowsTheEmptyAlbumAndOffersVerification() throws Exception {
        // After signing in with a bad password, the album loads empty, the no-photos layout shows
        // and the verify button is enabled.
        signIn("ann@example.com", "wrong");
        ThumbnailActivity activity = openAlbum();

        assertEquals("0 Photos", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noPhotosLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.verifyCredentials).isEnabled());

        // Verifying sends a single VERIFY_CREDENTIALS broadcast and closes the album.
        activity.findViewById(R.id.verifyCredentials).performClick();
        assertEquals(1, broadcasts(ThumbnailActivity.VERIFY_CREDENTIALS).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachableServiceOffersToTryAgain() throws Exception {
        // With the album service stopped before the screen opens, the fetch fails and a dialog
        // offering a retry must be showing.
        AlbumService.stop();
        openAlbum();

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertEquals(app.getString(R.string.message_unable_to_comunicate_with_server), shadowOf(retry).getMessage());
    }

    @Test
    public void aSwipeFetchesTheAlbumAgainWithoutTheSpinner() throws Exception {
        ThumbnailActivity activity = openAlbum();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, because no swipe gesture is simulated.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();

        // Five seconds of looper time run the work the refresh posts, after which a
        // ThumbnailsService start must be queued and the spinner must be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent refresh = shadowOf(app).peekNextStartedService();
        assertEquals(ThumbnailsService.class.getName(), refresh.getComponent().getClassName());
        assertFalse(swipe.isRefreshing());
        // Exactly one queued service is run, and it sends a second ACTION_SEND_ALBUM broadcast
        // after the one sent on opening; the grid still holds 3 photos.
        assertEquals(1, AndroidHost.runStartedServices());
        assertEquals(2, broadcasts(ThumbnailsService.ACTION_SEND_ALBUM).size());
        assertEquals(3, grid(activity).getAdapter().getCount());
    }

    @Test
    public void scanningAShareCodeAddsItsPhotos() throws Exception {
        signIn("ben@example.com", "harbour");
        ThumbnailActivity activity = openAlbum();
        // Registers an activity for the scan intent so that the screen finds a scanner installed.
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);

        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_scan, 0);
        // The scan menu item first asks for the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Whatever was started before the permission result is taken off the queue, so the next
        // check sees only what the grant starts.
        shadowOf(activity).getNextStartedActivity();
        // Reporting the camera permission as granted must start the scan intent.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(activity).getNextStartedActivity().getAction());

        // A known share code adds its photos, so the confirmation toast shows and the title
        // changes to 2 Photos.
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PARK-2026"));
        AndroidHost.runStartedServices();
        assertEquals(app.getString(R.string.message_barcode_added), ShadowToast.getTextOfLatestToast());
        assertEquals("2 Photos", activity.getSupportActionBar().getTitle());

        // An unknown share code shows the not-added toast instead.
        activity.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NO-SUCH-CODE"));
        AndroidHost.runStartedServices();
        assertEquals(app.getString(R.string.message_barcode_not_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensTheHelpPageWithTheToken() throws Exception {
        ThumbnailActivity activity = openAlbum();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_help, 0);

        Intent help = shadowOf(activity).getNextStartedActivity();
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        String loaded = shadowOf((WebView) helpActivity.findViewById(R.id.helpPage)).getLastLoadedUrl();
        // The help page URL must carry the token and the thumbhelp marker as query parameters, and
        // the URL is used as the failure message.
        assertTrue(loaded, loaded.contains("a=" + TOKEN + "&t=thumbhelp"));
    }

    @Test
    public void logOutAndBackHandControlToTheHost() throws Exception {
        ThumbnailActivity activity = openAlbum();
        // Logging out sends a single LOG_OUT broadcast and closes the album.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_log_out, 0);
        assertEquals(1, broadcasts(ThumbnailActivity.LOG_OUT).size());
        assertTrue(activity.isFinishing());

        // The vendor whose token asks for it is told when the user goes back.
        signIn("ann@example.com", "sunrise");
        android.content.SharedPreferences prefs = app.getSharedPreferences("cvAPAndroidPrefrences", 0);
        // The stored auth token in the cvAPAndroidPrefrences preferences is replaced before the
        // next album opens, so that album reads this token.
        prefs.edit().putString("authtoken", "AUTH_TOKEN_PLACEHOLDER_B").commit();
        ThumbnailActivity vendorActivity = openAlbum();
        vendorActivity.onBackPressed();
        assertEquals(1, broadcasts(ThumbnailActivity.GO_BACK).size());
        assertTrue(vendorActivity.isFinishing());
    }
}
