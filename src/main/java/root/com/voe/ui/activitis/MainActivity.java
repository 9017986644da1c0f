/*
 * onCreate inflates the layout and binds views with ButterKnife. While the installer flag is 0, it
 * also schedules a single alarm a day ahead that targets the app's own AlarmManager receiver
 * class, then sets the flag. The platform's AlarmManager is written fully qualified because the
 * app's class has the same simple name.
 */
package root.com.voe.ui.activitis;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import root.com.voe.R;
import root.com.voe.data.managers.AlarmManager;
import root.com.voe.data.managers.MainManager;
import root.com.voe.data.managers.SharedPreferencesManager;

/**
 * The launcher. Its button opens RootDeviceActivity; the first start also schedules the reminder.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        scheduleReminder();
    }

    private void scheduleReminder() {
        // The installer flag stays set until the reminder has fired, so only one alarm is pending.
        if (SharedPreferencesManager.getInstaller() == 0) {
            Context context = MainManager.getInstance().getContext();
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call for the same receiver
            // gets the same PendingIntent, and set() with it replaces the earlier alarm.
            PendingIntent reminder = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, AlarmManager.class), PendingIntent.FLAG_UPDATE_CURRENT);
            android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts in wall-clock time and wakes the device, here one day after now.
            alarms.set(android.app.AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + android.app.AlarmManager.INTERVAL_DAY, reminder);
            // Set after scheduling, so later launches skip this block.
            SharedPreferencesManager.putInstaller();
        }
    }

    void runRootDevice() {
        // An explicit intent; no result is expected back.
        startActivity(new Intent(this, RootDeviceActivity.class));
    }
}
