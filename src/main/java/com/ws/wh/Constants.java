package com.ws.wh;

import okhttp3.MediaType;

public class Constants {

    /**
     * Content type used for OkHttp JSON request bodies.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static final String APP_TAG = "WS-APP";

    /**
     * Base addresses of the two backend servers. The Java system properties wh.backend and
     * wh.service point them elsewhere, such as at the stand-in on this machine.
     */
    public static final String BACKEND_URL = System.getProperty("wh.backend", "https://ws.backend.example");
    public static final String SERVICE_URL = System.getProperty("wh.service", "https://service.example");

    public static final String SKU_WEEKLY = "wh.sub.week";
    public static final String SKU_MONTHLY = "wh.sub.month";
    public static final String APP_SUPPORT = "support@backend.example";
    /**
     * Local broadcast action that carries push updates.
     */
    public static final String FCM_UPDATE_FILTER = "fcm_update_filter";

    /**
     * The channel is created in onTokenRefresh.
     */
    public final static String NOTIFICATION_CHANNEL_ID = "default";
}
