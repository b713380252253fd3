/*
 * The setup tab shows the user's number and subscription status, and keeps the server and the
 * device's billing purchases in step. On view creation it opens a billing connection and asks the
 * server for the account's subscription. The reply sets the status text and the static
 * subscriptions bit mask (1 weekly, 2 monthly). queryPurchases then adds bits from subscriptions
 * owned on the device and posts a purchase to the server when new bits appear. Purchases reported
 * through onPurchasesUpdated are also posted. Both subscribe buttons only open the notice dialog.
 */
package com.ws.wh.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ws.wh.Account;
import com.ws.wh.AuthBearerInterceptor;
import com.ws.wh.Constants;
import com.ws.wh.MyInstanceIDListenerService;
import com.ws.wh.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SetupFragment extends Fragment implements PurchasesUpdatedListener {

	/**
	 * A bit mask shared by all instances: bit 1 is weekly and bit 2 is monthly. Because it is
	 * static, the value lasts for the whole process.
	 */
	protected static int subscriptions = 0;
	private BillingClient mBillingClient;
	private TextView txtStatus;
	private Button btnSubWeekly, btnSubMonthly;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View viewInflate = inflater.inflate(R.layout.fragment_setup, container, false);
		btnSubWeekly = viewInflate.findViewById(R.id.sub_weekly);
		btnSubMonthly = viewInflate.findViewById(R.id.sub_monthly);
		btnSubMonthly.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_deal, 0, 0, 0);
		txtStatus = viewInflate.findViewById(R.id.txt_status);
		TextView txtNumber = viewInflate.findViewById(R.id.txt_number);
		// This fragment is set as the purchases listener, so billing results reach
		// onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(getContext()).setListener(this).build();

		btnSubWeekly.setOnClickListener(v -> showNotSupported());
		btnSubMonthly.setOnClickListener(v -> showNotSupported());
		txtNumber.setText(Account.getInstance(getContext()).getNumber());
		// Passing null only opens the connection. executeServiceRequest reconnects by itself if
		// the client is still not ready when a query runs.
		startServiceConnection(null);
		getAccountSubscription();

		return viewInflate;
	}

	private void showNotSupported() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("App no longer supported, please download the new app(comes with 30 days free trial - limited time).")
				.setTitle("Discontinued");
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

	private void getAccountSubscription() {
		// The request carries the bearer-token interceptor. OkHttp runs the callbacks on a
		// background thread, so UI changes are posted to the activity's UI thread.
		OkHttpClient client = (new OkHttpClient()).newBuilder().addInterceptor(new AuthBearerInterceptor()).build();

		Request request = new Request.Builder()
				.url(Constants.SERVICE_URL + "/account/subscription/android")
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {

			@Override public void onFailure(Call call, IOException e) {
				// After a network failure, the purchases on the device are still checked against
				// the unchanged mask.
				queryPurchases();
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					String result = response.body().string();
					String strStatus;
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A missing or null subleft selects the trial status text.
						if (jsonObject.isNull("subleft")) {
							strStatus = getString(R.string.trial_status);
						} else {
							int left = jsonObject.getInt("subleft");
							// subexpires is in seconds. Multiplying by 1000 gives the milliseconds
							// Date expects, so 1,000,000,000 becomes 1,000,000,000,000.
							long expires = jsonObject.getInt("subexpires");
							boolean autorenew = jsonObject.getBoolean("autorenew");
							final Date expiresDate = new Date(expires * 1000);
							final String strDate = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MMM d hms a "), Locale.getDefault()).format(expiresDate);
							// When subleft is above 0, the mask is rebuilt from the server's
							// product: weekly sets 1, monthly sets 2, and any other product leaves
							// 0. The text then shows the expiry date unless the plan auto-renews,
							// in which case it shows a thank-you. When subleft is 0 or below, the
							// text says the plan expired.
							if (left > 0) {
								subscriptions = 0;
								if (Constants.SKU_WEEKLY.equals(jsonObject.optString("product"))) {
									subscriptions |= 1;
								} else if (Constants.SKU_MONTHLY.equals(jsonObject.optString("product"))) {
									subscriptions |= 2;
								}
								if (!autorenew) {
									strStatus = String.format(getString(R.string.subscription_status), getString(R.string.expires), strDate);
								} else {
									strStatus = getString(R.string.purchase_thanks);
								}
							} else {
								strStatus = String.format(getString(R.string.subscription_status), getString(R.string.expired), strDate);
							}
						}
						if (getActivity() != null) {
							// queryPurchases runs after the server's bits are set, so device
							// purchases trigger a post only when they add bits. With no activity
							// attached, neither step runs.
							getActivity().runOnUiThread(() -> {
								txtStatus.setText(strStatus);
								queryPurchases();
							});
						}
						// When the server reports that it holds no push token, the current
						// Firebase token is sent again.
						if (jsonObject.has("isFCMTokenNull") && jsonObject.optBoolean("isFCMTokenNull", false)) {
							MyInstanceIDListenerService.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
						}
					} catch (Exception e) {
						Log.e(Constants.APP_TAG, e.getMessage(), e);
					}
				} else {
					// An unsuccessful reply is closed unread. The status text stays unchanged and
					// queryPurchases is not run.
					response.close();
				}
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The connection is ended only if it had finished connecting.
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
		}
	}

	/**
	 * Request for the list of current alive subscription purchases from Google.
	 */
	private void queryPurchases() {
		Runnable queryToExecute = () -> {
			// queryPurchases returns the owned subscriptions synchronously. Only an OK result is
			// passed on.
			Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
			int responseCode = subscriptionResult.getResponseCode();
			if (responseCode == BillingClient.BillingResponse.OK) {
				onQueryPurchasesFinished(subscriptionResult);
			}

		};
		executeServiceRequest(queryToExecute);
	}

	private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
		// Have we been disposed of in the meantime? If so, do not process.
		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
			return;
		}

		List<Purchase> purchases = result.getPurchasesList();
		// Bits are only added, never cleared. A weekly purchase on top of a server mask of 2 gives
		// 3, which differs from 2 and triggers a post.
		int oldSubscriptions = subscriptions;
		for (Purchase p : purchases) {
			if (p.getSku().equals(Constants.SKU_WEEKLY)) {
				subscriptions |= 1;
			} else if (p.getSku().equals(Constants.SKU_MONTHLY)) {
				subscriptions |= 2;
			}
		}
		// Report newly found subscriptions to the server
		if (oldSubscriptions != subscriptions && subscriptions != 0) {
			// Only the first purchase in the list is posted, even when several of them set new
			// bits.
			postPurchaseToServer(purchases.get(0));
		}
	}

	/**
	 * If the {@link BillingClient} is ready, run the request right away; otherwise
	 * start the Billing Service connection and run it once setup finishes.
	 *
	 * @param runnable to be executed when client is ready to start a service request
	 */
	private void executeServiceRequest(Runnable runnable) {
		if (mBillingClient.isReady()) {
			if (runnable != null) {
				runnable.run();
			}
		} else {
			// If billing service was disconnected, we try to reconnect 1 time.
			startServiceConnection(runnable);
		}
	}

	private void startServiceConnection(final Runnable executeOnSuccess) {
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
				// The runnable runs whatever response code setup finished with. queryPurchases
				// checks the result code itself.
				if (null != executeOnSuccess) {
					executeOnSuccess.run();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Disable all buttons until billing client starts again
                btnSubMonthly.setEnabled(false);
                btnSubWeekly.setEnabled(false);
			}
		});
	}

	/**
	 * Posts the purchase's original JSON. The response is closed unread and any failure is ignored.
	 */
	public void postPurchaseToServer(Purchase purchase) {
		OkHttpClient client = (new OkHttpClient()).newBuilder().addInterceptor(new AuthBearerInterceptor()).build();
		// The purchase's original JSON is sent as a POST, typed with Constants.JSON, to the same
		// endpoint the status is read from.
		RequestBody requestBody = RequestBody.create(Constants.JSON, purchase.getOriginalJson());

		Request request = new Request.Builder()
				.url(Constants.SERVICE_URL + "/account/subscription/android")
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {

			@Override public void onFailure(Call call, IOException e) {
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				response.close();
			}
		});
	}

	@Override
	public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
		// Only the first purchase of a successful update is posted. A failed update, a null list
		// or an empty list sends nothing.
		if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
			if (purchases.size() > 0) {
				postPurchaseToServer(purchases.get(0));
			}
		}
	}
}
