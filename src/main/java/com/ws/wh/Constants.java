package com.ws.wh;

import okhttp3.MediaType;

public class Constants {

    /**
     * Content type used for OkHttp JSON request bodies.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static final String APP_TAG = "WS-APP";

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
