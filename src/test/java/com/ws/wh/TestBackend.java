/*
 * Shared test helper. start brings up the local server on the port of BACKEND_URL and resets the
 * Account singleton. signIn registers a number there and stores the reply as the signed-in
 * account, and call then uses that account's token through the interceptor the app uses. waitFor
 * and click drive Robolectric's paused main looper, so work that the app posts from OkHttp
 * callbacks or click handlers runs before the next assertion.
 */
package com.ws.wh;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once per test JVM at the address that wh.backend names, talks to it
 * as the app does, and waits for the app's background calls.
 */
public final class TestBackend {

    /** Also drops the Account instance, which would outlive this test's application. */
    public static void start() throws IOException {
        ReflectionHelpers.setStaticField(Account.class, "ourInstance", null);
        try {
            // The port comes from BACKEND_URL, so the app's requests and the server meet at the
            // same address.
            BackendServer.start(URI.create(Constants.BACKEND_URL).getPort());
        } catch (BindException alreadyUp) {
            // started by an earlier test class
        }
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true returns at once
        // without idling; the limit is 250 × 20 ms. The final assert evaluates the condition once
        // more.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks the view and runs what the click posts. */
    public static void click(View view) {
        view.performClick();
        // Idling runs work the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the service server with the signed-in account's token; answers status and body. */
    public static String call(String method, String path, String json) throws IOException {
        return send(method, Constants.SERVICE_URL + path, json);
    }

    /**
     * Builds a new client per call, and try-with-resources closes the response. The result joins
     * status and body, such as "200 " followed by the JSON.
     */
    private static String send(String method, String url, String json) throws IOException {
        Request request = new Request.Builder().url(url)
                .method(method, json == null ? null : RequestBody.create(Constants.JSON, json)).build();
        try (Response response = new OkHttpClient.Builder().addInterceptor(new AuthBearerInterceptor()).build()
                .newCall(request).execute()) {
            return response.code() + " " + response.body().string();
        }
    }

    /** Starts the server, signs the number up there without a push token and stores the account. */
    public static void signIn(Context context, String number) throws Exception {
        start();
        // The number itself serves as the auth code.
        String reply = send("POST", Constants.BACKEND_URL + "/reg/_authCode", "{\"authCode\": \"" + number + "\"}");
        // substring(4) drops the three-digit status and its space, so "200 {...}" becomes the JSON
        // stored as the account.
        Account.getInstance(context).setUserPreference(new JSONObject(reply.substring(4)));
    }
}
