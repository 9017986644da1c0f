/*
 * Robolectric tests for the root button's coin cost and its dialog sequence, and for the reminder
 * alarm that MainActivity sets. The alarm's receiver posts a notification that opens the device
 * screen with a 50 coin bonus. shown looks up a DialogFragment by tag and returns it only while
 * its dialog is showing, so null means the dialog is absent or dismissed.
 */
package root.com.voe;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;

import root.com.voe.data.managers.SharedPreferencesManager;
import root.com.voe.ui.activitis.MainActivity;
import root.com.voe.ui.activitis.RootDeviceActivity;
import root.com.voe.ui.dialogs.CompleteDialog;
import root.com.voe.ui.dialogs.FailDialog;
import root.com.voe.ui.dialogs.NotificationDialog;
import root.com.voe.ui.dialogs.RootingDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static root.com.voe.DeviceScreenTest.tap;
import static root.com.voe.TestSupport.freshStart;
import static root.com.voe.TestSupport.pass;
import static root.com.voe.TestSupport.settle;

/**
 * The root run, the reminder alarm and its notification bonus.
 */
@RunWith(RobolectricTestRunner.class)
public class RootingAndReminderTest {

    private Application app;

    @Before
    public void setUp() {
        freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    private static DialogFragment shown(RootDeviceActivity screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    @Test
    public void rootTakesFiveHundredAndRunsToCompletion() {
        SharedPreferencesManager.putUserCoins(520);
        RootDeviceActivity screen = Robolectric.buildActivity(RootDeviceActivity.class).setup().get();
        tap(screen, R.id.root_device_root_btn);
        settle();
        // Rooting costs 500, so 520 leaves 20.
        assertEquals(20, SharedPreferencesManager.getUserCoins());
        assertTrue(shown(screen, "rooting") instanceof RootingDialog);
        assertNull(shown(screen, "complete"));

        // About 6 s later the rooting dialog is replaced by the completion dialog.
        pass(Duration.ofSeconds(6));
        assertNull(shown(screen, "rooting"));
        assertTrue(shown(screen, "complete") instanceof CompleteDialog);
    }

    @Test
    public void rootNeedsFiveHundredCoins() {
        SharedPreferencesManager.putUserCoins(499);
        RootDeviceActivity screen = Robolectric.buildActivity(RootDeviceActivity.class).setup().get();
        tap(screen, R.id.root_device_root_btn);
        settle();
        // With 499 coins nothing is taken and the fail dialog is shown.
        assertEquals(499, SharedPreferencesManager.getUserCoins());
        assertTrue(shown(screen, "fail") instanceof FailDialog);
        assertNull(shown(screen, "rooting"));

        // putUserCoins adds to the stored balance: 499 + 1 = 500, exactly enough, leaving 0 after
        // the root.
        SharedPreferencesManager.putUserCoins(1);
        tap(screen, R.id.root_device_root_btn);
        settle();
        assertEquals(0, SharedPreferencesManager.getUserCoins());
        assertTrue(shown(screen, "rooting") instanceof RootingDialog);
    }

    @Test
    public void reminderIsScheduledOnceAndItsNotificationGivesFiftyCoins() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // The first start of MainActivity schedules exactly one alarm.
        assertEquals(1, scheduled.size());
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        // The receiver's class name is resolved from the manifest entry matching the alarm's
        // intent.
        String receiver = app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name;
        alarms.cancel(scheduled.get(0).operation);
        Robolectric.buildActivity(MainActivity.class).setup();
        // After the alarm is cancelled, a second start does not reschedule it, because a flag
        // records that it was already set.
        assertEquals("not again while the flag is set", 0, shadowOf(alarms).getScheduledAlarms().size());

        ((android.content.BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, fired);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("the receiver lets the next start schedule again", 1, shadowOf(alarms).getScheduledAlarms().size());

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Get 50 coins and root your Android now", posted.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent content = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The notification's content intent opens RootDeviceActivity.
        assertEquals(RootDeviceActivity.class.getName(), content.getComponent().getClassName());

        SharedPreferencesManager.putUserCoins(7);
        RootDeviceActivity screen = Robolectric.buildActivity(RootDeviceActivity.class, content).setup().get();
        settle();
        assertTrue(shown(screen, "notification") instanceof NotificationDialog);
        // Opening the screen from that intent shows the notification dialog and adds the bonus: 7
        // + 50 = 57.
        assertEquals(57, SharedPreferencesManager.getUserCoins());
        assertEquals("Coins: 57", ((TextView) screen.findViewById(R.id.coins_txt)).getText().toString());
    }
}
