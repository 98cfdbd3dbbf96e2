package com.android.amazingpicturesandroidlibrary;

import android.app.Application;
import android.content.Intent;

import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AlbumService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in album service afresh for each test and signs Ann in, as a host app leaves
 * the account in settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static final String TOKEN = "test-vendor-token";
    protected Application app;
    protected AlbumService service;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = AlbumService.start(app.getString(R.string.cv_webservice_url));
        signIn("ann@example.com", "sunrise");
    }

    @After
    public void stopStandIn() throws Exception {
        AlbumService.stop();
    }

    protected void signIn(String email, String password) {
        AmazingPictureSettings settings = new AmazingPictureSettings(app);
        // Every sign-in stores the same TOKEN, so accounts differ only by email and password.
        settings.setAuthToken(TOKEN);
        settings.setUCVEmail(email);
        settings.setUCVPassword(password);
        settings.saveSettings();
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric records the broadcasts sent from the application. This keeps those with the
        // given action, in their recorded order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
