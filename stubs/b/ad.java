package b;

import java.io.IOException;

/** Stand-in for OkHttp's ResponseBody, the type ac.f() returns; hands on to okhttp3.ResponseBody. */
public final class ad {
    private final okhttp3.ResponseBody body;

    ad(okhttp3.ResponseBody body) {
        this.body = body;
    }

    public String d() throws IOException {
        return body.string();
    }

    public void close() {
        body.close();
    }
}
