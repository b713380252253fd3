package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's topic API. FCM is Google's push server and is not
 * rebuilt: a topic subscription reaches no server.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
