// The app's start. Android is the app's host, and here Robolectric plays it: this opens the
// manifest's launcher activity as Android does (create, start, resume) and prints what its
// screen shows. It is run by `mvn -q test-compile exec:exec`, not by the tests.
package zalmedex.parentcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The runner gives the class an Android environment even when main starts it by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Running the class through JUnitCore is what starts the Robolectric runner, so main
        // cannot simply call open() itself.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 on success and 1 on failure, so the build command fails when the launch
        // does.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks as MAIN/LAUNCHER; with none, launch is null and
        // the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Goes no further than resume, which is the point a user would first see the screen.
        Activity screen = Robolectric.buildActivity(launcher, launch).create().start().resume().get();
        System.out.println(screen.getTitle());
        // Prints the admin status, the timer and the button text, one per line.
        for (int id : new int[] {R.id.adminstatus, R.id.tvtimer, R.id.btnLock}) {
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
    }
}
