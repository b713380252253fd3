/*
 * A dialog that collects a contact name and a country-coded phone number. It passes them as a JSON
 * object with keys pnumber and name to the fragment set as its target. A shared text watcher on
 * both fields and the picker's country listener all call updateFeedback. That method shows the
 * full number and enables the Add button only when the number is valid and the name is not empty.
 * updateFeedback needs the dialog's buttons, so its first run waits for the show event.
 */
package com.ws.wh.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rilixtech.CountryCodePicker;
import com.ws.wh.Constants;
import com.ws.wh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWatchFragment extends DialogFragment {

	/**
	 * Set from the target fragment in onAttach and cleared in onDetach, so the result only reaches
	 * the listener while this dialog is attached.
	 */
	private AddWatchFragmentListener mListener;
	private CountryCodePicker ccp;
	private TextView feedbackText;
	/**
	 * Kept so updateFeedback can reach the positive button, which exists only after the dialog has
	 * been shown.
	 */
	private AlertDialog dialog;
	private AppCompatEditText editName;

	/* The target fragment of this dialog must implement this interface
	 * in order to receive the entered number and name. */
	public interface AddWatchFragmentListener {
		public void onDialogPositiveClick(JSONObject jsonObject);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The target fragment receives the dialog result
		mListener = (AddWatchFragmentListener) getTargetFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_addwatch, null);
		ccp = dialogView.findViewById(R.id.ccp);
		AppCompatEditText editPhoneNumber = dialogView.findViewById(R.id.phone_number_edit);
		feedbackText = dialogView.findViewById(R.id.feedback);
		editName = dialogView.findViewById(R.id.name_edit);

		TextWatcher textWatcher = new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateFeedback();
			}
		};

		editName.addTextChangedListener(textWatcher);
		editPhoneNumber.addTextChangedListener(textWatcher);

		ccp.setOnCountryChangeListener(country -> updateFeedback());
		ccp.setCountryPreference("US,IN,BR,DE,IT");

		// Registers the number field with the picker. getFullNumber, getFullNumberWithPlus and
		// isValid below read from it.
		ccp.registerPhoneNumberTextView(editPhoneNumber);

		// Set the layout for the dialog
		builder.setView(dialogView)
				// Add action buttons
				.setPositiveButton(R.string.dialog_add, (dialogInterface, id) -> {
					// Send the positive button event back to the target fragment
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("pnumber", ccp.getFullNumber());
						jsonObject.put("name", editName.getText().toString());
					} catch (JSONException e) {
						// A JSONException is only logged. The listener still receives whatever
						// keys were put before the failure.
						Log.e(Constants.APP_TAG, e.getMessage(), e);
					}
					if (mListener != null) {
						mListener.onDialogPositiveClick(jsonObject);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, (dialogInterface, id) -> dialogInterface.cancel());
		dialog = builder.create();
		// The first feedback pass runs on show, when the buttons exist. This also keeps Add
		// disabled until the input is valid.
		dialog.setOnShowListener(dialogInterface -> updateFeedback());
		return dialog;
	}

	/**
	 * Rebuilds the feedback from the current input. An exception while building the number is
	 * logged and leaves the previous text. Example: a valid number with an empty name gives white
	 * text with Add disabled, and an invalid number gives grey text with Add disabled whatever the
	 * name.
	 */
	private void updateFeedback() {
		try {
			String wholeNumber = ccp.getFullNumberWithPlus();
			feedbackText.setText(wholeNumber);
		} catch (Exception e) {
			Log.e(Constants.APP_TAG, e.getMessage(), e);
		}

		if (ccp.isValid()) {
			feedbackText.setTextColor(Color.WHITE);
			if (!"".equals(editName.getText().toString())) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			} else {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		} else {
			feedbackText.setTextColor(Color.LTGRAY);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}
}
