package b;

import java.io.File;

/** Stand-in under the name the code calls for OkHttp's RequestBody; hands on to okhttp3.RequestBody. */
public class ab {
    final okhttp3.RequestBody body;

    ab(okhttp3.RequestBody body) {
        this.body = body;
    }

    public static ab a(v type, File file) {
        return new ab(okhttp3.RequestBody.create(type.type, file));
    }

    public static ab a(v type, byte[] content) {
        return new ab(okhttp3.RequestBody.create(type.type, content));
    }
}
