/*
 * A spinner here, so tests pick a country with setSelection; the rilixtech picker is a layout that
 * opens a country dialog when tapped.
 */
package com.rilixtech;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Stand-in for the com.rilixtech country code picker, which no registry serves: a spinner of the
 * countries that libphonenumber knows, the preferred ones first. It reads the number typed in the
 * registered text view and hands the phone-number rules to libphonenumber.
 */
public class CountryCodePicker extends AppCompatSpinner {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private final List<String> regions = new ArrayList<>(new TreeSet<>(util.getSupportedRegions()));
    private OnCountryChangeListener listener;
    private TextView numberView;

    public interface OnCountryChangeListener {
        void onCountrySelected(String regionCode);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        showRegions();
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onCountrySelected(regions.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showRegions() {
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            labels.add(new Locale("", region).getDisplayCountry() + " +" + util.getCountryCodeForRegion(region));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /** Region codes separated by commas, listed first in that order. */
    public void setCountryPreference(String preferred) {
        List<String> first = Arrays.asList(preferred.split(","));
        regions.removeAll(first);
        regions.addAll(0, first);
        showRegions();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    public void registerPhoneNumberTextView(TextView textView) {
        numberView = textView;
    }

    private String region() {
        return regions.get(getSelectedItemPosition());
    }

    /** The country code and the national number, in digits. */
    public String getFullNumber() {
        String typed = numberView.getText().toString();
        try {
            return util.format(util.parse(typed, region()), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
        } catch (NumberParseException e) {
            return util.getCountryCodeForRegion(region()) + typed.replaceAll("\\D", "");
        }
    }

    public String getFullNumberWithPlus() {
        return "+" + getFullNumber();
    }

    /** Whether the typed number is a valid number of the chosen country. */
    public boolean isValid() {
        try {
            return util.isValidNumberForRegion(util.parse(numberView.getText().toString(), region()), region());
        } catch (NumberParseException e) {
            return false;
        }
    }
}
