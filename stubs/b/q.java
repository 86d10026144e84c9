package b;

/** Stand-in under the name the code calls for OkHttp's FormBody; hands on to okhttp3.FormBody. */
public final class q extends ab {
    q(okhttp3.FormBody body) {
        super(body);
    }

    public static final class a_2 {
        private final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public q a() {
            return new q(builder.build());
        }
    }
}
