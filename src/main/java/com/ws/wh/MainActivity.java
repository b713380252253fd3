package com.ws.wh;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ws.wh.activity.TabActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. It jumps to TabActivity when a token is stored. Otherwise it runs phone login and
 * trades the auth code with the backend for a token.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to pick out the login result.
     */
    public static int APP_REQUEST_CODE = 99;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        this.btnLogin = findViewById(R.id.button_login);
        btnLogin.setOnClickListener(v -> {
            // Blocks a second login launch while one is open. onActivityResult enables the button
            // again.
            btnLogin.setEnabled(false);
            phoneLogin();
        });

        String accessToken = Account.getInstance(this).getAccessToken();
        // A stored token of 10 characters or fewer counts as signed out.
        if (accessToken != null && accessToken.length() > 10) {
            showAccount();
            return;
        }
        else runAnimation();

        // Shown when the login screen stays. TabActivity shows the same dialog when it starts.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("App no longer supported, please download the new app(comes with 30 days free trial - limited time).")
                .setTitle("Discontinued");
        builder.setPositiveButton("Install New App", (dialog, id) -> {
            Uri uri = Uri.parse("market://details?id=com.whatson.track");
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // If no app can open the market link, the click does nothing.
            try {
                MainActivity.this.startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException ignored) {}
        });

        builder.show();
    }

    public void showAccount() {
        Intent intent = new Intent(this, TabActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void runAnimation() {
        Animation a = AnimationUtils.loadAnimation(this, R.anim.splash);
        this.btnLogin.startAnimation(a);
    }

    public void phoneLogin() {
        final Intent intent = new Intent(MainActivity.this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE,
                        AccountKitActivity.ResponseType.CODE);

        // CODE returns an authorization code rather than a token. The backend exchanges it below.
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    private void showRetryDialog() {
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setCancelable(false)
                .setTitle(R.string.msg_cancelled)
                .setPositiveButton("RETRY", (dialog, which) -> phoneLogin())
                .show();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Enabled again for every result, including other request codes.
        btnLogin.setEnabled(true);

        if (requestCode == APP_REQUEST_CODE && data != null) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // A missing result or a login error shows the retry dialog. A cancel without an error
            // does nothing.
            if (loginResult != null && (loginResult.getError() == null)) {
                if (!loginResult.wasCancelled()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setView(R.layout.dialog_progress)
                            .show();
                    TextView textView = alertDialog.findViewById(R.id.textViewTitle);
                    if (textView != null) textView.setText(R.string.msg_account_creation);

                    OkHttpClient client = new OkHttpClient();
                    JSONObject jsonParam = new JSONObject();
                    // This can be null before messaging registration finishes. Putting null
                    // removes the key, so the request is sent without gcmToken.
                    final String gcmToken = FirebaseInstanceId.getInstance().getToken();
                    try {
                        jsonParam.put("authCode", loginResult.getAuthorizationCode());
                        jsonParam.put("gcmToken", gcmToken);
                    }catch (JSONException ex) {
                        // The request still goes out with whatever fields were set.
                        Log.e(Constants.APP_TAG, ex.getMessage(), ex);
                    }
                    RequestBody body = RequestBody.create(Constants.JSON, jsonParam.toString());
                    Request request = new Request.Builder().url(Constants.BACKEND_URL + "/reg/_authCode").post(body).build();
                    // OkHttp runs these callbacks on a background thread, so dialog work is posted
                    // back with runOnUiThread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(() -> {
                                alertDialog.dismiss();
                                showRetryDialog();
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful() && response.body() != null) {

                                try {
                                    // The response body can be read only once.
                                    final String payload = response.body().string();
                                    JSONObject jsonObject = new JSONObject(payload);
                                    // The token must be present and non-null. Anything else falls
                                    // through to the retry dialog.
                                    if (jsonObject.has("token") && !jsonObject.isNull("token")) {

                                        Account.getInstance(MainActivity.this).setUserPreference(jsonObject);
                                        alertDialog.dismiss();
                                        showAccount();
                                        return;
                                    }

                                } catch (JSONException ex) {
                                    Log.e(Constants.APP_TAG, ex.getMessage(), ex);
                                }
                            }
                            // Reached for a non-2xx status, an empty body, a missing token or bad
                            // JSON.
                            response.close();
                            runOnUiThread(() -> {
                                alertDialog.dismiss();
                                showRetryDialog();
                            });
                        }
                    });
                }
            } else {
                // Error Handling
                showRetryDialog();
            }
        }
    }
}
