package com.talvinex.loader.api;

import b.aa;
import b.ab;
import b.e;
import b.q;
import b.v;
import b.w;

import com.talvinex.loader.Utils.BitmapUtils;
import com.talvinex.loader.Utils.HttpClient;

import java.io.File;

/**
 * Each method builds one request for a single endpoint and returns
 * HttpClient.getClient().a(request). PendingRequestsFragment2 runs the returned call on a
 * background thread and can cancel it.
 */
public class ApiService {
    
    private static final String BASE_URL = System.getProperty("loader.api", "https://backend.example/api/");

    private static final String MAPS_URL = System.getProperty("loader.maps", "https://maps.googleapis.com/maps/api/");

    private static final String GOOGLE_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

    public static e login(String username, String password) {

        q requestBody = new q.a_2()
                .a("username", username)
                .a("password", password)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserLogin")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    public static e sendLoginOtp(String username) {

        q requestBody = new q.a_2()
                .a("username", username)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "SendLoginOTP")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    /**
     * The code goes under "otp" here, but under "userotp" for the forgot-password and registration
     * checks. The keys are not interchangeable.
     */
    public static e loginWithOtp(String username, String otp) {
        
        q requestBody = new q.a_2()
                .a("username", username)
                .a("otp", otp)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserLoginWithOTP")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
        
    }
    
    public static e checkSocialEmail(String email){
        
        q requestBody = new q.a_2()
                .a("email", email)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "SocialEmailcheck")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
        
    }
    
    public static e forgotPassword(String username){
        
        q requestBody = new q.a_2()
                .a("username", username)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserForgetPassword")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
        
    }
    
    public static e verifyForgotPasswordOtp(String username, String otp){

        q requestBody = new q.a_2()
                .a("username", username)
                .a("userotp", otp)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "MatchForgetPasswordOTP")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    /**
     * The form keys differ from the parameter names: the mobile number is sent as "number", the
     * two ids as "gid" and "fid", and the image as "path". All eight fields are always sent.
     */
    public static e registerUser(String name, String mobileNumber, String Email, String password,
                                    String authToken, String googleId, String facbookId, String imagePath) {
        q requestBody = new q.a_2()
                .a("name", name)
                .a("number", mobileNumber)
                .a("email", Email)
                .a("password", password)
                .a("token", authToken)
                .a("gid", googleId)
                .a("fid", facbookId)
                .a("path", imagePath)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserRegistrationPartOne")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
    }
    
    public static e verifyRegistrationOtp(String mobileNumber, String otp) {
        q requestBody = new q.a_2()
                .a("number", mobileNumber)
                .a("userotp", otp)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "RegistrationPartTwoMatchOTP")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
    }
    
    public static e resendOtp(String mobileNumber) {
        q requestBody = new q.a_2()
                .a("number", mobileNumber)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "ResendOTP")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
    }

    public static e updateToken(String userId, String authToken) {

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("token", authToken)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UpdateUserToken")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    public static e updatePassword(String userId, String newPassword, String oldPassword){
        
        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("newpassword", newPassword)
                .a("oldpassword", oldPassword)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UpdateUserPasswordFromProfile")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
        
    }
    
    /**
     * Sent as multipart so the picture can travel as a file part. The part's filename is the last
     * path segment, so "/a/b/photo.png" gives "photo.png".
     */
    public static e updateProfilePic(String userId, String imagePath){
        // The MIME type comes from a case-sensitive suffix test. "photo.png" is sent as image/png,
        // but "photo.PNG" or any other ending is sent as image/jpeg.
        w requestBody = new w.a_2()
                .a(w.e)
                .a("user_id", userId)
                .a("profile_pic", new File(imagePath).getName(),
                        ab.a(imagePath.endsWith("png") ? v.a("image/png") : v.a("image/jpeg"),
                                new File(imagePath)))
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UpdateUserProfilePic")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
    }
    
    public static e updateName(String userId, String name){

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("name", name)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UpdateUserNameFromProfile")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }

    public static e getProfile(String userId){

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserProfile")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }

    public static e getCategories(String userId, String authToken){

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("token", authToken)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "GetCat")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    public static e getPickupDetail(String userId, String rideId){

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("ride_id", rideId)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "GetPickupDetail")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }

    /**
     * page is 1-based as PendingRequestsFragment2 uses it, and take is fixed at 10, so page 3 asks
     * for the third block of ten jobs.
     */
    public static e getActiveJobs(String userId, String pageCount){

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("page", pageCount)
                .a("take", "10")
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserActiveJob")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    public static e getJobHistory(String userId, String pageCount){
        
        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("page", pageCount)
                .a("take", "10")
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "UserJobHistory")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);
        
    }

    /**
     * No form body is attached, so every parameter travels in the query string. Coordinates are
     * appended with Java's default double formatting: 28.61 gives "28.61", and magnitudes below
     * 0.001 come out in exponent form such as "1.0E-4".
     */
    public static e getDirections(double currentLatitude, double currentLongitude, double pickupLatitude, double pickupLongitude){
        String url = MAPS_URL + "directions/json?" +
                "origin=" + currentLatitude + "," + currentLongitude +
                "&destination=" + pickupLatitude + "," + pickupLongitude +
                "&key=" + GOOGLE_API_KEY;
        aa request = new aa.a_2()
                .a(url)
                .a();
        return HttpClient.getClient().a(request);
    }

    /**
     * Same coordinate formatting as getDirections. Distances are requested in metric units for the
     * driving mode.
     */
    public static e getDistanceMatrix(double currentLatitude, double currentLongitude, double pickupLatitude, double pickupLongitude){
        String url = MAPS_URL + "distancematrix/json?" +
                "units=metric" +
                "&origins=" + currentLatitude + "," + currentLongitude +
                "&destinations=" + pickupLatitude + "," + pickupLongitude +
                "&mode=driving" +
                "&key=" + GOOGLE_API_KEY;
        aa request = new aa.a_2()
                .a(url)
                .a();
        return HttpClient.getClient().a(request);
    }
    
    public static e cancelPickup(String userId, String rideId, String reason){

        q requestBody = new q.a_2()
                .a("user_id", userId)
                .a("ride_id", rideId)
                .a("why", reason)
                .a();
        aa request = new aa.a_2()
                .a(BASE_URL + "CancelPickupRequest")
                .a(requestBody)
                .a();
        return HttpClient.getClient().a(request);

    }
    
    /**
     * invoicePath must not be null, because its length is read first. An empty path selects the
     * plain form branch.
     */
    public static e postPickup(String userId, String categoryId, String contactPersonName,
                                  String contactPersonPhoneNumber, String pickupAddress, String pickupCity,
                                  String pickupState, String pickupPincode, String pickupLatitude,
                                  String pickupLongitude, String dropAddress, String dropCity,
                                  String dropState, String dropPinCode, String dropLatitude,
                                  String dropLongitude, String pickupTime, String pickupDate,
                                  String paymentMode, String rideType, String totalDistance,
                                  String calculatedPrice, String orderDetail, String invoicePath) {

        aa request;

        // With an invoice image the request is sent as multipart, otherwise as a plain form
        if(invoicePath.length() > 0) {
            w.a_2 multipartBody = new w.a_2()
                    .a(w.e);
            multipartBody.a("user_id", userId);
            multipartBody.a("cat_id", categoryId);
            multipartBody.a("contact_person_name", contactPersonName);
            multipartBody.a("contact_person_mobile", contactPersonPhoneNumber);
            multipartBody.a("from_address", pickupAddress);
            multipartBody.a("from_city", pickupCity);
            multipartBody.a("from_state", pickupState);
            multipartBody.a("from_pincode", pickupPincode);
            multipartBody.a("from_latitude", pickupLatitude);
            multipartBody.a("from_longitude", pickupLongitude);
            multipartBody.a("to_address", dropAddress);
            multipartBody.a("to_city", dropCity);
            multipartBody.a("to_state", dropState);
            multipartBody.a("to_pincode", dropPinCode);
            multipartBody.a("to_latitude", dropLatitude);
            multipartBody.a("to_longitude", dropLongitude);
            multipartBody.a("pickup_time", pickupTime);
            multipartBody.a("pickup_date", pickupDate);
            multipartBody.a("payment_mode", paymentMode);
            multipartBody.a("ride_type", rideType);
            multipartBody.a("distancekm", totalDistance);
            multipartBody.a("calculated_rate", calculatedPrice);
            multipartBody.a("ride_note", orderDetail);

            File file = new File(invoicePath);
            if(file.exists() == false) {
                // A path that names no existing file returns null instead of a call, so callers
                // must check for null before running it.
                return null;
            }
            // The uploaded bytes come from BitmapUtils.decodeSampledBitmap rather than the raw
            // file. The part keeps the file's name, and its type uses the same suffix rule as
            // updateProfilePic.
            ab imageBody = ab.a(
                    invoicePath.endsWith("png") ? v.a("image/png") : v.a("image/jpeg"),
                    BitmapUtils.decodeSampledBitmap(invoicePath));
            multipartBody.a("invoice_image", file.getName(), imageBody);

            w requestBody = multipartBody
                    .a();
            request = new aa.a_2()
                    .a(BASE_URL + "PickupPostDetail")
                    .a(requestBody)
                    .a();

        }else {
            // Uses the same 23 field names as the multipart branch, plus invoice_image carrying
            // invoicePath as given. The two lists must change together, since both go to
            // PickupPostDetail.
            q requestBody = new q.a_2()
                    .a("user_id", userId)
                    .a("cat_id", categoryId)
                    .a("contact_person_name", contactPersonName)
                    .a("contact_person_mobile", contactPersonPhoneNumber)
                    .a("from_address", pickupAddress)
                    .a("from_city", pickupCity)
                    .a("from_state", pickupState)
                    .a("from_pincode", pickupPincode)
                    .a("from_latitude", pickupLatitude)
                    .a("from_longitude", pickupLongitude)
                    .a("to_address", dropAddress)
                    .a("to_city", dropCity)
                    .a("to_state", dropState)
                    .a("to_pincode", dropPinCode)
                    .a("to_latitude", dropLatitude)
                    .a("to_longitude", dropLongitude)
                    .a("pickup_time", pickupTime)
                    .a("pickup_date", pickupDate)
                    .a("payment_mode", paymentMode)
                    .a("ride_type", rideType)
                    .a("distancekm", totalDistance)
                    .a("calculated_rate", calculatedPrice)
                    .a("ride_note", orderDetail)
                    .a("invoice_image", invoicePath)
                    .a();
            request = new aa.a_2()
                    .a(BASE_URL + "PickupPostDetail")
                    .a(requestBody)
                    .a();
        }

        return HttpClient.getClient().a(request);

    }
}
