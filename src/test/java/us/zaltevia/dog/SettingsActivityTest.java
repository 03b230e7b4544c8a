/*
 * Tests SettingsActivity, which stops MainService when it opens, shows the stored time,
 * transparency and hide choices as checked buttons, and writes each choice to shared preferences
 * as it is clicked. A custom time comes from a text field and is saved on leaving, either by
 * tapping textView2, which returns to MainActivity, or by pressing back. A value that is not a
 * number keeps the screen open and shows a "Wrong input" dialog.
 */
package us.zaltevia.dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private boolean checked(SettingsActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void opensWithStoredValuesAndStoresEachChoice() {
        // A time of 10 checks radioButton2, and a transparency of 2 checks radioButton6.
        prefs.edit().putInt("time", 10).putInt("transparency", 2).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(checked(activity, R.id.radioButton2) && checked(activity, R.id.radioButton6));
        assertFalse(checked(activity, R.id.checkBox1) || checked(activity, R.id.radioButton1));
        assertEquals(View.VISIBLE, ((ImageView) activity.findViewById(R.id.ad1)).getVisibility());

        // Each click is stored at once: radioButton1 sets time 0, radioButton5 sets transparency
        // 1, and checkBox1 sets hide to true.
        activity.findViewById(R.id.radioButton1).performClick();
        activity.findViewById(R.id.radioButton5).performClick();
        activity.findViewById(R.id.checkBox1).performClick();
        assertFalse(checked(activity, R.id.radioButton2) || checked(activity, R.id.radioButton6));
        assertEquals(0, prefs.getInt("time", -1));
        assertEquals(1, prefs.getInt("transparency", -1));
        assertTrue(prefs.getBoolean("hide", false));

        // radioButton3 selects a custom time read from editText1, and tapping textView2 saves 42,
        // starts MainActivity and finishes.
        activity.findViewById(R.id.radioButton3).performClick();
        ((EditText) activity.findViewById(R.id.editText1)).setText("42");
        activity.findViewById(R.id.textView2).performClick();
        assertEquals(42, prefs.getInt("time", -1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customTimeMustBeANumberToLeave() {
        // A stored 42 opens on the custom button with the number filled in.
        prefs.edit().putInt("time", 42).commit();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        EditText seconds = activity.findViewById(R.id.editText1);
        assertTrue(checked(activity, R.id.radioButton3));
        assertEquals("42", seconds.getText().toString());

        // An empty field is not a number, so back raises a dialog and the screen stays open.
        seconds.setText("");
        activity.onBackPressed();
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong input", shadowOf(wrong).getTitle().toString());
        assertFalse(activity.isFinishing());

        // A valid number is saved on back, and the screen finishes.
        seconds.setText("7");
        activity.onBackPressed();
        assertEquals(7, prefs.getInt("time", -1));
        assertTrue(activity.isFinishing());
    }
}
