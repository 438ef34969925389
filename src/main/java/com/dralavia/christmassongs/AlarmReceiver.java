/*
 * Posts a high-priority notification when the broadcast arrives. Tapping it opens MainMenu on top
 * of that activity's declared parent stack, and the notification is removed once tapped.
 */
package com.dralavia.christmassongs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dralavia.christmassongs.util.Constants;

public class AlarmReceiver extends BroadcastReceiver {


    /**
     * Holds the context of the latest broadcast; it is set at the start of every onReceive call.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Intent notificationIntent = new Intent(mContext, MainMenu.class);
        // The builder adds MainMenu's parent activities first, so Back from the opened screen goes
        // up through them instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(MainMenu.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and refreshes
        // its extras rather than creating another.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        Notification notify;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

        notify = mBuilder
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(mContext.getString(R.string.notification_bonus_message))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent).build();
        notify.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new alarm replace the previous notification instead of adding a
        // second one.
        notificationManager.notify(Constants.NOTIFICATION_ID, notify);
    }
}
