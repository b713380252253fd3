/*
 * Robolectric tests of the tabbed main screen for a signed-in account: the tabs and their dialogs,
 * the Account tab's preferences and its buttons' intents, and account removal. setUp signs a new
 * number in before each test. button finds controls by their label, so the tests follow the
 * visible text rather than view ids.
 */
package com.ws.wh;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;

import com.ws.wh.activity.TabActivity;
import com.ws.wh.fragment.AccountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.ws.wh.MainActivityTest.latestDialog;
import static com.ws.wh.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Appends nanoTime modulo 1,000,000 without padding, so numbers differ between tests and
        // may be shorter; for example, 42 gives "493042".
        TestBackend.signIn(app, "4930" + System.nanoTime() % 1000000);
    }

    /**
     * findViewsWithText matches contained text case-insensitively, and the first match is used; no
     * match throws IndexOutOfBoundsException.
     */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void tabsDiscontinuedDialogOnEveryStartAndNotificationsClearedOnResume() {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
        TabActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tpi_header);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Watch list", tabs.getTabAt(0).getText());
        assertEquals("Setup", tabs.getTabAt(1).getText());
        assertEquals("Account", tabs.getTabAt(2).getText());
        activity.showTabAtIndex(2);
        // An index past the last tab leaves the selection at 2.
        activity.showTabAtIndex(3);
        assertEquals(2, tabs.getSelectedTabPosition());

        AlertDialog first = latestDialog();
        assertEquals("Discontinued", title(first));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test check that resume clears it.
        notifications.notify(1, new Notification());
        // A full restart shows a new Discontinued dialog rather than the first one again.
        controller.pause().stop().restart().start().resume();
        assertNotSame(first, latestDialog());
        assertEquals("Discontinued", title(latestDialog()));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void accountTabPreviewsTheChosenSoundAndSwitchesPush() {
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        // Fragment 2 is the Account tab; its preferences live in a child fragment inside
        // pref_container.
        Fragment account = activity.getSupportFragmentManager().getFragments().get(2);
        assertTrue(account instanceof AccountFragment);
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat)
                account.getChildFragmentManager().findFragmentById(R.id.pref_container);
        ListPreference sound = (ListPreference) preferences.findPreference("sound");
        assertEquals("Sine", sound.getSummary());
        // A true return means the new value is accepted, and the summary then follows it.
        assertTrue(sound.callChangeListener("gl"));
        assertEquals("Glass", sound.getSummary());

        // The switches write to the default shared preferences, which are read here to confirm
        // that each click turned its setting off.
        SharedPreferences stored = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        SwitchPreferenceCompat notify = (SwitchPreferenceCompat) preferences.findPreference("push_notify");
        assertTrue(notify.isChecked());
        notify.performClick();
        assertFalse(stored.getBoolean("push_notify", true));
        ((SwitchPreferenceCompat) preferences.findPreference("push_sound")).performClick();
        assertFalse(stored.getBoolean("push_sound", true));
    }

    @Test
    public void contactShareRateAndNotificationSettingsSendTheirIntents() {
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        TestBackend.click(button(activity, "Contact"));
        // With no app for the mail intent, Contact starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "mail.Compose";
        // Registering a resolver for that mail intent lets Contact start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        TestBackend.click(button(activity, "Contact"));
        // The subject ends with the signed-in number.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT)
                .endsWith(Account.getInstance(app).getNumber()));

        TestBackend.click(button(activity, "Share"));
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        TestBackend.click(button(activity, "Notification settings"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Notification settings open the system page of the "default" channel.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("default", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        TestBackend.click(button(activity, "Rate"));
        // In the rate dialog the neutral button opens the store and the positive one a mail
        // intent.
        TestBackend.click(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("market://details?id=com.ws.wh", shadowOf(activity).getNextStartedActivity().getDataString());
        TestBackend.click(button(activity, "Rate"));
        TestBackend.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities(true) makes the store start fail, and the screen then shows a toast,
        // whose text begins with a space.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TestBackend.click(button(activity, "Rate"));
        TestBackend.click(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAccountSignsOutKeepsUuidAndRelaunchesLogin() {
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        // Removing the account clears the token and number but keeps the uuid in the "token"
        // preferences. It then restarts the sign-in screen with CLEAR_TOP and finishes.
        TestBackend.click(button(activity, "Remove account"));
        Account account = Account.getInstance(app);
        assertNull(account.getAccessToken());
        assertNull(account.getNumber());
        assertTrue(app.getSharedPreferences("token", Context.MODE_PRIVATE).contains("com.ws.wh.tokenuuid"));
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
