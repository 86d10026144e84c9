/*
 * Builds OkHttp calls for the backend and the Google Maps web services but never executes them, so
 * the caller chooses when to run or cancel each one. Backend methods send a POST to BASE_URL plus
 * an endpoint name, mostly as a form-encoded body. Profile pictures and invoice images go as
 * multipart bodies. The two Maps methods send GET requests with the coordinates and key in the
 * query string. Every method shares the URL constants, which are read once when the class loads,
 * and the client returned by HttpClient.getClient().
 */
package com.talvinex.loader.api;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.talvinex.loader.Utils.BitmapUtils;
import com.talvinex.loader.Utils.HttpClient;

import java.io.File;

/**
 * Each method builds one request for a single endpoint and returns
 * HttpClient.getClient().newCall(request). ActiveRequestsFragment runs the returned call on a
 * background thread and can cancel it.
 */
public class ApiService {
    
    /**
     * Read from the loader.api system property when the class initializes, with a default
     * otherwise. Endpoint names are appended with no separator, so the value must end in a slash,
     * e.g. "…/api/" + "UserLogin".
     */
    private static final String BASE_URL = System.getProperty("loader.api", "https://backend.example/api/");

    /**
     * Read the same way from loader.maps. The Maps methods append "directions/json?" or
     * "distancematrix/json?" directly, so it also needs a trailing slash.
     */
    private static final String MAPS_URL = System.getProperty("loader.maps", "https://maps.googleapis.com/maps/api/");

    /**
     * Appended as the key query parameter by both Maps methods, and by nothing else in this class.
     */
    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    /**
     * Sends the username and password as plain form fields to UserLogin. Nothing is sent until the
     * caller executes or enqueues the returned Call.
     */
    public static Call login(String username, String password) {

        FormBody requestBody = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserLogin")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * Posts only the username. loginWithOtp later sends the same username field together with the
     * code.
     */
    public static Call sendLoginOtp(String username) {

        FormBody requestBody = new FormBody.Builder()
                .add("username", username)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "SendLoginOTP")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * The code goes under the field "otp" here, while verifyForgotPasswordOtp and
     * verifyRegistrationOtp use "userotp". Each endpoint expects its own name, so keep them as
     * they are when copying code between methods.
     */
    public static Call loginWithOtp(String username, String otp) {
        
        FormBody requestBody = new FormBody.Builder()
                .add("username", username)
                .add("otp", otp)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserLoginWithOTP")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
        
    }
    
    /**
     * The endpoint path "SocialEmailcheck" is appended verbatim, so its mixed casing must match
     * the server exactly.
     */
    public static Call checkSocialEmail(String email){
        
        FormBody requestBody = new FormBody.Builder()
                .add("email", email)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "SocialEmailcheck")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
        
    }
    
    /**
     * Starts the password reset with just the username. The code from that step is checked through
     * verifyForgotPasswordOtp.
     */
    public static Call forgotPassword(String username){
        
        FormBody requestBody = new FormBody.Builder()
                .add("username", username)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserForgetPassword")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
        
    }
    
    /**
     * Identifies the account by username, unlike verifyRegistrationOtp, which keys on the mobile
     * number.
     */
    public static Call verifyForgotPasswordOtp(String username, String otp){

        FormBody requestBody = new FormBody.Builder()
                .add("username", username)
                .add("userotp", otp)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "MatchForgetPasswordOTP")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * All eight fields are added whether or not they are empty. imagePath is sent as a text field
     * "path", not uploaded as a file, unlike in updateProfilePic.
     */
    public static Call registerUser(String name, String mobileNumber, String Email, String password,
                                    String authToken, String googleId, String facbookId, String imagePath) {
        FormBody requestBody = new FormBody.Builder()
                .add("name", name)
                .add("number", mobileNumber)
                .add("email", Email)
                .add("password", password)
                .add("token", authToken)
                .add("gid", googleId)
                .add("fid", facbookId)
                .add("path", imagePath)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserRegistrationPartOne")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
    }
    
    /**
     * The account is identified by the "number" field, so this must get the same mobile number
     * that was passed to registerUser.
     */
    public static Call verifyRegistrationOtp(String mobileNumber, String otp) {
        FormBody requestBody = new FormBody.Builder()
                .add("number", mobileNumber)
                .add("userotp", otp)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "RegistrationPartTwoMatchOTP")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
    }
    
    /**
     * Uses the same "number" field as registerUser and verifyRegistrationOtp.
     */
    public static Call resendOtp(String mobileNumber) {
        FormBody requestBody = new FormBody.Builder()
                .add("number", mobileNumber)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "ResendOTP")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
    }

    /**
     * Pairs the user id with the token under the same "token" field name that registerUser uses.
     */
    public static Call updateToken(String userId, String authToken) {

        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", authToken)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UpdateUserToken")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * The new password comes before the old one in the parameter list. Swapping the arguments
     * would go unnoticed here, because both are plain strings.
     */
    public static Call updatePassword(String userId, String newPassword, String oldPassword){
        
        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("newpassword", newPassword)
                .add("oldpassword", oldPassword)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UpdateUserPasswordFromProfile")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
        
    }
    
    /**
     * Uploads the image as a multipart part named profile_pic, using the file's last path segment
     * as the file name. The MIME type comes from a case-sensitive suffix check: "a.png" becomes
     * image/png, while "a.PNG" or "a.jpg" become image/jpeg. OkHttp reads the file when the body
     * is written, so the file must still exist when the call runs.
     */
    public static Call updateProfilePic(String userId, String imagePath){
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("profile_pic", new File(imagePath).getName(),
                        RequestBody.create(imagePath.endsWith("png") ? MediaType.parse("image/png") : MediaType.parse("image/jpeg"),
                                new File(imagePath)))
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UpdateUserProfilePic")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
    }
    
    /**
     * Sends only the user id and the new name. No other profile field is touched by this request.
     */
    public static Call updateName(String userId, String name){

        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("name", name)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UpdateUserNameFromProfile")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }

    /**
     * The profile is requested with a POST carrying the user id, not with a GET query.
     */
    public static Call getProfile(String userId){

        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserProfile")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }

    /**
     * Unlike getProfile, this endpoint also receives the auth token alongside the user id.
     */
    public static Call getCategories(String userId, String authToken){

        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("token", authToken)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "GetCat")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * Identifies the ride by ride_id together with the user id. cancelPickup uses the same two
     * fields.
     */
    public static Call getPickupDetail(String userId, String rideId){

        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("ride_id", rideId)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "GetPickupDetail")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }

    /**
     * page is 1-based as ActiveRequestsFragment uses it, and take is fixed at 10, so page 3 asks
     * for the third block of ten jobs.
     */
    public static Call getActiveJobs(String userId, String pageCount){

        // The page string is forwarded unchanged, so the caller is responsible for its numbering.
        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("page", pageCount)
                .add("take", "10")
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserActiveJob")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * Pages the same way as getActiveJobs: the caller's page string plus a fixed take of "10".
     */
    public static Call getJobHistory(String userId, String pageCount){
        
        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("page", pageCount)
                .add("take", "10")
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "UserJobHistory")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);
        
    }

    /**
     * A request with no body defaults to GET in OkHttp. Each coordinate is written with Java's
     * default double-to-string conversion and joined as "lat,lng", e.g. 12.5 and 77.25 give
     * origin=12.5,77.25. Magnitudes below 0.001 come out in E notation, e.g. 1.0E-4.
     */
    public static Call getDirections(double currentLatitude, double currentLongitude, double pickupLatitude, double pickupLongitude){
        String url = MAPS_URL + "directions/json?" +
                "origin=" + currentLatitude + "," + currentLongitude +
                "&destination=" + pickupLatitude + "," + pickupLongitude +
                "&key=" + GOOGLE_API_KEY;
        Request request = new Request.Builder()
                .url(url)
                .build();
        return HttpClient.getClient().newCall(request);
    }

    /**
     * Same coordinate formatting as getDirections, but with fixed units=metric and mode=driving.
     * The plural origins/destinations parameter names are what this service expects.
     */
    public static Call getDistanceMatrix(double currentLatitude, double currentLongitude, double pickupLatitude, double pickupLongitude){
        String url = MAPS_URL + "distancematrix/json?" +
                "units=metric" +
                "&origins=" + currentLatitude + "," + currentLongitude +
                "&destinations=" + pickupLatitude + "," + pickupLongitude +
                "&mode=driving" +
                "&key=" + GOOGLE_API_KEY;
        Request request = new Request.Builder()
                .url(url)
                .build();
        return HttpClient.getClient().newCall(request);
    }
    
    /**
     * The free-text reason is sent under the field name "why".
     */
    public static Call cancelPickup(String userId, String rideId, String reason){

        FormBody requestBody = new FormBody.Builder()
                .add("user_id", userId)
                .add("ride_id", rideId)
                .add("why", reason)
                .build();
        Request request = new Request.Builder()
                .url(BASE_URL + "CancelPickupRequest")
                .post(requestBody)
                .build();
        return HttpClient.getClient().newCall(request);

    }
    
    /**
     * All 24 values are strings and are sent under the server's field names. Both branches below
     * use identical names in the same order, so a field added to one branch has to be added to the
     * other.
     */
    public static Call postPickup(String userId, String categoryId, String contactPersonName,
                                  String contactPersonPhoneNumber, String pickupAddress, String pickupCity,
                                  String pickupState, String pickupPincode, String pickupLatitude,
                                  String pickupLongitude, String dropAddress, String dropCity,
                                  String dropState, String dropPinCode, String dropLatitude,
                                  String dropLongitude, String pickupTime, String pickupDate,
                                  String paymentMode, String rideType, String totalDistance,
                                  String calculatedPrice, String orderDetail, String invoicePath) {

        // Assigned in exactly one of the two branches before the single newCall at the end.
        Request request;

        // With an invoice image the request is sent as multipart, otherwise as a plain form
        if(invoicePath.length() > 0) {
            MultipartBody.Builder multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            multipartBody.addFormDataPart("user_id", userId);
            multipartBody.addFormDataPart("cat_id", categoryId);
            multipartBody.addFormDataPart("contact_person_name", contactPersonName);
            multipartBody.addFormDataPart("contact_person_mobile", contactPersonPhoneNumber);
            multipartBody.addFormDataPart("from_address", pickupAddress);
            multipartBody.addFormDataPart("from_city", pickupCity);
            multipartBody.addFormDataPart("from_state", pickupState);
            multipartBody.addFormDataPart("from_pincode", pickupPincode);
            multipartBody.addFormDataPart("from_latitude", pickupLatitude);
            multipartBody.addFormDataPart("from_longitude", pickupLongitude);
            multipartBody.addFormDataPart("to_address", dropAddress);
            multipartBody.addFormDataPart("to_city", dropCity);
            multipartBody.addFormDataPart("to_state", dropState);
            multipartBody.addFormDataPart("to_pincode", dropPinCode);
            multipartBody.addFormDataPart("to_latitude", dropLatitude);
            multipartBody.addFormDataPart("to_longitude", dropLongitude);
            multipartBody.addFormDataPart("pickup_time", pickupTime);
            multipartBody.addFormDataPart("pickup_date", pickupDate);
            multipartBody.addFormDataPart("payment_mode", paymentMode);
            multipartBody.addFormDataPart("ride_type", rideType);
            multipartBody.addFormDataPart("distancekm", totalDistance);
            multipartBody.addFormDataPart("calculated_rate", calculatedPrice);
            multipartBody.addFormDataPart("ride_note", orderDetail);

            // This check runs after all text parts are added but before the image part. If the
            // file is missing, the method returns null instead of a Call, so callers have to
            // handle a null result.
            File file = new File(invoicePath);
            if(file.exists() == false) {
                return null;
            }
            // The body is built from the value BitmapUtils.decodeSampledBitmap returns for the
            // path, not from the File as in updateProfilePic. The png/jpeg suffix rule is the same
            // case-sensitive check.
            RequestBody imageBody = RequestBody.create(
                    invoicePath.endsWith("png") ? MediaType.parse("image/png") : MediaType.parse("image/jpeg"),
                    BitmapUtils.decodeSampledBitmap(invoicePath));
            // The part is named invoice_image and carries the file's own name, e.g. "/x/bill.jpg"
            // becomes "bill.jpg".
            multipartBody.addFormDataPart("invoice_image", file.getName(), imageBody);

            MultipartBody requestBody = multipartBody
                    .build();
            request = new Request.Builder()
                    .url(BASE_URL + "PickupPostDetail")
                    .post(requestBody)
                    .build();

        }else {
            // Reached when invoicePath is empty. invoice_image is still added as a text field
            // holding that empty path, so the server receives the field in both branches.
            FormBody requestBody = new FormBody.Builder()
                    .add("user_id", userId)
                    .add("cat_id", categoryId)
                    .add("contact_person_name", contactPersonName)
                    .add("contact_person_mobile", contactPersonPhoneNumber)
                    .add("from_address", pickupAddress)
                    .add("from_city", pickupCity)
                    .add("from_state", pickupState)
                    .add("from_pincode", pickupPincode)
                    .add("from_latitude", pickupLatitude)
                    .add("from_longitude", pickupLongitude)
                    .add("to_address", dropAddress)
                    .add("to_city", dropCity)
                    .add("to_state", dropState)
                    .add("to_pincode", dropPinCode)
                    .add("to_latitude", dropLatitude)
                    .add("to_longitude", dropLongitude)
                    .add("pickup_time", pickupTime)
                    .add("pickup_date", pickupDate)
                    .add("payment_mode", paymentMode)
                    .add("ride_type", rideType)
                    .add("distancekm", totalDistance)
                    .add("calculated_rate", calculatedPrice)
                    .add("ride_note", orderDetail)
                    .add("invoice_image", invoicePath)
                    .build();
            request = new Request.Builder()
                    .url(BASE_URL + "PickupPostDetail")
                    .post(requestBody)
                    .build();
        }

        // Both branches target PickupPostDetail, so the server sees one endpoint whatever the body
        // type.
        return HttpClient.getClient().newCall(request);

    }
}
