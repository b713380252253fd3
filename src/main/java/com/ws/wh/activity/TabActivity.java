/*
 * Hosts the three-page tabbed screen and the public handlers that take a View. onCreate links a
 * TabViewAdapter, the ViewPager and the TabLayout so tab headers and pages stay in step. tabLayout
 * and pager are kept as fields so showTabAtIndex can switch pages later. Each start refreshes a
 * missing access token and shows a notice pointing to another app's store page, and each resume
 * clears this app's notifications. The other public methods start email, share, store, settings or
 * relaunch intents.
 */
package com.ws.wh.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.accountkit.AccountKit;
import com.ws.wh.Account;
import com.ws.wh.Constants;
import com.ws.wh.R;
import com.ws.wh.adapter.TabViewAdapter;

public class TabActivity extends AppCompatActivity {

	protected TabLayout tabLayout;
	protected ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		tabLayout = findViewById(R.id.tpi_header);
		pager = findViewById(R.id.vp_pages);
		// The adapter builds its three fragments once. With an offscreen limit of 3 below, every
		// page stays alive next to the one shown.
		TabViewAdapter adapter = new TabViewAdapter(getSupportFragmentManager(), this);
		// set the number of views that should be offscreen on either side of the view
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(adapter);
		// finally lets set the viewpager to provide a bridge between these two
		tabLayout.setupWithViewPager(pager);
	}

	@Override
	protected void onStart() {
		// The Account instance is asked for a token only when no cached token exists.
		if (Account.getCachedAccessToken() == null) {
			Account.getInstance(this).getAccessToken();
		}
		super.onStart();

		// This runs after super.onStart, so the notice dialog appears on every start, including
		// returns from other screens.
		showNotSupported();
	}

	private void showNotSupported() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("App no longer supported, please download the new app(comes with 30 days free trial - limited time).")
				.setTitle("Discontinued");
		// The positive button opens a market: URI for a fixed package. If no app can handle it,
		// the exception is ignored and the dialog just closes.
		builder.setPositiveButton("Install New App", (dialogInterface, i) -> {
			final String appPackageName = "com.whatson.track";
			Uri uri = Uri.parse("market://details?id=" + appPackageName);
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(myAppLinkToMarket);
			} catch (ActivityNotFoundException ignored) {
			}
		});

		builder.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getSystemService may return null, so the check guards cancelAll, which removes every
		// notification this app has posted.
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		// The home button pops one fragment back-stack entry synchronously and returns false. Any
		// other item goes to the default handling.
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; pop the fragment back stack
			getSupportFragmentManager().popBackStackImmediate();
			retValue = false;
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	public void btnContact(View view) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// The mailto: data limits the targets to email apps, and the subject includes the
		// account's number.
		intent.setData(Uri.parse("mailto:support@app.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Support for the App WhatsOn - " + Account.getInstance(this).getNumber());
		intent.putExtra(Intent.EXTRA_EMAIL, "support@app.example");
		intent.putExtra(Intent.EXTRA_TEXT, "?");

		// resolveActivity returns null when no app handles the intent. Without this check,
		// startActivity would throw ActivityNotFoundException.
		if (intent.resolveActivity(this.getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	public void btnShare(View view) {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Hey, download this app, WhatsOn for WhatsApp");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ws.wh");
		startActivity(shareIntent);
	}

	/**
	 * Unlike the notice dialog, this method shows a toast when no store app is found instead of
	 * ignoring the failure.
	 */
	public void showRateInPlayStore() {
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		Uri uri = Uri.parse("market://details?id=" + appPackageName);
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}

	public void btnRate(View view) {
		// The neutral button opens this app's own store page. The positive button reuses
		// btnContact with a null view, which btnContact never reads.
		new AlertDialog.Builder(this)
				.setMessage(R.string.rating_confirmation)
				.setNeutralButton(R.string.rate, (dialogInterface, i) -> showRateInPlayStore())
				.setPositiveButton(R.string.support, (dialogInterface, i) -> btnContact(null))
				.show();
	}

	public void btnRemove(View view) {
		// Sign-out and clearing the stored preferences both happen before the relaunch intent is
		// built and started.
		AccountKit.logOut();
		Account.getInstance(this).clearUserPreference();
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// The app's launcher activity is started with CLEAR_TOP, and finish() then removes this
		// activity.
		startActivity(i);
		this.finish();
	}

	@TargetApi(Build.VERSION_CODES.O)
	public void btnShowNotificationSettings(View view) {
		// Opens the system settings for the single notification channel whose id is held in
		// Constants.
		Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
		i.putExtra(Settings.EXTRA_CHANNEL_ID, Constants.NOTIFICATION_CHANNEL_ID);
		i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
		startActivity(i);
	}

	/**
	 * Selecting a tab also moves the ViewPager because setupWithViewPager linked them. An index
	 * out of range gives a null tab and does nothing.
	 */
	public void showTabAtIndex(int index) {
		TabLayout.Tab tab = tabLayout.getTabAt(index);
		if (null != tab) {
			tab.select();
		}
	}
}
