package us.LanveRia.NumberLocator;

import android.app.Activity;

/**
 * The screen that Open leads to once both location permissions are granted.
 */
public class ChoosingNumber extends Activity {
}
