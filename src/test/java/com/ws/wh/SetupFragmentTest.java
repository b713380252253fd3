/*
 * Robolectric test of the Setup tab. Each openSetupTab starts a new TabActivity and waits until
 * the status text arrives from the server, so every status check reflects the server's record at
 * that moment. Purchases enter either through the billing client, which the app posts on a later
 * start, or straight through the server. subscription() reads the server's record back.
 */
package com.ws.wh;

import android.content.Context;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ws.wh.activity.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ws.wh.MainActivityTest.latestDialog;
import static com.ws.wh.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {
    /**
     * One day in milliseconds (86,400,000); eight of them age a weekly purchase past its week.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private final Context app = RuntimeEnvironment.getApplication();

    private static TabActivity openSetupTab() throws InterruptedException {
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        // Fragment 1 is the Setup tab; an empty status means the server has not answered yet.
        TextView status = activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.txt_status);
        TestBackend.waitFor(() -> status.length() > 0);
        return activity;
    }

    private static String status(TabActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_status)).getText().toString();
    }

    /**
     * Builds the purchase JSON by concatenation, and the product id is not escaped, so it must not
     * contain quotes.
     */
    private static String purchase(String product, long time, boolean autoRenewing) {
        return "{\"productId\": \"" + product + "\", \"purchaseTime\": " + time + ", \"autoRenewing\": " + autoRenewing + "}";
    }

    @Test
    public void setupTabShowsTheStatusFromTheServerAndPostsNewPurchases() throws Exception {
        TestBackend.signIn(app, "3912345678");
        TabActivity activity = openSetupTab();
        assertEquals("3912345678", ((TextView) activity.findViewById(R.id.txt_number)).getText().toString());
        // A fresh account with no purchase reads as a free trial.
        assertEquals("Free trial", status(activity));
        // The server had no push token: the app sends it again. Billing, unpaid, posts nothing.
        TestBackend.waitFor(() -> !subscription().contains("isFCMTokenNull"));
        assertTrue(subscription().contains("\"subleft\": null"));
        TestBackend.click(activity.findViewById(R.id.sub_monthly));
        assertEquals("Discontinued", title(latestDialog()));

        // The server receives this purchase only after a new tab start, as the following waitFor
        // shows.
        BillingClient.addTestPurchase(new Purchase(purchase("wh.sub.week", System.currentTimeMillis(), false)));
        openSetupTab();
        TestBackend.waitFor(() -> subscription().contains("wh.sub.week"));
        assertTrue(status(openSetupTab()).startsWith("Expires "));

        TestBackend.call("POST", "/account/subscription/android", purchase("wh.sub.month", System.currentTimeMillis(), true));
        // A renewing monthly purchase reads as subscribed, while a renewing weekly one from eight
        // days ago reads as expired.
        assertEquals("Thank you for subscribing", status(openSetupTab()));
        TestBackend.call("POST", "/account/subscription/android", purchase("wh.sub.week", System.currentTimeMillis() - 8 * DAY_MS, true));
        assertTrue(status(openSetupTab()).startsWith("Expired "));
    }

    /**
     * Wraps IOException in AssertionError so the call can sit inside waitFor's lambda, which
     * cannot throw checked exceptions.
     */
    private static String subscription() {
        try {
            return TestBackend.call("GET", "/account/subscription/android", null);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
