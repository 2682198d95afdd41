/*
 * Launches the app the way a launcher does, lets five seconds pass and prints what is on screen,
 * and it asserts nothing. The launcher entry is resolved from the manifest and built by class
 * name, so whichever activity the manifest names is started. The house-ad server runs throughout
 * and is stopped at the end.
 */
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import houseads.HouseAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a launcher does, with Robolectric as its host and the house-ad stand-in
 * server running: the manifest's launcher entry is resolved and started, five seconds pass, and
 * what the screen then shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = HouseAdServer.start(HouseAdServer.WWW);
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the class from the launch intent means a change to the manifest's launcher
        // entry changes what starts here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Fifty rounds of a 100 ms real sleep and a 100 ms looper advance give 5 s of both wall
        // time and app time, so the download thread and timed tasks can both finish.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
        }
        System.out.println("screen: " + activity.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = "none";
        if (dialog != null && dialog.isShowing()) {
            ImageView image = dialog.findViewById(us.LanveRia.NumberLocator.R.id.q);
            Drawable ad = image == null ? null : image.getDrawable();
            // A showing dialog without the R.id.q image or its drawable is printed by its class
            // name, for example ProgressDialog. Otherwise the image's intrinsic size is printed.
            shown = ad == null ? dialog.getClass().getSimpleName()
                    : "house ad, image " + ad.getIntrinsicWidth() + "x" + ad.getIntrinsicHeight();
        }
        System.out.println("dialog: " + shown);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // stop(0) closes the server without waiting, and the proxy properties it set stay in
        // place.
        server.stop(0);
    }
}
