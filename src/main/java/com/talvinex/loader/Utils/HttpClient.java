package com.talvinex.loader.Utils;

import b.x;

/**
 * The one HTTP client every ApiService call goes through.
 */
public class HttpClient {

    private static x client;

    public static synchronized x getClient() {
        if (client == null)
            client = new x();
        return client;
    }
}
