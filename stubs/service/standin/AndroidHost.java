package standin;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of the Android system that runs the services an app starts: Robolectric
 * only records startService calls, and this runs them on the calling thread, in the order they
 * were started, delivering the broadcasts they send after each.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    /** Runs every started service, including those started while running; returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws ClassNotFoundException {
        int count = 0;
        for (Intent intent = next(); intent != null; intent = next()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
            }
            count++;
        }
        return count;
    }

    private static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
