package com.ws.wh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * On each token refresh it creates the channel on O and later, stores the token, subscribes to
 * "announce" and posts the token to the backend.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    protected static final String PROPERTY_REG_ID = "gcmid";

    @Override
    public void onTokenRefresh() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notifications on O and later need this channel. Creating it again with an existing id
        // does not change its sound, vibration or importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            CharSequence name = "Online status";
            NotificationChannel mChannel =
                    new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            mChannel.enableLights(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setDescription("Notification of all Online status");
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            // Configure the notification channel.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

        // Failures are only logged. Nothing here retries.
        boolean sent = false;
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(PROPERTY_REG_ID, refreshedToken);
            editor.apply();

            FirebaseMessaging.getInstance().subscribeToTopic("announce");

            sent = sendRegistrationToServer(refreshedToken);
            if (sent) {
                Log.i(Constants.APP_TAG, "GCM Registration Token sent");
            }
            else {
                Log.w(Constants.APP_TAG, "GCM backend registration failed");
            }
        } catch (Exception e) {
            Log.e(Constants.APP_TAG, "Failed to complete token refresh", e);
        }
        // Records whether the send succeeded.
        sharedPreferences.edit().putBoolean("sentTokenToServer", sent).apply();
    }

    /**
     * Makes a blocking HTTP call. On the main thread Android throws NetworkOnMainThreadException,
     * which is caught here and returns false.
     */
    public static boolean sendRegistrationToServer(String gcmToken) {
        boolean success = true;
        try {
            // Relies on the static cache, so it returns false with no request until the token has
            // been loaded in this process.
            if (Account.getCachedAccessToken() == null || Account.getCachedAccessToken().isEmpty()) return false;
            String authorization = "Bearer " +Account.getCachedAccessToken();
            URL urlRequest = new URL(Constants.BACKEND_URL + "/push/android");
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("gcmToken", gcmToken);

            HttpURLConnection conn = (HttpURLConnection) urlRequest.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", authorization);

            conn.setDoOutput(true);
            // Send request
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.writeBytes(jsonParam.toString());
                wr.flush();
            }

            // Only status 200 counts as success. Any other 2xx status returns false.
            success = conn.getResponseCode() == 200;
            conn.disconnect();
        } catch (Exception e) {
            Log.e(Constants.APP_TAG, "Failed update of c2dm", e);
            success = false;
        }
        return success;
    }
}
