package b;

/** Stand-in under the name the code calls for OkHttp's MediaType; hands on to okhttp3.MediaType. */
public final class v {
    final okhttp3.MediaType type;

    v(okhttp3.MediaType type) {
        this.type = type;
    }

    public static v a(String type) {
        return new v(okhttp3.MediaType.parse(type));
    }
}
