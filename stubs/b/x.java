package b;

/** Stand-in for OkHttp's client, the type HttpClient.getClient() returns; hands on to okhttp3.OkHttpClient. */
public final class x {
    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    public e a(aa request) {
        return new e(client.newCall(request.request));
    }
}
