package b;

/** Stand-in under the name the code calls for OkHttp's Response; hands on to okhttp3.Response. */
public final class ac {
    private final okhttp3.Response response;

    ac(okhttp3.Response response) {
        this.response = response;
    }

    public boolean c() {
        return response.isSuccessful();
    }

    public ad f() {
        return new ad(response.body());
    }
}
