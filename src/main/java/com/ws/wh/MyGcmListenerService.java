package com.ws.wh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ws.wh.activity.TabActivity;

import java.util.Map;

/**
 * Turns each data message into a local broadcast and a presence notification.
 */
public class MyGcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Each field is parsed in its own try block. A bad field keeps its default (0, null or
        // false) and does not stop the others.
        int notificationId = 0;
        int mStatusMsgTimestamp = 0;
        String mProfileName = null, mProfileNumber = null;
        boolean havePresence = false;

        Map<String, String> data = remoteMessage.getData();
        try {
            mProfileName = data.get("na");
        } catch (Exception ex1) {
            Log.e(Constants.APP_TAG, ex1.getMessage(), ex1);
        }

        try {
            mProfileNumber = data.get("nu");
            // The notification id is the last nine characters of the number parsed as an int. For
            // example, "15551234567" gives 551234567, so updates for the same number replace one
            // another. Nine digits always fit in an int. A null or shorter number leaves the id at
            // 0.
            notificationId = Integer.parseInt(mProfileNumber.substring(mProfileNumber.length() - 9));
        } catch (Exception ex1) {
            Log.e(Constants.APP_TAG, ex1.getMessage(), ex1);
        }

        try {
            String presenceString = data.get("p");
            // Only the exact string "true" means online.
            if (presenceString != null &&
                    presenceString.equals("true")) {
                havePresence = true;
            }
        } catch (Exception ex1) {
            Log.e(Constants.APP_TAG, ex1.getMessage(), ex1);
        }

        try {
            String timestampString = data.get("u");
            // Parsed in base 10. A missing or non-numeric value, or one above 2147483647, leaves
            // 0.
            mStatusMsgTimestamp = Integer.parseInt(timestampString, 10);
        } catch (Exception ex1) {
            Log.e(Constants.APP_TAG, ex1.getMessage(), ex1);
        }

        Intent i = new Intent(Constants.FCM_UPDATE_FILTER);
        i.putExtra("nu", mProfileNumber);
        i.putExtra("p", havePresence);
        i.putExtra("na", mProfileName);
        i.putExtra("u", mStatusMsgTimestamp);
        // Sent before the preference check, so listeners are updated even when notifications are
        // turned off.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Below O the push_notify preference decides whether to notify. On O and later the channel
        // settings decide.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                !preferences.getBoolean("push_notify", true))
            return;

        // A missing name is printed as "null".
        String notificationText =
                String.format("%s is %s", mProfileName,
                        (havePresence) ? getString(R.string.status_online) : getString(R.string.status_offline));

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_notify)
                .setTicker(notificationText)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup("presence")
                .setContentText(notificationText);

        // Before O the high priority is lowered to default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        Intent parentIntent = new Intent(this, TabActivity.class);
        parentIntent.putExtra("UPDATE", true);
        // Request code 1 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and its extras are overwritten.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, parentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O &&
                preferences.getBoolean("push_sound", true)) {
            // An unrecognised value leaves the notification silent.
            String uri = preferences.getString("sound", "si");
            switch (uri) {
                case "si":
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.si);
                    break;
                case "im":
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.im);
                    break;
                case "de":
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    break;
                case "gl":
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.gl);
                    break;
                case "bk":
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bk);
                    break;
            }
        }

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Issues the notification.
        if (mNotifyMgr != null) {
            // The same id replaces the earlier notification for that number.
            mNotifyMgr.notify(notificationId, notification);
        }
    }
}
