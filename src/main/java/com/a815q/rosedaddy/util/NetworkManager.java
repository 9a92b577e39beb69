/*
 * Lazily creates one shared instance that holds a single OkHttpClient. Because getInstance is
 * synchronized, concurrent first calls still create just one instance.
 */
package com.a815q.rosedaddy.util;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * One OkHttpClient for the whole app
 */

public class NetworkManager {
    private static NetworkManager instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
