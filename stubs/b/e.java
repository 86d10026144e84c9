package b;

import java.io.IOException;

/** Stand-in under the name the code calls for OkHttp's Call; hands on to okhttp3.Call. */
public final class e {
    private final okhttp3.Call call;

    e(okhttp3.Call call) {
        this.call = call;
    }

    public ac a() throws IOException {
        return new ac(call.execute());
    }

    public void b() {
        call.cancel();
    }
}
