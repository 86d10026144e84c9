/*
 * Calls the app's Firebase messaging and instance-id services the way the platform would, finding
 * them through the manifest rather than by class. registered resolves the single service declared
 * for an action and creates it with Robolectric, and push builds a data-only RemoteMessage. The
 * tests then read back the notifications posted to the NotificationManager shadow, the stored FCM
 * token and the token the backend holds. Whether a user is signed in decides where a
 * notification's tap leads, so the order of the pushes and Host.signedInUser matters.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.talvinex.loader.Activities.RequestDetail;
import com.talvinex.loader.Activities.Splash;
import com.talvinex.loader.Utils.MyFirebaseInstanceIDService;
import com.talvinex.loader.Utils.MyFirebaseMessagingService;
import com.talvinex.loader.Utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J20 push notifications, J21 token refresh: the services the manifest registers, called as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Service registered(String action) throws Exception {
        Context context = Host.context();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(action).setPackage(context.getPackageName()), 0);
        // Exactly one service in the app's own package must answer the action. The class the
        // manifest names is then loaded and created, so a wrong or missing declaration fails here.
        assertEquals(1, services.size());
        return Robolectric.setupService(Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class));
    }

    private static void push(MyFirebaseMessagingService service, String title, String message, String bookingId) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        data.putString("booking_id", bookingId);
        // Only data keys are set, so the service must build the notification itself from title,
        // message and booking_id.
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aBookingMessageNotifiesAndItsTapOpensTheBookingOrSplash() throws Exception {
        MyFirebaseMessagingService service = (MyFirebaseMessagingService) registered("com.google.firebase.MESSAGING_EVENT");
        NotificationManager manager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);

        push(service, "Driver assigned", "Your driver is on the way", "42");
        // The booking id serves as the notification id, so booking 42 is looked up as notification
        // 42.
        Notification first = shadowOf(manager).getNotification(42);
        assertEquals("Driver assigned", shadowOf(first).getContentTitle());
        assertEquals("Your driver is on the way", shadowOf(first).getContentText());
        // No user is signed in yet, so the tap leads to Splash.
        assertEquals(Splash.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        Host.signedInUser("Rohan Gill");
        push(service, "Picked up", "Your goods are on their way", "42");
        // A second push for the same booking replaces the first notification instead of adding
        // one, because the id is the same.
        assertEquals(1, shadowOf(manager).size());
        Intent open = shadowOf(shadowOf(manager).getNotification(42).contentIntent).getSavedIntent();
        assertEquals(RequestDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("RIDE_ID"));

        push(service, "Driver assigned", "Your driver is on the way", "43");
        // A different booking gets its own notification, id 43, with its own RIDE_ID.
        assertEquals("43", shadowOf(shadowOf(manager).getNotification(43).contentIntent).getSavedIntent().getStringExtra("RIDE_ID"));
    }

    @Test
    public void aRefreshedTokenIsStoredAndSentForTheSignedInUser() throws Exception {
        // The backend refuses UpdateUserToken for an unknown user_id, so a user must be signed in
        // before the refresh.
        String userId = Host.signedInUser("Rohan Gill");

        ((MyFirebaseInstanceIDService) registered("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, new UserPreferences(Host.context()).getFcmToken());
        // The backend keeps the token on the user record, and tokenOf reads it back.
        assertEquals(token, Host.backend.tokenOf(userId));
    }
}
