/*
 * Exercises the main screen under Robolectric: its fullscreen window and settings summary, the
 * start tap that posts a notification, starts MainService and goes home, the rating prompt, the
 * about dialog and the promoted row. Each test launches MainActivity with the launcher intent and
 * steers it through the shared preferences file named after the package, which the app also reads.
 * AsyncTask work is held on a paused executor, so the promo list never downloads and the row keeps
 * its built-in entries. Started services and activities are read from Robolectric's queues, and
 * each read consumes one entry.
 */
package us.zaltevia.dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The promo list download stays queued: these tests reach no server.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private Notification lastNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, which is where the start tap's notifications
        // are found.
        return shadowOf(nm).getNotification(0);
    }

    /**
     * Each call removes the entry it returns and gives null once the queue is empty, which the
     * delayed-start check relies on.
     */
    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * AlertDialog delivers button clicks through a handler message, so idling the main looper is
     * what runs the listener.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsControlsAndSettingsSummary() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        TextView info = activity.findViewById(R.id.info);

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3}) {
            TextView control = activity.findViewById(id);
            assertTrue(control.getText().length() > 0);
            // Each control must use a font other than the default one.
            assertNotEquals(Typeface.DEFAULT, control.getTypeface());
        }
        assertEquals("Will appear immediately\nWithout transparency\nWith icon on notification bar",
                info.getText().toString());

        prefs.edit().putInt("time", 25).putInt("transparency", 3).putBoolean("hide", true).commit();
        // The summary is rebuilt on resume, so pausing and resuming picks up the new values. A
        // time of 25 gives the delay line, hide gives the no-icon line, and transparency 3 adds no
        // line at all.
        controller.pause().resume();
        assertEquals("Will appear after 25 seconds\nWithout icon on notification bar",
                info.getText().toString());
    }

    @Test
    public void startTapPostsNotificationStartsServiceAndGoesHome() {
        MainActivity activity = launch().get();
        // Marking the app rated keeps the second tap below from opening the rating prompt, so both
        // taps go straight to the animation.
        prefs.edit().putBoolean("rated", true).commit();

        activity.findViewById(R.id.textView1).performClick();
        assertEquals(R.drawable.ic_launcher, lastNotification().getSmallIcon().getResId());
        assertEquals(MainService.class.getName(), nextStartedService().getComponent().getClassName());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // With time 10, the service starts ten seconds after the tap: nothing is queued after 9 s
        // of looper time, and the service appears after the tenth second. Hide swaps the small
        // icon for the empty drawable.
        prefs.edit().putInt("time", 10).putBoolean("hide", true).commit();
        activity.findViewById(R.id.textView1).performClick();
        assertEquals(R.drawable.empty, lastNotification().getSmallIcon().getResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(nextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void everySecondTapAsksForRatingUntilRated() {
        MainActivity activity = launch().get();
        View start = activity.findViewById(R.id.textView1);

        // Taps alternate: the first and third start the animation directly, while the second and
        // fourth open the rating prompt.
        start.performClick();
        nextStartedService(); // the first tap starts the animation without asking
        start.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        // Declining the rating still starts the animation.
        assertEquals(MainService.class.getName(), nextStartedService().getComponent().getClassName());

        start.performClick();
        start.performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing the queue leaves only what the positive button starts, so the market intent is
        // the one read next.
        shadowOf(activity).clearNextStartedActivities();
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=us.zaltevia.dog",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rated", false));

        // Once the app is rated, further taps show no new prompt, so the latest dialog is still
        // the old one.
        start.performClick();
        start.performClick();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationReopensMainScreenWhichStopsTheAnimation() {
        launch().get().findViewById(R.id.textView1).performClick();
        Notification notification = lastNotification();
        assertSame(notification.contentIntent, notification.actions[0].actionIntent);

        // Building the activity from the saved intent does what tapping the notification does, and
        // the new main screen must stop MainService.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, reopen).setup();
        assertEquals(MainService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aboutDialogShowsAnAdOnOk() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.textView3).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About app", shadowOf(about).getTitle().toString());
        // The OK button shows an ad, which StartAppAd.showAd surfaces as an "Ad" toast.
        press(about, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promotedRowSkipsInstalledAppsAndOpensStorePage() {
        PackageInfo installed = new PackageInfo();
        // Installing packs[1] makes the row skip it, so every slot from the second on moves one
        // entry along, and ad2 opens the store page of packs[2].
        installed.packageName = MainActivity.packs[1];
        shadowOf(app.getPackageManager()).installPackage(installed);
        MainActivity activity = launch().get();

        int[] slots = {R.id.ad1, R.id.ad2, R.id.ad3, R.id.ad4};
        int[] expected = {R.drawable.cat, R.drawable.party, R.drawable.monkey, R.drawable.cigarette};
        for (int i = 0; i < slots.length; i++) {
            ImageView slot = activity.findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            assertEquals(expected[i], shadowOf(slot.getDrawable()).getCreatedFromResId());
        }
        activity.findViewById(R.id.ad2).performClick();
        assertEquals("market://details?id=" + MainActivity.packs[2],
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesTheMainScreen() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
