/*
 * Robolectric tests of push handling. The token-refresh service and the message service are
 * created and called directly. Their effects are read back from the notification manager, the
 * default shared preferences, the server and the watch list. receive turns key/value pairs into a
 * data message, and the SDK level lowered in one test is restored after each test.
 */
package com.ws.wh;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static com.ws.wh.fragment.StatsFragmentTest.openWatchList;
import static com.ws.wh.fragment.StatsFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreSdk() {
        // Puts SDK_INT back so that the level lowered by the pre-Oreo test does not carry into
        // later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private void receive(String... fields) {
        Map<String, String> data = new HashMap<>();
        // Fields come in key/value pairs; an odd count throws when the loop reads past the end.
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        // A fresh service instance handles each message.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
    }

    private String text(int id) {
        // Throws a NullPointerException when no notification has that id.
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void tokenRefreshStoresSubscribesAndPostsTheTokenOnceSignedIn() throws Exception {
        TestBackend.signIn(app, "3361234567");
        // Refreshing the token creates the "default" channel, stores the token under "gcmid" and
        // sends it to the server, as the next three asserts check.
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        assertNotNull(notifications.getNotificationChannel("default"));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("gcmid", null));
        assertFalse(TestBackend.call("GET", "/account/subscription/android", null).contains("isFCMTokenNull"));
    }

    @Test
    public void pushMessageUpdatesTheRowAndNotifiesUnderTheNumbersId() throws Exception {
        TestBackend.signIn(app, "3369876543");
        TestBackend.call("POST", "/account/watch", "{\"pnumber\": \"4915123456789\", \"name\": \"Eve\"}");
        RecyclerView list = openWatchList(1);
        receive("nu", "4915123456789", "na", "Eve", "p", "true", "u", "1700000000");
        // The row changes through the fragment's update receiver; the ", " suffix appears because
        // the time is above 0.
        TestBackend.waitFor(() -> row(list, 0, R.id.watch_status).startsWith("online, "));
        // The notification id is the number's last nine digits: 4915123456789 gives 123456789.
        assertEquals("Eve is online", text(123456789));

        // Without "nu" the id is 0 and no row matches, so the row stays online; "yes" reads as
        // offline.
        receive("na", "Eve", "p", "yes", "u", "soon");
        assertEquals("Eve is offline", text(0));
        assertEquals("online", row(list, 0, R.id.watch_status).split(",")[0]);
    }

    @Test
    public void belowOreoPushNotifyAndTheChosenSoundDecide() {
        // On this lower SDK level, the push_notify switch and the chosen sound decide what is
        // posted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_notify", false).commit();
        receive("nu", "15550000001", "na", "Al");
        assertNull(shadowOf(notifications).getNotification(550000001));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_notify", true).putString("sound", "gl").commit();
        receive("nu", "15550000001", "na", "Al");
        assertEquals("android.resource://com.ws.wh/" + R.raw.gl,
                shadowOf(notifications).getNotification(550000001).sound.toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sound", "de").commit();
        // A second number gives a new id, 550000002, so the flag is read from this message's
        // notification rather than the earlier one.
        receive("nu", "15550000002", "na", "Al");
        assertTrue((shadowOf(notifications).getNotification(550000002).defaults & Notification.DEFAULT_SOUND) != 0);
    }
}
