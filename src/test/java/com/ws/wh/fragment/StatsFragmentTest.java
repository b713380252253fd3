/*
 * Robolectric tests of the watch list in TabActivity. Each test signs in under a new number, then
 * either posts watches through TestBackend.call or adds them through the app's dialog, and reads
 * what the RecyclerView binds. openWatchList and row are public and static, so other test classes
 * can call them. row needs its position to be bound already, and openWatchList makes sure of that
 * before returning. The second test checks that the add dialog's positive button follows both the
 * number's validity for the chosen country and a non-empty name, and that Cancel posts nothing.
 */
package com.ws.wh.fragment;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.rilixtech.CountryCodePicker;
import com.ws.wh.R;
import com.ws.wh.TestBackend;
import com.ws.wh.activity.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ws.wh.MainActivityTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The number changes from run to run, so tests don't share an account or its watches. The
        // remainder is not zero-padded, so a remainder of 42 gives "4442", not "4400000042".
        TestBackend.signIn(app, "44" + System.nanoTime() % 100000000);
    }

    /** Opens the tabs and waits for the watch list to hold that many rows. */
    public static RecyclerView openWatchList(int rows) throws InterruptedException {
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        RecyclerView list = activity.findViewById(R.id.list_watch);
        // Both counts are needed: the adapter count rises once the data arrives, but
        // findViewHolderForAdapterPosition in row returns null until the rows are also laid out as
        // children. With rows = 0 this waits for an empty list.
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /**
     * Throws NullPointerException when the position has no bound view holder, for example a row
     * that is not laid out yet.
     */
    public static String row(RecyclerView list, int position, int field) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(field)).getText().toString();
    }

    @Test
    public void watchListShowsWhatTheServerHoldsInOrder() throws Exception {
        // These are posted straight to the server before the activity opens, so the list must
        // fetch them when it starts. Ann before Bob checks that the server's order is kept.
        TestBackend.call("POST", "/account/watch", "{\"pnumber\": \"15550100\", \"name\": \"Ann\"}");
        TestBackend.call("POST", "/account/watch", "{\"pnumber\": \"15550101\", \"name\": \"Bob\"}");
        RecyclerView list = openWatchList(2);
        assertEquals("Ann", row(list, 0, R.id.watch_name));
        assertEquals("15550100", row(list, 0, R.id.watch_number));
        // The server keeps only pnumber and name for a watch, so this status text does not come
        // from it.
        assertEquals("offline", row(list, 0, R.id.watch_status));
        assertEquals("Bob", row(list, 1, R.id.watch_name));
    }

    @Test
    public void addWatchIsEnabledOnlyForAValidNumberAndANameThenPostsIt() throws Exception {
        RecyclerView list = openWatchList(0);
        // This is the activity that openWatchList started, and it gives access to the add button.
        TabActivity activity = (TabActivity) list.getContext();
        TestBackend.click(activity.findViewById(R.id.btn_add));
        AlertDialog dialog = latestDialog();
        EditText number = dialog.findViewById(R.id.phone_number_edit);
        EditText name = dialog.findViewById(R.id.name_edit);
        // The button is disabled while both fields are empty, and it stays disabled with only a
        // valid number, so it needs the name as well.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        number.setText("201 555 0123");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("Cy");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // "201 555 0123" parsed in the first preferred country, whose code is 1, gives E.164
        // "+12015550123".
        assertEquals("+12015550123", ((TextView) dialog.findViewById(R.id.feedback)).getText().toString());

        // The number is not valid in the second preferred country, India.
        CountryCodePicker countries = dialog.findViewById(R.id.ccp);
        countries.setSelection(1);
        // The country change reaches the dialog through the spinner's selection listener, which
        // fires later rather than inside setSelection, so the test waits for it.
        TestBackend.waitFor(() -> !dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        countries.setSelection(0);
        TestBackend.waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        TestBackend.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        TestBackend.waitFor(() -> list.getChildCount() == 1);
        // The number is stored and shown without the plus sign, unlike the "+12015550123" in the
        // feedback view.
        assertEquals("12015550123", row(list, 0, R.id.watch_number));
        assertEquals("Cy", row(list, 0, R.id.watch_name));

        TestBackend.click(activity.findViewById(R.id.btn_add));
        AlertDialog second = latestDialog();
        ((EditText) second.findViewById(R.id.phone_number_edit)).setText("201 555 0124");
        ((EditText) second.findViewById(R.id.name_edit)).setText("Di");
        // Cancel on a filled, valid second dialog must post nothing.
        TestBackend.click(second.getButton(AlertDialog.BUTTON_NEGATIVE));
        // There is no event to wait for when nothing should happen, so a fixed pause gives any
        // stray request time to arrive.
        Thread.sleep(200);
        // Counts the watches by splitting the JSON on the key: one "pnumber" splits the text into
        // two pieces, so length − 1 = 1.
        assertEquals(1, TestBackend.call("GET", "/account/watch", null).split("pnumber").length - 1);
    }
}
