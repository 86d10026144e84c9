/*
 * On a new messaging token, stores it in UserPreferences and then, if a user is stored, posts it
 * with that user id to the server. The call is executed synchronously, and an IOException is only
 * logged.
 */
package com.talvinex.loader.Utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        UserPreferences preferences=new UserPreferences(getApplicationContext());
        String token = FirebaseInstanceId.getInstance().getToken();
        preferences.setFcmToken(token);
        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
        UserPreferences preferences=new UserPreferences(getApplicationContext());
        // A stored user id of "0" means no user, so the token is only saved locally.
        if(!preferences.getUserId().equalsIgnoreCase("0")){
            try {
                ApiService.updateToken(String.valueOf(new UserPreferences(getApplicationContext()).getUserId()), token).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
