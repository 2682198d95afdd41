/*
 * Launcher screen that shows a loading dialog, tries to show a fullscreen promotional image
 * fetched from the web, and otherwise falls back to a bundled promotional image or a network
 * interstitial. onCreate starts three interstitial SDKs, runs ShowFullscreenHouseAds in the
 * background, and after five seconds dismisses the loading dialog and calls showOfflineAds if
 * showFullscreen has not run yet. The flags showedFromInternet, showedOffline and paused are
 * shared by these paths and gate each display, and every ad display also waits for the time
 * constant to pass. The Open button leads, through a rating prompt and a location permission
 * request, to ChoosingNumber, and Settings opens OptionsSettings.
 */
package us.LanveRia.NumberLocator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClosed;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class OnlyOne extends Activity {

    /**
     * Parallel to houseIcons: the same index picks a package and the bundled image that advertises
     * it, so both arrays must keep the same length and order.
     */
    public static final String[] housePackages = new String[]{"com.PrimeGames.GhostDetector", "com.PrimeGames.ClapPhoneFinder",
            "com.PrimeGames.StunGun", "com.PrimeGames.CatLaser"};
    public static final int[] houseIcons = new int[]{R.drawable.ads2, R.drawable.ads4, R.drawable.ads1, R.drawable.ads3};
    public static final String ADMOBAppID = "ca-app-pub-0000000000000000~0000000000";
    public static final String ADMOBAds = "ca-app-pub-0000000000000000/0000000000";
    public static final String UNITYID = "0000000";
    public static final String APPNEXTID = "00000000-0000-0000-0000-000000000000";
    public static final String privacyPolicy = "https://policy.example/privacy";
    /**
     * Compared against System.currentTimeMillis(), so it is an epoch time in milliseconds; before
     * it, ads(), onBackPressed and both promotional paths do nothing.
     */
    public static final long time = 1591855200000L;// ads are shown only after this moment
    /**
     * Field initializer runs with the instance already created, so c is this activity; the
     * anonymous listeners and the inner AsyncTask use it as Context and cast it to Activity.
     */
    private Context c = this;
    private ImageView settings, about, open;
    private boolean  paused = false;
    private InterstitialAd mInterstitialAd;
    private Interstitial interstitial_Ad;
    /**
     * Set by showFullscreen, whichever path called it; the five-second timer reads it to skip the
     * bundled fallback.
     */
    private boolean showedFromInternet = false;
    private SharedPreferences prefs;
    private ProgressDialog progress;
    /**
     * Makes showOfflineAds run at most once, since both the timer and onPostExecute may call it.
     */
    boolean showedOffline=false;

    /**
     * Waterfall across the three SDKs: the AdMob interstitial if loaded, else Unity Ads if ready,
     * else the Appnext interstitial; at most one is shown and nothing happens if none is ready.
     */
    private void ads() {
        if (System.currentTimeMillis() > time) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else if (UnityAds.isReady()) {
                UnityAds.show(this);
            } else if (interstitial_Ad.isAdLoaded()) {
                interstitial_Ad.showAd();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same waterfall as ads(), but only the AdMob branch finishes the activity, from its close
        // callback; the Unity and Appnext branches only show an ad.
        if (System.currentTimeMillis() > time) {
            if (mInterstitialAd.isLoaded()) {
                // Replaces the listener set in onCreate, so once this ad closes the activity
                // finishes.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        finish();
                    }
                });
                mInterstitialAd.show();
            } else if (UnityAds.isReady()) {
                UnityAds.show(this);
            } else if (interstitial_Ad.isAdLoaded()) {
                interstitial_Ad.showAd();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MobileAds.initialize(this, ADMOBAppID);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ADMOBAds);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading on close keeps an interstitial ready for the next ads() call.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        UnityAds.initialize(this, UNITYID, null);
        Appnext.init(this);
        interstitial_Ad = new Interstitial(this, APPNEXTID);
        interstitial_Ad.loadAd();
        interstitial_Ad.setOnAdClosedCallback(new OnAdClosed() {
            @Override
            public void onAdClosed() {
                interstitial_Ad.loadAd();
            }
        });
        setContentView(R.layout.onlyone);

        progress = ProgressDialog.show(this, "Loading", "", true);
        // The web fetch only starts after the time gate; the timer below still runs either way to
        // dismiss the loading dialog.
        if (System.currentTimeMillis() > time) {
            new ShowFullscreenHouseAds().execute("");
        }
        // Gives the background fetch five seconds; if showFullscreen has not run by then, the
        // bundled fallback is used.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAvailable())
                    Toast.makeText(c, "Turn on the Internet to enjoy all features of the app", Toast.LENGTH_LONG).show();
                // Swallows failures, since showFullscreen may already have dismissed the dialog.
                try {
                    progress.dismiss();
                } catch (Exception e) {
                }
                if (!showedFromInternet) {
                    if (System.currentTimeMillis() > time) {
                        showOfflineAds();
                    }
                }
            }
        }, 5000);

        open = findViewById(R.id.qq);
        settings = findViewById(R.id.ww);
        about = findViewById(R.id.qwe);

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap goes straight to clickedRunApp; later taps show the rating prompt
                // until the user answers yes, which stores "rate"; answering no runs the app but
                // keeps asking on later taps.
                if (prefs.getBoolean("OpeningFirstTime", true)) {
                    clickedRunApp();
                } else {
                    if (!prefs.getBoolean("rate", false)) {
                        new AlertDialog.Builder(c)
                                .setTitle("Rating question")
                                .setMessage("Can you help us by giving us a good rating on Google Play?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse("market://details?id=" + c.getPackageName()));
                                            startActivity(i);
                                        } catch (Exception e) {
                                            // Reached when no activity can handle the market URI.
                                            ads();
                                        }
                                        prefs.edit().putBoolean("rate", true).commit();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        clickedRunApp();
                                    }
                                })
                                .show();
                    } else clickedRunApp();
                }
                // Written after every tap, so only the very first tap skips the rating prompt.
                prefs.edit().putBoolean("OpeningFirstTime", false).commit();
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), OptionsSettings.class);
                startActivity(i);
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(c, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(c);
                }
                builder.setTitle("ABOUT")
                        .setCancelable(false)
                        .setMessage("Application made by Example Apps. You can read our privacy policy under the link: " + privacyPolicy)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ads();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
    }

    /**
     * Request code 1 must match the case handled in onRequestPermissionsResult, which starts
     * ChoosingNumber once both location permissions are granted.
     */
    private void clickedRunApp() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (!hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, 1);
        else
            startActivity(new Intent(getApplicationContext(), ChoosingNumber.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Re-checks the actual grant state of the returned permissions instead of reading
                // grantResults.
                if (hasPermissions(c, permissions)) {
                    startActivity(new Intent(getApplicationContext(), ChoosingNumber.class));
                } else {
                    Toast.makeText(this, "Application needs all permissions to be granted", Toast.LENGTH_LONG).show();
                    // A denial requests the permissions again while the system still asks for one
                    // of them. After "Don't ask again" the next Open tap asks instead.
                    for (String permission : permissions)
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            clickedRunApp();
                            break;
                        }
                }
                break;
        }
    }

    /**
     * Returns true below Android M, where permissions are granted at install, and also when
     * context or permissions is null; otherwise returns false on the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks one of the four bundled promotions at random, for example index 2 gives
     * housePackages[2] with houseIcons[2]; if that package is already installed it shows a network
     * interstitial instead. The flag is set even when paused skips the display.
     */
    private void showOfflineAds() {
        if(showedOffline) return;
        showedOffline=true;
        int index = (new Random()).nextInt(houseIcons.length);
        if (!paused) {
            if (!isPackageInstalled(housePackages[index])) {
                showFullscreen(null, housePackages[index], houseIcons[index]);
            } else {
                ads();
            }
        }
    }

    /**
     * Downloads a page naming the advertised package and, if that package is not installed, its
     * fullscreen image; onPostExecute shows it or falls back to showOfflineAds.
     */
    public class ShowFullscreenHouseAds extends AsyncTask<String, Void, Boolean> {

        private Bitmap bitmap;
        private String pageUrl = "http://houseads.example/fullscreenad.html";
        private String imageUrl = "http://houseads.example/fullscreenad.jpg";
        private String houseAdPackage;

        /**
         * Unlike the outer method, catches any exception, so every lookup failure counts as not
         * installed.
         */
        private boolean isPackageInstalled(String packagename) {
            try {
                c.getPackageManager().getPackageInfo(packagename, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(String... webs) {
            // true means "fall back to bundled ads". It becomes false only when the advertised
            // package is not installed, the activity is not finishing and the image was fetched.
            boolean err = true;
            boolean downloadFailed = true;
            String source;
            try {
                // Lines are joined without separators, so the page's text is read as one string.
                source = downloadUrl(new URL(pageUrl));
                downloadFailed = false;
            } catch (Exception e) {
                source = null;
            }
            try {
                // the advertised package is the part of the page before '?'
                houseAdPackage = source.split("\\?")[0];
                if (!isPackageInstalled(houseAdPackage)) {
                    if (!((Activity) c).isFinishing()) {
                        if (source != null && !((Activity) c).isFinishing()) {
                            // If the image fetch fails, bitmap stays null and the bundled ads are
                            // used instead.
                            bitmap = getBitmapFromURL(imageUrl);
                        }
                        err = bitmap == null;
                    } else err = downloadFailed;
                }
            } catch (Exception ex) {
            } catch (Error er) {
            }
            return err;
        }

        @Override
        protected void onPostExecute(Boolean err) {
            super.onPostExecute(err);
            // Both branches re-check isFinishing because the activity may have closed while the
            // download ran.
            if (!err) {
                // drawableResource 0 is never used here, since showFullscreen prefers the non-null
                // bitmap.
                if (!((Activity) c).isFinishing()) showFullscreen(bitmap, houseAdPackage, 0);
            } else {
                if (!((Activity) c).isFinishing()) showOfflineAds();
            }
        }

        /**
         * Returns null on any exception; BitmapFactory.decodeStream also returns null for data it
         * cannot decode, so callers treat null as failure.
         */
        public Bitmap getBitmapFromURL(String strURL) {
            try {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Throws IOException if the connection fails; the reader is closed in finally even when a
         * read fails. Line breaks are dropped, so "a\nb" gives "ab".
         */
        private String downloadUrl(URL toDownload) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(toDownload.openStream()));
            String inputLine;
            String html = "";
            try {
                while ((inputLine = in.readLine()) != null)
                    html += inputLine;
            } finally {
                in.close();
            }
            return html;
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onPause() {
        // Nothing in this class resets paused, so after the first pause showFullscreen and
        // showOfflineAds stop displaying for this activity instance.
        paused = true;
        super.onPause();
    }

    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows either the downloaded bitmap or the bundled drawable in a non-cancelable dialog;
     * tapping the image opens the package's store page, and only the image or the cancel view
     * closes it.
     */
    private void showFullscreen(Bitmap bitmap, final String packageName, int drawableResource) {
        try {
            progress.dismiss();
        } catch (Exception e) {
        }
        // Set even when paused skips the dialog, so the timer never adds a second promotion.
        showedFromInternet = true;
        if (!paused) {
            AlertDialog.Builder factory = new AlertDialog.Builder(this);
            final AlertDialog dialog = factory.create();
            View layout = getLayoutInflater().inflate(R.layout.myads, null);
            dialog.setView(layout);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.show();
            // Looked up after show(), because the dialog builds its view hierarchy when it is
            // first shown.
            ImageView image = dialog.findViewById(R.id.q);
            if (bitmap != null) image.setImageBitmap(bitmap);
            else image.setImageResource(drawableResource);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + packageName));
                        startActivity(i);
                    } catch (Exception e) {
                        ads();
                    }
                    dialog.dismiss();
                }
            });
            ImageView cancel = dialog.findViewById(R.id.w);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn) {
                    dialog.dismiss();
                }
            });
        }
    }
}
