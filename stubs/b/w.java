package b;

/** Stand-in under the name the code calls for OkHttp's MultipartBody; hands on to okhttp3.MultipartBody. */
public final class w extends ab {
    public static final v e = new v(okhttp3.MultipartBody.FORM);

    w(okhttp3.MultipartBody body) {
        super(body);
    }

    public static final class a_2 {
        private final okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();

        public a_2 a(v type) {
            builder.setType(type.type);
            return this;
        }

        public a_2 a(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        public a_2 a(String name, String fileName, ab body) {
            builder.addFormDataPart(name, fileName, body.body);
            return this;
        }

        public w a() {
            return new w(builder.build());
        }
    }
}
