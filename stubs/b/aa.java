package b;

/**
 * Stand-in under the name the code calls for OkHttp's Request and its builder; hands on to
 * okhttp3.Request.
 */
public final class aa {
    final okhttp3.Request request;

    aa(okhttp3.Request request) {
        this.request = request;
    }

    public static final class a_2 {
        private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        public a_2 a(ab body) {
            builder.post(body.body);
            return this;
        }

        public aa a() {
            return new aa(builder.build());
        }
    }
}
