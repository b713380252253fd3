package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

/**
 * Stand-in for Account Kit's sign-in screen, whose server is gone: a phone-number field and a
 * button. It finishes with RESULT_OK and a result whose authorization code carries the digits
 * typed (an empty field is refused), or with a cancelled result on Back.
 */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    private static final String RESULT_EXTRA = "account_kit_log_in_result";

    public enum ResponseType {
        CODE
    }

    /**
     * Ignores the configuration extra and sends no SMS: any digits sign in at once, whereas
     * Account Kit texts a code and checks it before finishing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText phone = new EditText(this);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setHint("Phone number");
        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(v -> {
            String digits = phone.getText().toString().replaceAll("\\D", "");
            if (digits.isEmpty()) {
                phone.setError("Enter your phone number");
                return;
            }
            AccountKit.logIn(digits);
            finishWith(RESULT_OK, new AccountKitLoginResult(digits, null, false));
        });
        layout.addView(phone);
        layout.addView(next);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        setResult(resultCode, new Intent().putExtra(RESULT_EXTRA, result));
        finish();
    }
}
