/*
 * Robolectric tests for the settings screen. Its two check boxes must show the stored miles and
 * highspeed flags, each click must store the new value at once, and both the close icon and back
 * must finish the screen.
 */
package us.LanveRia.NumberLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same private, package-named preferences file that the screen is expected to read
     * and write.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    private OptionsSettings open() {
        return Robolectric.buildActivity(OptionsSettings.class).setup().get();
    }

    @Test
    public void checkBoxesShowAndStoreTheSettings() {
        // Only miles is stored, so the first box starts checked and the absent highspeed leaves
        // the second unchecked.
        prefs.edit().putBoolean("miles", true).commit();
        OptionsSettings options = open();
        CheckBox miles = options.findViewById(R.id.checkBox1);
        CheckBox highSpeed = options.findViewById(R.id.checkBox2);
        assertTrue(miles.isChecked());
        assertFalse(highSpeed.isChecked());

        // Each click toggles its box, and the preferences are read straight after, so the screen
        // has to store the value on the click itself.
        miles.performClick();
        highSpeed.performClick();
        assertEquals(false, prefs.getBoolean("miles", true));
        assertEquals(true, prefs.getBoolean("highspeed", false));

        // A fresh instance has to read back what the clicks stored.
        OptionsSettings reopened = open();
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkBox2)).isChecked());
    }

    @Test
    public void closeIconAndBackCloseTheScreen() {
        OptionsSettings closed = open();
        // The R.id.qq icon on this screen closes it.
        closed.findViewById(R.id.qq).performClick();
        assertTrue(closed.isFinishing());

        OptionsSettings back = open();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
