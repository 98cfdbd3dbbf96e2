package example;

import android.app.Application;
import android.os.Looper;
import android.widget.GridView;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.home.ThumbnailActivity;
import com.android.amazingpicturesandroidlibrary.models.AmazingPicturesItem;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;
import com.android.amazingpicturesandroidlibrary.web.WebTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AlbumService;
import standin.AndroidHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example host app, run under Robolectric: it starts the stand-in album service, signs an
 * account of the stand-in's data in as a host app does, opens ThumbnailActivity, lets it load and
 * prints the action bar title and each grid cell's photo ID.
 * Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlbumService.start(app.getString(R.string.cv_webservice_url));

        AmazingPictureSettings settings = new AmazingPictureSettings(app);
        settings.setAuthToken("example-host-token");
        settings.setCVEmail("ann@example.com");
        settings.setCVPassword("sunrise");
        settings.saveSettings();
        new WebTask(app).execute(WebTask.Commands.VerifyAccount).get();
        shadowOf(Looper.getMainLooper()).idle();

        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class).setup().get();
        AndroidHost.runStartedServices();

        System.out.println(activity.getSupportActionBar().getTitle());
        GridView grid = activity.findViewById(R.id.thumbView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println(((AmazingPicturesItem) grid.getAdapter().getItem(i)).getPhotoID());
        }
    }
}
