/*
 * Keeps one list, watchItems, that the adapter renders, the push receiver edits in place and each
 * server load replaces as a whole. A load runs whenever the view is created and again after every
 * add response. Its OkHttp callback parses off the main thread and swaps the list on the UI
 * thread. The receiver is registered with the view and unregistered when the view is destroyed, so
 * push updates only reach rows while the view exists.
 */
package com.ws.wh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ws.wh.AuthBearerInterceptor;
import com.ws.wh.Constants;
import com.ws.wh.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The watch list: the numbers the account watches, loaded from the server, with their presence
 * updated from push messages while the view exists. Add opens AddWatchFragment, whose result is
 * posted to the server.
 */
public class StatsFragment extends Fragment implements AddWatchFragment.AddWatchFragmentListener {

	/**
	 * Shared by the adapter, the receiver and the load callback. It is only changed on the main
	 * thread, because local broadcasts are delivered there and loads post through runOnUiThread,
	 * so no locking is used.
	 */
	private final List<WatchItem> watchItems = new ArrayList<>();
	/**
	 * One client per fragment; its interceptor adds the account's bearer token to both the list
	 * GET and the add POST.
	 */
	private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthBearerInterceptor()).build();
	private final WatchAdapter adapter = new WatchAdapter();

	/**
	 * Matches pushes to rows by number and does not stop at the first match, so every row with
	 * that number is updated. A missing "nu" extra gives null, which equals no number, so nothing
	 * changes.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String number = intent.getStringExtra("nu");
			for (int i = 0; i < watchItems.size(); i++) {
				if (watchItems.get(i).getPnumber().equals(number)) {
					// Missing extras fall back to offline and time 0, and time 0 makes the row
					// show its status without a date.
					watchItems.get(i).setPresence(intent.getBooleanExtra("p", false), intent.getIntExtra("u", 0));
					adapter.notifyItemChanged(i);
				}
			}
		}
	};

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stats, container, false);
		RecyclerView list = view.findViewById(R.id.list_watch);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(adapter);
		view.findViewById(R.id.btn_add).setOnClickListener(v -> {
			AddWatchFragment dialog = new AddWatchFragment();
			// The target fragment lets the dialog hand its result back through
			// onDialogPositiveClick.
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), "add_watch");
		});
		// Registered here and unregistered in onDestroyView, so each registration is paired with
		// one view's lifetime.
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(updateReceiver, new IntentFilter(Constants.FCM_UPDATE_FILTER));
		// Each new view starts with a fresh load from the server.
		loadWatchList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
	}

	private void loadWatchList() {
		Request request = new Request.Builder().url(Constants.SERVICE_URL + "/account/watch").build();
		client.newCall(request).enqueue(new okhttp3.Callback() {

			// Network failures are only logged; the list keeps what it already showed.
			@Override public void onFailure(Call call, IOException e) {
				Log.e(Constants.APP_TAG, e.getMessage(), e);
			}

			@Override public void onResponse(Call call, Response response) throws IOException {
				// A non-2xx reply or a detached fragment drops the result; the response is closed
				// here because its body is never read on this path.
				if (!response.isSuccessful() || getActivity() == null) {
					response.close();
					return;
				}
				List<WatchItem> newItems = new ArrayList<>();
				try {
					// string() reads and closes the body, which must be a JSON array of objects. A
					// missing pnumber or name throws and discards the whole load, while a missing
					// p or u defaults to false or 0.
					JSONArray array = new JSONArray(response.body().string());
					for (int i = 0; i < array.length(); i++) {
						JSONObject watch = array.getJSONObject(i);
						newItems.add(new WatchItem(watch.getString("pnumber"), watch.getString("name"),
								watch.optBoolean("p"), watch.optInt("u")));
					}
				} catch (JSONException e) {
					Log.e(Constants.APP_TAG, e.getMessage(), e);
					return;
				}
				// The callback runs on an OkHttp thread, so the list is only touched after posting
				// to the UI thread.
				getActivity().runOnUiThread(() -> {
					// The diff is computed before the list is replaced, since it needs the old
					// contents. It is dispatched afterwards, so the adapter's rebinds read the new
					// items.
					DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new MyDiffCallback(newItems, watchItems));
					watchItems.clear();
					watchItems.addAll(newItems);
					diff.dispatchUpdatesTo(adapter);
				});
			}
		});
	}

	@Override
	public void onDialogPositiveClick(JSONObject jsonObject) {
		// Posts the dialog's JSON unchanged as the request body.
		Request request = new Request.Builder().url(Constants.SERVICE_URL + "/account/watch")
				.post(RequestBody.create(Constants.JSON, jsonObject.toString())).build();
		client.newCall(request).enqueue(new okhttp3.Callback() {

			@Override public void onFailure(Call call, IOException e) {
				Log.e(Constants.APP_TAG, e.getMessage(), e);
			}

			// Any HTTP reply, error statuses included, triggers a reload, so after an add the list
			// shows what the server holds; a network failure triggers none.
			@Override public void onResponse(Call call, Response response) {
				response.close();
				loadWatchList();
			}
		});
	}

	/**
	 * Holds the three row views so that binding does not look them up again.
	 */
	private static class WatchHolder extends RecyclerView.ViewHolder {
		final TextView name, number, status;

		WatchHolder(View row) {
			super(row);
			name = row.findViewById(R.id.watch_name);
			number = row.findViewById(R.id.watch_number);
			status = row.findViewById(R.id.watch_status);
		}
	}

	/**
	 * An inner, non-static class, so its count and bindings always read the fragment's current
	 * watchItems.
	 */
	private class WatchAdapter extends RecyclerView.Adapter<WatchHolder> {

		@NonNull
		@Override
		public WatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new WatchHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watch, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull WatchHolder holder, int position) {
			WatchItem item = watchItems.get(position);
			holder.name.setText(item.getName());
			holder.number.setText(item.getPnumber());
			String status = getString(item.isOnline() ? R.string.status_online : R.string.status_offline);
			// A time of 0 (unknown) shows only online or offline.
			if (item.getTime() > 0) {
				// The time is in seconds. The long literal keeps the multiplication out of int
				// overflow (for example, 90 becomes 90000 ms), and the date is formatted in the
				// device's default locale.
				status += ", " + DateFormat.getDateTimeInstance().format(new Date(item.getTime() * 1000L));
			}
			holder.status.setText(status);
		}

		@Override
		public int getItemCount() {
			return watchItems.size();
		}
	}
}
