/*
 * Lazily builds one shared OkHttpClient. The synchronized getter keeps concurrent first calls from
 * creating two clients.
 */
package com.talvinex.loader.Utils;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client every ApiService call goes through.
 */
public class HttpClient {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null)
            client = new OkHttpClient();
        return client;
    }
}
