/*
 * Turns data-only messages into a notification: title, message and booking_id come from the data
 * map, and messages that carry a notification payload reach showNotification with null texts and
 * id 0. A logged-in user is sent to RequestDetail for that booking, anyone else to Splash. The
 * booking id doubles as request code and notification id, so a newer message for the same booking
 * replaces the earlier notification.
 */
package com.talvinex.loader.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loaderuser.R;
import com.talvinex.loader.Activities.RequestDetail;
import com.talvinex.loader.Activities.Splash;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService{


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String notificationTitle=null, notificationBody=null;
        int id=0;
        if (remoteMessage.getNotification() == null) {
            Map<String, String> data = remoteMessage.getData();
            notificationTitle = data.get("title");
            notificationBody = data.get("message");
            // A missing booking_id becomes the string "null", and Integer.parseInt throws
            // NumberFormatException for it or for any other non-numeric value.
            id=Integer.parseInt(String.valueOf(data.get("booking_id")));
        }

        showNotification(notificationTitle,notificationBody,id);
    }

    private void showNotification(String title,String text,int id){
        UserPreferences preferences=new UserPreferences(getApplicationContext());
        Intent intent;
        if(preferences.isLoggedIn()){
            intent=new Intent(this, RequestDetail.class);
            intent.putExtra("RIDE_ID",String.valueOf(id));
        }else
            intent=new Intent(this, Splash.class);

        // If the target activity is already in the task, the activities above it are closed rather
        // than a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The booking id is the request code, so each booking's notification keeps its own extras.
        // FLAG_ONE_SHOT lets the resulting PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_icon);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setSound(defaultSoundUri);
        // The pattern waits 0 ms and then vibrates for 1000 ms.
        notificationBuilder.setVibrate(new long[] { 0, 1000 });
        notificationBuilder.setPriority(5);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));


        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the booking id as notification id replaces any notification still showing for
        // that booking.
        notificationManager.notify(id, notificationBuilder.build());
    }
}
