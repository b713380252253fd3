/*
 * Shows account settings by placing a preference screen, built from an XML resource, as a child
 * fragment inside the inflated layout. The nested preference fragment finds the list preference
 * keyed "sound" and shows its current entry as the summary. On each change it plays a preview of
 * the newly chosen sound, updates the summary and lets the value be stored.
 */
package com.ws.wh.fragment;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ws.wh.R;

public class AccountFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_account, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MyPreferenceFragment fragment = new MyPreferenceFragment();
		// The child fragment manager ties the preference screen to this fragment. The transaction
		// is also added to the child back stack.
		getChildFragmentManager().beginTransaction()
				.replace(R.id.pref_container, fragment)
				.addToBackStack(null)
				.commit();
	}

	public static class MyPreferenceFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.account_preferences, rootKey);
			ListPreference listSoundPreference = (ListPreference) getPreferenceManager().findPreference("sound");

			if (listSoundPreference != null) {
				// The first summary is the label of the value already stored.
				listSoundPreference.setSummary(listSoundPreference.getEntry());
				// Play a preview of the chosen sound and show it as the summary
				listSoundPreference.setOnPreferenceChangeListener((preference, newValue) -> {
					Uri soundEntryUri;
					String nv = (String) newValue;
					switch (nv) {
						// Four value codes map to bundled raw sounds through android.resource
						// URIs. Any other value falls back to the system's default notification
						// sound.
						case "bk": soundEntryUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.bk); break;
						case "gl": soundEntryUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.gl); break;
						case "im": soundEntryUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.im); break;
						case "si": soundEntryUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.si); break;
						default: soundEntryUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); break;
					}
					if (soundEntryUri != null) {
						if (getActivity() != null) {
							Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), soundEntryUri);
							if (ringtone != null) {
								ringtone.play();
							}
						}
					}
					// The summary label is looked up by nv's index, so a value found at index 1
					// shows the label at index 1. Returning true lets the preference store nv.
					listSoundPreference.setSummary(listSoundPreference.getEntries()[listSoundPreference.findIndexOfValue(nv)]);
					return true;
				});
			}
		}
	}
}
