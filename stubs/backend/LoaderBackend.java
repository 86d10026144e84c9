// Stand-in for the app's backend server and for Google's Directions and Distance Matrix web
// services, which cannot be had here. Users, OTPs, SMS, bookings and uploads live in memory only.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoaderBackend {

    private static final String SENDER = "AD-LOADER";
    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final int ROUTE_SEGMENTS = 10;
    private static final int ACTIVE = 1;
    private static final int CANCELLED = 3;
    private static final Set<String> USER_ENDPOINTS = Set.of("UserProfile", "UpdateUserNameFromProfile",
            "UpdateUserPasswordFromProfile", "UpdateUserProfilePic", "UpdateUserToken", "PickupPostDetail");

    private static final class User {
        String id, name, mobile, email, password, gid, fid, token, image = "";
        int emailVerified, mobileVerified;
    }

    private static final class Booking {
        String id, userId, catName, invoice;
        Map<String, String> fields;
        int status = ACTIVE;
    }

    private record Upload(String filename, byte[] data) { }

    private record Reply(int code, String type, byte[] body) { }

    private final HttpServer server;
    private final ExecutorService pool;
    private final int port;
    private final JSONObject catalogue;
    private final byte[] categoryPng;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int uploadCount;

    private LoaderBackend(int port) throws IOException {
        try {
            catalogue = new JSONObject(new String(resource("catalogue.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("catalogue.json is not valid JSON", e);
        }
        categoryPng = resource("category.png");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static LoaderBackend start(int port) throws IOException {
        return new LoaderBackend(port);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port + "/api/";
    }

    public String mapsUrl() {
        return "http://127.0.0.1:" + port + "/maps/api/";
    }

    public synchronized String lastSms(String number) {
        return sms.get(number);
    }

    public synchronized String tokenOf(String userId) {
        User u = users.get(userId);
        return u == null ? null : u.token;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        LoaderBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API:  " + backend.apiUrl());
        System.out.println("Maps: " + backend.mapsUrl());
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = LoaderBackend.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException(name + " not found on the class path");
            return in.readAllBytes();
        }
    }

    private String filesUrl() {
        return "http://127.0.0.1:" + port + "/files/";
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (IllegalArgumentException e) {
            reply = json(400, fail("Bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, fail("Server error"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.startsWith("/api/")) {
            Map<String, String> form = new HashMap<>();
            Map<String, Upload> uploads = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(body, type, form, uploads);
            } else {
                parseQuery(new String(body, StandardCharsets.UTF_8), form);
            }
            JSONObject answer;
            synchronized (this) {
                answer = api(path.substring("/api/".length()), form, uploads);
            }
            if (answer != null) return json(200, answer);
        } else if (method.equals("GET")) {
            Map<String, String> query = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), query);
            // Google's Distance Matrix and Directions services refuse a request that carries no
            // API key; this stub reads no key and answers any caller.
            if (path.equals("/maps/api/distancematrix/json")) return json(200, distanceMatrix(query));
            if (path.equals("/maps/api/directions/json")) return json(200, directions(query));
            if (path.startsWith("/files/")) return file(path.substring("/files/".length()));
        }
        return json(404, fail("Unknown endpoint"));
    }

    private static Reply json(int code, JSONObject body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Map<String, String> form,
                                       Map<String, Upload> uploads) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) throw new IllegalArgumentException("multipart body without boundary");
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        int delimiter = first.length;
        while (pos >= 0) {
            int start = pos + delimiter;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int end = indexOf(body, next, start);
            int split = indexOf(body, headerEnd, start);
            if (end < 0 || split < 0 || split > end) break;
            String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, split + headerEnd.length, end);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null && filename != null) {
                uploads.put(name, new Upload(filename, data));
            } else if (name != null) {
                form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end;
            delimiter = next.length;
        }
    }

    private static String headerParam(String header, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private synchronized Reply file(String name) throws JSONException {
        if (name.startsWith("category/")) {
            String image = name.substring("category/".length());
            if (categoryBy("image", image) != null) return new Reply(200, "image/png", categoryPng);
        } else if (files.containsKey(name)) {
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String type = ext.equals("png") ? "image/png"
                    : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "application/octet-stream";
            return new Reply(200, type, files.get(name));
        }
        return json(404, fail("File not found"));
    }

    // ---- app endpoints (called with the instance lock held) ----

    private JSONObject api(String name, Map<String, String> f, Map<String, Upload> up) throws JSONException {
        User u = users.get(v(f, "user_id"));
        if (u == null && USER_ENDPOINTS.contains(name)) return fail("Unknown user");
        switch (name) {
            case "UserRegistrationPartOne": return register(f);
            case "RegistrationPartTwoMatchOTP": return verifyMobile(f);
            case "ResendOTP": return sendOtpTo(v(f, "number"));
            case "UserLogin": return login(f);
            case "SendLoginOTP": return sendOtpTo(v(f, "username"));
            case "UserLoginWithOTP": return loginWithOtp(f);
            case "SocialEmailcheck": return socialEmailCheck(f);
            case "UserForgetPassword": return sendOtpTo(v(f, "username"));
            case "MatchForgetPasswordOTP": return resetPassword(f);
            case "UserProfile": return profile(u);
            case "UpdateUserNameFromProfile": return updateName(u, f);
            case "UpdateUserPasswordFromProfile": return updatePassword(u, f);
            case "UpdateUserProfilePic": return updatePicture(u, up);
            case "UpdateUserToken": return updateToken(u, f);
            case "GetCat": return categories();
            case "PickupPostDetail": return postPickup(u, f, up);
            case "UserActiveJob": return jobs(f, ACTIVE, "No active bookings");
            case "UserJobHistory": return jobs(f, CANCELLED, "No bookings in history");
            case "GetPickupDetail": return pickupDetail(f);
            case "CancelPickupRequest": return cancelPickup(f);
            default: return null;
        }
    }

    private static String v(Map<String, String> f, String key) {
        String value = f.get(key);
        return value == null ? "" : value.trim();
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", true).put("message", message);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("status", false).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private User byMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private void sendSms(String number, String body) {
        sms.put(number, body);
        System.out.println("SMS to " + number + " from " + SENDER + ": " + body);
    }

    private boolean takeOtp(String mobile, String code) {
        if (code.isEmpty() || !code.equals(otps.get(mobile))) return false;
        otps.remove(mobile);
        return true;
    }

    private JSONObject sendOtpTo(String mobile) throws JSONException {
        if (mobile.isEmpty() || byMobile(mobile) == null) return fail("This mobile number is not registered");
        String code = String.valueOf(10000 + random.nextInt(90000));
        otps.put(mobile, code);
        sendSms(mobile, "Your Loader OTP is-" + code + ". Do not share it with anyone.");
        return ok("An OTP has been sent to your mobile number");
    }

    private static JSONObject userData(User u) throws JSONException {
        return new JSONObject().put("name", u.name).put("mobile", u.mobile).put("email", u.email)
                .put("profile_image", u.image).put("email_verified", u.emailVerified)
                .put("mobile_verified", u.mobileVerified);
    }

    private JSONObject loginData(User u) throws JSONException {
        JSONObject data = userData(u).put("user_id", u.id).put("Image_url", filesUrl());
        return new JSONObject().put("status", true).put("apidata", data);
    }

    private JSONObject register(Map<String, String> f) throws JSONException {
        String mobile = v(f, "number");
        String email = v(f, "email");
        if (v(f, "name").isEmpty() || email.isEmpty() || v(f, "password").isEmpty()) {
            return fail("Name, email and password are required");
        }
        if (!mobile.matches("\\d{10}")) return fail("Please enter a valid 10 digit mobile number");
        if (byMobile(mobile) != null) return fail("This mobile number is already registered");
        if (byEmail(email) != null) return fail("This email is already registered");
        User u = new User();
        u.id = String.valueOf(users.size() + 1);
        u.name = v(f, "name");
        u.mobile = mobile;
        u.email = email;
        u.password = v(f, "password");
        u.gid = v(f, "gid");
        u.fid = v(f, "fid");
        u.token = v(f, "token");
        u.emailVerified = u.gid.isEmpty() && u.fid.isEmpty() ? 0 : 1;
        users.put(u.id, u);
        sendOtpTo(mobile);
        return ok("Registered. An OTP has been sent to your mobile number")
                .put("apidata", new JSONObject().put("user_id", u.id));
    }

    private JSONObject verifyMobile(Map<String, String> f) throws JSONException {
        User u = byMobile(v(f, "number"));
        if (u == null || !takeOtp(u.mobile, v(f, "userotp"))) return fail("The OTP you entered is incorrect");
        u.mobileVerified = 1;
        return ok("Your mobile number has been verified");
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        User u = byMobile(v(f, "username"));
        if (u == null) return fail("This mobile number is not registered");
        if (!u.password.equals(v(f, "password"))) return fail("Incorrect password");
        return loginData(u);
    }

    private JSONObject loginWithOtp(Map<String, String> f) throws JSONException {
        User u = byMobile(v(f, "username"));
        if (u == null || !takeOtp(u.mobile, v(f, "otp"))) return fail("The OTP you entered is incorrect");
        u.mobileVerified = 1;
        return loginData(u);
    }

    private JSONObject socialEmailCheck(Map<String, String> f) throws JSONException {
        String email = v(f, "email");
        User u = email.isEmpty() ? null : byEmail(email);
        return u == null ? fail("No account with this email, please sign up") : loginData(u);
    }

    private JSONObject resetPassword(Map<String, String> f) throws JSONException {
        User u = byMobile(v(f, "username"));
        if (u == null || !takeOtp(u.mobile, v(f, "userotp"))) return fail("The OTP you entered is incorrect");
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            pw.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        u.password = pw.toString();
        sendSms(u.mobile, "Your new password is-" + pw + ". Use it to sign in.");
        return ok("A new password has been sent to your mobile number");
    }

    private JSONObject profile(User u) throws JSONException {
        return new JSONObject().put("status", true).put("ImageUrl", filesUrl()).put("apidata", userData(u));
    }

    private JSONObject updateName(User u, Map<String, String> f) throws JSONException {
        if (v(f, "name").isEmpty()) return fail("Name cannot be empty");
        u.name = v(f, "name");
        return ok("Your name has been updated");
    }

    private JSONObject updatePassword(User u, Map<String, String> f) throws JSONException {
        if (!u.password.equals(v(f, "oldpassword"))) return fail("Old password is incorrect");
        if (v(f, "newpassword").isEmpty()) return fail("New password cannot be empty");
        u.password = v(f, "newpassword");
        return ok("Your password has been changed");
    }

    private String store(Upload upload) {
        int dot = upload.filename().lastIndexOf('.');
        String ext = dot < 0 ? "" : upload.filename().substring(dot);
        String name = "upload" + (++uploadCount) + "_" + Integer.toHexString(random.nextInt())
                + (ext.matches("\\.[A-Za-z0-9]{1,5}") ? ext : "");
        files.put(name, upload.data());
        return name;
    }

    private JSONObject updatePicture(User u, Map<String, Upload> up) throws JSONException {
        Upload picture = up.get("profile_pic");
        if (picture == null || picture.data().length == 0) return fail("Please choose a picture to upload");
        u.image = store(picture);
        return ok("Your profile picture has been updated")
                .put("apidata", new JSONObject().put("imagename", filesUrl() + u.image));
    }

    private JSONObject updateToken(User u, Map<String, String> f) throws JSONException {
        u.token = v(f, "token");
        return ok("Token updated");
    }

    // ---- catalogue and bookings ----

    private JSONObject categoryBy(String key, String value) throws JSONException {
        JSONArray cats = catalogue.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            if (cats.getJSONObject(i).getString(key).equals(value)) return cats.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray named(JSONArray names, String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            out.put(new JSONObject().put(key, names.getString(i)));
        }
        return out;
    }

    private JSONObject categories() throws JSONException {
        JSONArray cats = new JSONArray();
        JSONArray source = catalogue.getJSONArray("categories");
        for (int i = 0; i < source.length(); i++) {
            JSONObject c = source.getJSONObject(i);
            cats.put(new JSONObject().put("cat_id", c.getString("id")).put("cat_name", c.getString("name"))
                    .put("cat_image", c.getString("image")).put("baserate", c.getString("baserate"))
                    .put("basekm", c.getString("perkm")));
        }
        JSONObject contact = catalogue.getJSONObject("contact");
        JSONObject data = new JSONObject().put("Category_Data", cats)
                .put("Operating_cities", named(catalogue.getJSONArray("cities"), "city_name"))
                .put("Operating_states", named(catalogue.getJSONArray("states"), "state_name"))
                .put("Contact_us", new JSONObject()
                        .put("Number", contact.getString("number")).put("Email", contact.getString("email")));
        return new JSONObject().put("status", true).put("Cat_url", filesUrl() + "category/").put("apidata", data);
    }

    private JSONObject postPickup(User u, Map<String, String> f, Map<String, Upload> up) throws JSONException {
        JSONObject cat = categoryBy("id", v(f, "cat_id"));
        if (cat == null) return fail("Please choose a valid vehicle type");
        Booking b = new Booking();
        b.id = String.valueOf(bookings.size() + 1);
        b.userId = u.id;
        b.catName = cat.getString("name");
        b.fields = new HashMap<>(f);
        Upload invoice = up.get("invoice_image");
        boolean sent = invoice != null && invoice.data().length > 0;
        b.invoice = sent ? filesUrl() + store(invoice) : "";
        bookings.put(b.id, b);
        return ok("Your pickup request has been placed");
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private JSONObject jobs(Map<String, String> f, int status, String emptyMessage) throws JSONException {
        List<Booking> mine = new ArrayList<>();
        for (Booking b : bookings.values()) {
            if (b.userId.equals(v(f, "user_id")) && b.status == status) mine.add(0, b);
        }
        int page = Math.max(1, intOr(v(f, "page"), 1));
        int take = Math.max(1, intOr(v(f, "take"), 10));
        long from = (long) (page - 1) * take;
        JSONArray list = new JSONArray();
        for (long i = from; i < Math.min(mine.size(), from + take); i++) {
            Booking b = mine.get((int) i);
            list.put(new JSONObject().put("loder_ride_plan_id", b.id)
                    .put("contact_person_name", b.fields.getOrDefault("contact_person_name", ""))
                    .put("pick_up_time", b.fields.getOrDefault("pickup_time", ""))
                    .put("pick_up_date", b.fields.getOrDefault("pickup_date", ""))
                    .put("calculated_price", b.fields.getOrDefault("calculated_rate", "")));
        }
        if (list.length() == 0) return fail(page > 1 ? "No more bookings" : emptyMessage);
        return new JSONObject().put("status", true).put("apidata", list);
    }

    private Booking ownBooking(Map<String, String> f) {
        Booking b = bookings.get(v(f, "ride_id"));
        return b != null && b.userId.equals(v(f, "user_id")) ? b : null;
    }

    private JSONObject pickupDetail(Map<String, String> f) throws JSONException {
        Booking b = ownBooking(f);
        if (b == null) return fail("No such booking");
        JSONObject data = new JSONObject();
        for (String key : new String[] {"from_address", "from_city", "from_state", "from_pincode",
                "to_address", "to_city", "to_state", "to_pincode", "payment_mode",
                "contact_person_name", "contact_person_mobile", "ride_note"}) {
            data.put(key, b.fields.getOrDefault(key, ""));
        }
        data.put("pick_up_time", b.fields.getOrDefault("pickup_time", ""))
                .put("pick_up_date", b.fields.getOrDefault("pickup_date", ""))
                .put("cat_name", b.catName)
                .put("ride_distance", b.fields.getOrDefault("distancekm", ""))
                .put("calculated_price", b.fields.getOrDefault("calculated_rate", ""))
                .put("status", b.status).put("show_otp", 0)
                .put("ride_status", b.status == ACTIVE ? "Pending" : "Cancelled")
                .put("invoice_image", b.invoice);
        return new JSONObject().put("status", true).put("apidata", data);
    }

    private JSONObject cancelPickup(Map<String, String> f) throws JSONException {
        Booking b = ownBooking(f);
        if (b == null) return fail("No such booking");
        if (b.status != ACTIVE) return fail("This booking is already cancelled");
        b.status = CANCELLED;
        return ok("Your booking has been cancelled");
    }

    // ---- Google Distance Matrix and Directions ----

    private static double[] latLng(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double haversine(double[] a, double[] b) {
        double dp = Math.sin(Math.toRadians(b[0] - a[0]) / 2);
        double dl = Math.sin(Math.toRadians(b[1] - a[1]) / 2);
        double h = dp * dp + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * dl * dl;
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static JSONObject invalid() throws JSONException {
        return new JSONObject().put("status", "INVALID_REQUEST");
    }

    /**
     * Google's Distance Matrix measures along roads and gives duration, text labels and a status
     * for every origin and destination pair. This stub takes a single "lat,lng" origin and
     * destination and answers with only the great-circle distance in metres. An address, or
     * several pipe-separated points, gets INVALID_REQUEST.
     */
    private JSONObject distanceMatrix(Map<String, String> q) throws JSONException {
        double[] a = latLng(q.get("origins"));
        double[] b = latLng(q.get("destinations"));
        if (a == null || b == null) return invalid();
        JSONObject element = new JSONObject()
                .put("distance", new JSONObject().put("value", Math.round(haversine(a, b))));
        return new JSONObject().put("status", "OK")
                .put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
    }

    /**
     * Google's Directions service follows roads and returns a top-level status, an overview
     * polyline, distances, durations and instructions. This stub draws a straight line between the
     * two coordinates, cut into ten equal steps whose polylines hold just each step's two end
     * points. A successful reply carries no status field.
     */
    private JSONObject directions(Map<String, String> q) throws JSONException {
        double[] a = latLng(q.get("origin"));
        double[] b = latLng(q.get("destination"));
        if (a == null || b == null) return invalid();
        double[][] points = new double[ROUTE_SEGMENTS + 1][];
        for (int i = 0; i <= ROUTE_SEGMENTS; i++) {
            double t = (double) i / ROUTE_SEGMENTS;
            points[i] = new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
        }
        JSONArray steps = new JSONArray();
        for (int i = 0; i < ROUTE_SEGMENTS; i++) {
            steps.put(new JSONObject()
                    .put("polyline", new JSONObject().put("points", encode(points[i], points[i + 1]))));
        }
        JSONObject leg = new JSONObject().put("steps", steps);
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg));
        return new JSONObject().put("routes", new JSONArray().put(route));
    }

    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
