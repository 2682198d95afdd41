/*
 * Robolectric tests for OnlyOne, the screen the launcher opens: its loading dialog and ads, its
 * house-ad dialog, its three buttons and back, checked through the screens, dialogs and toasts
 * that follow. Each test launches it through the package's launch intent with launch(), which
 * keeps the controller so a test can pause or destroy one instance before launching another.
 * House-ad downloads go over HTTP through the proxy named in system properties, which is either a
 * silent local socket or a HouseAdServer that a test starts before launch. The ad SDK classes used
 * here fill loads at once, and their show reports the ad closed at once.
 */
package us.LanveRia.NumberLocator;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.appnext.ads.interstitial.Interstitial;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.ads.UnityAds;

import houseads.HouseAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OnlyOneTest {

    /**
     * The order matters: answerLocationRequest asserts that the screen asks for fine and then
     * coarse location, and it answers in that same order.
     */
    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    /**
     * Gives HouseAdServer an empty folder or one holding files a test writes, and JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode. Tests write flags such as OpeningFirstTime here before launch and
     * read rate here afterwards, so this file is the one these flags go through.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    /**
     * A listening socket that nothing ever accepts from or answers, so a proxied request connects
     * and then waits for a reply that never comes.
     */
    private ServerSocket silentHouseAds;
    private HttpServer houseAds;
    /**
     * Kept by launch() so that tests can drive the lifecycle, for example pause before five
     * seconds pass or destroy before the next launch.
     */
    private ActivityController<OnlyOne> controller;
    /**
     * Because InterstitialAd.show calls onAdClosed at once, this counts the AdMob ads the screen
     * shows.
     */
    private int adMobAdsClosed;

    /** Unless a test starts the house-ad server, the download hangs until the test ends. */
    @Before
    public void houseAdsSilent() throws Exception {
        // Port 0 takes any free port, the backlog is 50 and only loopback is bound.
        silentHouseAds = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // These are the standard http.proxyHost and http.proxyPort properties. HouseAdServer.start
        // sets the same two, so a server started later in a test takes over from this socket.
        System.setProperty("http.proxyHost", silentHouseAds.getInetAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(silentHouseAds.getLocalPort()));
    }

    @After
    public void stopHouseAds() throws Exception {
        silentHouseAds.close();
        // stop(0) does not wait for exchanges still in progress.
        if (houseAds != null) houseAds.stop(0);
    }

    private OnlyOne launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry is OnlyOne before building it.
        assertEquals(OnlyOne.class.getName(), launch.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so whatever the screen
        // schedules on launch is already queued.
        controller = Robolectric.buildActivity(OnlyOne.class, launch).setup();
        return controller.get();
    }

    private static Object field(Activity activity, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the named field has to be
        // declared in OnlyOne, not in a superclass.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private void countAdMobAds(Activity activity) throws Exception {
        ((InterstitialAd) field(activity, "mInterstitialAd")).setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adMobAdsClosed++;
            }
        });
    }

    private static Dialog houseAdShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not showing or lacks the image view, for example
        // while the loading ProgressDialog is still the latest dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.q) != null ? dialog : null;
    }

    /** Waits up to 5 s of real time for the download, without moving the app's clock. */
    private static Dialog awaitHouseAd() throws InterruptedException {
        // At most 100 rounds of 50 ms, which is 5 s. Each idle() runs only the main-thread tasks
        // already due, so work that the download thread posts is run, while anything the screen
        // posts with a delay stays queued.
        for (int i = 0; i < 100 && houseAdShown() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return houseAdShown();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package is enough for the package manager to report it as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String startedStorePackage(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market", started.getData().getScheme());
        return started.getData().getQueryParameter("id");
    }

    private static Intent assertStarted(Class<? extends Activity> screen, Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private void clickDialogButton(int which) {
        // Idling afterwards runs whatever the click posted to the main thread before the test
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void launcherOpensFullScreenLoadingAndAdsThenWarnsWithoutNetwork() throws Exception {
        OnlyOne activity = launch();

        // The screen must run full screen and show the three buttons that later tests click.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.findViewById(R.id.qq));
        assertNotNull(activity.findViewById(R.id.ww));
        assertNotNull(activity.findViewById(R.id.qwe));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // All three ads are expected to be loaded right after launch, because each ad class here
        // fills a load at once.
        assertTrue(((InterstitialAd) field(activity, "mInterstitialAd")).isLoaded());
        assertTrue(UnityAds.isReady());
        assertTrue(((Interstitial) field(activity, "interstitial_Ad")).isAdLoaded());

        // With no active network, the loading dialog must be gone and the warning toast shown once
        // five seconds of app time have passed.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertFalse(loading.isShowing());
        assertEquals("Turn on the Internet to enjoy all features of the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedHouseAdOpensItsStorePage() throws Exception {
        // Started before launch, so the proxy properties already point at it when the download
        // begins.
        houseAds = HouseAdServer.start(HouseAdServer.WWW);
        OnlyOne activity = launch();

        Dialog ad = awaitHouseAd();
        ImageView image = ad.findViewById(R.id.q);
        // A width of 300 shows the dialog holds the downloaded image rather than a bundled icon.
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertEquals("com.example.advertised", startedStorePackage(activity));
        assertFalse(ad.isShowing());
    }

    @Test
    public void bundledHouseAdAfterFiveSecondsMatchesItsPackageAndCancels() throws Exception {
        // No server is started, so the download waits on the silent socket and only the
        // five-second path can produce the dialog.
        OnlyOne activity = launch();
        ShadowLooper.idleMainLooper(5, SECONDS);

        Dialog ad = houseAdShown();
        ImageView image = ad.findViewById(R.id.q);
        image.performClick();
        // housePackages and houseIcons are parallel arrays. Whichever package the click opens, the
        // icon at the same index must be the one shown.
        int index = Arrays.asList(OnlyOne.housePackages).indexOf(startedStorePackage(activity));
        assertEquals(OnlyOne.houseIcons[index], shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(ad.isShowing());
    }

    @Test
    public void bundledHouseAdWhenDownloadFailsOrNamesAnInstalledApp() throws Exception {
        // The empty folder makes the server answer 404 for every file, so the download fails.
        houseAds = HouseAdServer.start(folder.getRoot());
        OnlyOne failed = launch();
        Dialog cancelled = awaitHouseAd();
        // The R.id.w button dismisses the ad without starting anything.
        cancelled.findViewById(R.id.w).performClick();
        assertFalse(cancelled.isShowing());
        assertNull(shadowOf(failed).getNextStartedActivity());
        // Destroys the first instance so the second launch is what the rest of the test observes.
        controller.pause().stop().destroy();

        install("com.example.installed");
        // The served page names a package that is now installed, so the screen must fall back to
        // one of its bundled packages.
        Files.writeString(new File(folder.getRoot(), "fullscreenad.html").toPath(), "com.example.installed?from=houseads");
        OnlyOne activity = launch();
        Dialog ad = awaitHouseAd();
        ad.findViewById(R.id.q).performClick();
        assertTrue(Arrays.asList(OnlyOne.housePackages).contains(startedStorePackage(activity)));
    }

    @Test
    public void noHouseAdAfterAPauseNorForInstalledAppsWhichGetAnInterstitial() throws Exception {
        launch();
        // A pause before five seconds pass must keep the house ad from appearing.
        controller.pause();
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertNull(houseAdShown());
        controller.stop().destroy();

        // With every bundled package installed, there is nothing left to advertise, so exactly one
        // AdMob interstitial is expected in place of the house ad.
        for (String housePackage : OnlyOne.housePackages) install(housePackage);
        OnlyOne activity = launch();
        countAdMobAds(activity);
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertNull(houseAdShown());
        assertEquals(1, adMobAdsClosed);
    }

    @Test
    public void openWithPermissionsStartsChoosingNumber() {
        // Granting both permissions before launch lets the first Open tap go straight to
        // ChoosingNumber.
        shadowOf(app).grantPermissions(LOCATION);
        OnlyOne activity = launch();

        activity.findViewById(R.id.qq).performClick();
        Intent started = assertStarted(ChoosingNumber.class, activity);
        assertNotNull(Robolectric.buildActivity(ChoosingNumber.class, started).setup().get().getWindow().getDecorView());
    }

    @Test
    public void laterOpenTapsAskForARatingUntilItIsGiven() {
        shadowOf(app).grantPermissions(LOCATION);
        // Marking the first opening as done makes each Open tap show the rating dialog first.
        prefs.edit().putBoolean("OpeningFirstTime", false).commit();
        OnlyOne activity = launch();
        activity.findViewById(R.id.qq).performClick();
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertStarted(ChoosingNumber.class, activity);
        // The negative button still opens ChoosingNumber, but it leaves rate unset, so the next
        // tap asks again.
        assertFalse(prefs.getBoolean("rate", false));

        activity.findViewById(R.id.qq).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getPackageName(), startedStorePackage(activity));
        // Rating opens the app's own store page instead of ChoosingNumber.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(prefs.getBoolean("rate", false));

        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.qq).performClick();
        // Once rate is true, a tap must not show a new dialog, so the latest dialog stays the old
        // one.
        assertEquals(rating, ShadowAlertDialog.getLatestAlertDialog());
        assertStarted(ChoosingNumber.class, activity);
    }

    /** Answers the screen's pending permission request as the system does, after checking what it asked. */
    private static void answerLocationRequest(Activity activity, int fine, int coarse) {
        // Robolectric records a permission request as a started ACTION_REQUEST_PERMISSIONS intent,
        // and this consumes it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(LOCATION, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // receiveResult hands the screen the results in the order of LOCATION: fine first, then
        // coarse.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{fine, coarse}));
    }

    @Test
    public void deniedPermissionsAreAskedAgainUnlessTheSystemNoLongerAsksAndGrantedOnesOpenChoosingNumber() {
        OnlyOne activity = launch();
        activity.findViewById(R.id.qq).performClick();

        // "Don't ask again": the system would deny any new request at once.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Coarse is denied and no rationale is set, so the screen must show the toast and start
        // nothing, not even a new request.
        answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("Application needs all permissions to be granted", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.qq).performClick();
        // This tap shows a dialog first, and its negative button lets the tap go on to a fresh
        // permission request.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // With a rationale pending for coarse, the denial must lead to the toast and to another
        // request, which the next answer consumes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("Application needs all permissions to be granted", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(LOCATION);
        answerLocationRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertStarted(ChoosingNumber.class, activity);
    }

    @Test
    public void settingsOpensOptions() {
        OnlyOne activity = launch();
        activity.findViewById(R.id.ww).performClick();
        // Settings must start OptionsSettings.
        assertStarted(OptionsSettings.class, activity);
    }

    @Test
    public void aboutShowsThePrivacyPolicyAndItsOkTriesAnAd() throws Exception {
        OnlyOne activity = launch();
        countAdMobAds(activity);
        activity.findViewById(R.id.qwe).performClick();

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ABOUT", shadowOf(about).getTitle().toString());
        // The message must end with OnlyOne.privacyPolicy, and the OK button must show one AdMob
        // ad, which the listener counts.
        assertTrue(shadowOf(about).getMessage().toString().endsWith(OnlyOne.privacyPolicy));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, adMobAdsClosed);
    }

    @Test
    public void backClosesTheScreenOnceTheAdIsClosed() {
        OnlyOne activity = launch();
        // Because the ad closes at once, back is expected to finish the screen immediately.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
