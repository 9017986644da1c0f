/*
 * Posts a notification when the broadcast arrives, inviting the user to earn coins, and opens
 * RootDeviceActivity when it is tapped. It first resets the stored installer flag, then builds a
 * pending intent and the notification, and posts it under an id taken from the current time.
 */
package root.com.voe.data.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import root.com.voe.R;
import root.com.voe.ui.activitis.RootDeviceActivity;

public class AlarmManager extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The millisecond clock cast to int keeps only its low 32 bits. The same value is used as
        // the pending-intent request code and the notification id, so alarms at different moments
        // post separate notifications rather than replacing one another.
        int id = (int) System.currentTimeMillis();
        // The flag is reset to 0 before anything is shown, so getInstaller reads 0 after any
        // alarm.
        SharedPreferencesManager.clearInstaller();
        Intent notificationIntent = new Intent(context, RootDeviceActivity.class);
        notificationIntent.putExtra(ConstantManager.LAUNCHER_TYPE,1);
        // CLEAR_TOP with SINGLE_TOP reuses a RootDeviceActivity already on top of its task instead
        // of stacking a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Resources res = context.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.mipmap.icon); //logo of your application

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.icon) //icon of your application
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setTicker("Get 50 coins and root your Android now")
                .setContentText("Get 50 coins and root your Android now")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Get 50 coins and root your Android now"))
                .setContentIntent(PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name));


        Notification notification = nb.build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The time-based id also keys this post, so a later alarm with a different id adds a new
        // entry.
        notificationManager.notify(id, notification);


        Log.d("TAG", "onReceive");


    }
}
