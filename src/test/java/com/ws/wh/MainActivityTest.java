/*
 * Robolectric tests of the sign-in screen against the local server: the start-up dialog and store
 * link, the stored-token shortcut to the tabs, and the phone sign-in flow with its error paths.
 * Each test begins from a running server and a cleared account. Tests drive the UI through
 * TestBackend.click and waitFor, so posted work and background replies are processed before
 * asserting. latestDialog and title are reused by the other test classes to read whichever dialog
 * was shown last.
 */
package com.ws.wh;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.ws.wh.activity.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Starting the server also drops the Account singleton, so the account is built from this
        // test's application before its preferences are cleared.
        TestBackend.start();
        Account.getInstance(RuntimeEnvironment.getApplication()).clearUserPreference();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null when the dialog has no appcompat title view, so callers compare against null
     * instead of failing on a lookup.
     */
    public static String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void startShowsLoginAndDiscontinuedDialogWhoseButtonOpensTheStore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WsApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The login button is already animating once the activity is created.
        assertNotNull(activity.findViewById(R.id.button_login).getAnimation());
        assertEquals("Discontinued", title(latestDialog()));
        TestBackend.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=com.whatson.track",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app for the store link the click does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Robolectric.setupActivity(MainActivity.class);
        // Passing means no exception escaped, since checkActivities(true) makes starting an
        // unresolvable intent throw.
        TestBackend.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void storedTokenOpensTabsOnlyWhenLongerThanTenCharacters() throws Exception {
        Account.getInstance(RuntimeEnvironment.getApplication()).setUserPreference(new org.json.JSONObject(
                "{\"token\": \"0123456789\", \"num\": \"1\", \"uuid\": \"u\"}"));
        // Ten characters is not enough: the activity stays open and starts nothing.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        Account.getInstance(RuntimeEnvironment.getApplication()).setUserPreference(new org.json.JSONObject(
                "{\"token\": \"0123456789a\", \"num\": \"1\", \"uuid\": \"u\"}"));
        // One more character, eleven in all, opens the tabs and finishes the sign-in screen.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneLoginTradesTheCodeForAnAccountAndOpensTabs() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestBackend.click(activity.findViewById(R.id.button_login));
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Runs the sign-in activity from the intent the login button produced. Its form is the
        // first child of the content view, with the field at 0 and the submit button at 1.
        Activity accountKit = Robolectric.buildActivity(AccountKitActivity.class, login).setup().get();
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) accountKit.findViewById(android.R.id.content)).getChildAt(0);
        // Submitting with the field empty leaves the activity open.
        TestBackend.click(form.getChildAt(1));
        assertFalse(accountKit.isFinishing());
        ((EditText) form.getChildAt(0)).setText("+1 555 0100");
        TestBackend.click(form.getChildAt(1));
        assertEquals(Activity.RESULT_OK, shadowOf(accountKit).getResultCode());

        // Hands the sign-in result back to the screen, whose server exchange runs in the
        // background; waitFor idles until the screen finishes.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, shadowOf(accountKit).getResultIntent());
        TestBackend.waitFor(activity::isFinishing);
        assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Account account = Account.getInstance(activity);
        // The entered "+1 555 0100" is stored as digits only.
        assertEquals("15550100", account.getNumber());
        assertTrue(account.getAccessToken().length() > 10);
        // The push token went with the code.
        assertFalse(TestBackend.call("GET", "/account/subscription/android", null).contains("isFCMTokenNull"));
    }

    /**
     * Opens a fresh sign-in screen, clicks login and feeds it the given data as an OK result for
     * the request that click started.
     */
    private static MainActivity loginResult(Intent data) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestBackend.click(activity.findViewById(R.id.button_login));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        return activity;
    }

    private static Intent result(AccountKitLoginResult result) {
        // Puts the result under the extra key the sign-in library's result is read from.
        return new Intent().putExtra("account_kit_log_in_result", result);
    }

    @Test
    public void loginErrorsShowRetryAndCancelDoesNothing() throws Exception {
        // Back on the sign-in screen cancels.
        Activity accountKit = Robolectric.setupActivity(AccountKitActivity.class);
        accountKit.onBackPressed();
        // Cancel shows nothing new: the latest dialog is still the start-up one of the screen just
        // opened.
        loginResult(shadowOf(accountKit).getResultIntent());
        assertEquals("Discontinued", title(latestDialog()));

        loginResult(result(new AccountKitLoginResult(null, new AccountKitError("failed"), false)));
        assertEquals("Login failed", title(latestDialog()));

        // The server refuses an empty code: the progress dialog gives way to the retry dialog.
        MainActivity activity = loginResult(result(new AccountKitLoginResult("", null, false)));
        // The empty code goes to the server, so the retry dialog appears only after the reply
        // arrives.
        TestBackend.waitFor(() -> "Login failed".equals(title(latestDialog())));
        assertFalse(activity.isFinishing());
        // Retry starts the sign-in activity again for a result.
        TestBackend.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(AccountKitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
