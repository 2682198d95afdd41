/*
 * Settings screen that restores two checkboxes from the app's SharedPreferences and writes each
 * change back under "miles" and "highspeed". It loads the same three interstitial SDKs as the
 * launcher, and both checkbox changes and the back key trigger an interstitial once the time
 * constant has passed. The close view finishes the activity without an ad.
 */
package us.LanveRia.NumberLocator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.base.Appnext;
import com.appnext.core.callbacks.OnAdClosed;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.UnityAds;

public class OptionsSettings extends Activity {

    private static final String ADMOBAds = "ca-app-pub-0000000000000000/0000000000";
    private static final String ADMOBAppID = "ca-app-pub-0000000000000000~0000000000";
    private static final String UNITYID = "0000000";
    private static final String APPNEXTID = "00000000-0000-0000-0000-000000000000";
    /**
     * Same epoch-millisecond gate as in OnlyOne; both copies must match for the two screens to
     * start ads at the same moment.
     */
    private static final long time = 1591855200000L;// ads are shown only after this moment
    private Context c = this;
    private ImageView close;
    private InterstitialAd mInterstitialAd;
    private Interstitial interstitial_Ad;
    private CheckBox checkBox1, checkBox2, checkBox3, checkBox4;
    private SharedPreferences prefs;

    /**
     * Shows the first ready interstitial in the order AdMob, Unity Ads, Appnext, or nothing if
     * none is ready or the gate has not passed.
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
        // Only the AdMob branch finishes the activity, after that ad closes; the other branches
        // just show an ad.
        if (System.currentTimeMillis() > time) {
            if (mInterstitialAd.isLoaded()) {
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
        // Uses the package name as the file name, the same preferences file OnlyOne uses.
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MobileAds.initialize(this, ADMOBAppID);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(ADMOBAds);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloads after each close so later checkbox changes can show another AdMob ad.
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
        setContentView(R.layout.options);

        checkBox1 = findViewById(R.id.checkBox1);
        // Restoring the state before the listener is attached keeps this setChecked from showing
        // an ad or rewriting the preference; both default to false.
        checkBox1.setChecked(prefs.getBoolean("miles", false));
        checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ads();
                // commit() writes synchronously, so the value is stored before the listener
                // returns.
                prefs.edit().putBoolean("miles", b).commit();
            }
        });
        checkBox2 = findViewById(R.id.checkBox2);
        checkBox2.setChecked(prefs.getBoolean("highspeed", false));
        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ads();
                prefs.edit().putBoolean("highspeed", b).commit();
            }
        });

        // Finishes directly, skipping the interstitial that the back key shows.
        close = findViewById(R.id.qq);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
