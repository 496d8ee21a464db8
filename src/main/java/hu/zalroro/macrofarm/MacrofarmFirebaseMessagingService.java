package hu.zalroro.macrofarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hu.zalroro.macrofarm.view.activity.SplashActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each received FCM message into a system notification that opens SplashActivity.
 */
public class MacrofarmFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String body = "";
        String sounds = null;
        String title ="";
        String typeUrl = "";
        String typeId = "";
        int importance = 0;

        Map<String, String> params = remoteMessage.getData();
        JSONObject object = new JSONObject(params);

        // The notification fields are read before "type" and "typeId". If either key is missing,
        // the JSONException is caught after those fields are set, and the notification is still
        // shown without extras. A message with a data payload only keeps the empty title and body,
        // and the default sound.
        try {
            importance = remoteMessage.getPriority();
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
                sounds = remoteMessage.getNotification().getSound();
                body = remoteMessage.getNotification().getBody();
            }
            typeUrl = object.getString("type");
            typeId = object.getString("typeId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendNotification(body,title,importance,sounds,typeUrl,typeId);
    }

    // Create and show a simple notification containing the received FCM message.
    private void sendNotification(String messageBody,String title,int importance,String sounds,String typeUrl,String typeId) {


        Uri defaultSoundUri;
        // A sound name other than "default" is looked up as a raw resource of this package. A null
        // or "default" sound uses the system notification sound.
        if(sounds != null && !sounds.equals("default"))
        {
            defaultSoundUri= Uri.parse("android.resource://"+getPackageName()+"/"+getResources().getIdentifier(sounds,"raw",getPackageName()));
        }
        else {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }


        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Extras are added only when both values are non-empty. typeId must parse as an int, or
        // parseInt throws NumberFormatException.
        if(typeUrl !=null && !typeUrl.isEmpty() && typeId != null && !typeId.isEmpty()) {
            intent.putExtra("type", typeUrl);
            intent.putExtra("typeId", Integer.parseInt(typeId));
        }
        // Uses the millisecond clock truncated to int, so notifications posted at different times
        // get different ids and do not replace each other.
        int notificationId = (int) System.currentTimeMillis();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification's own id as the request code, so each notification keeps its own extras.
        // From Android 12 on, a PendingIntent has to say that it is immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Notification.Builder mBuilder;

        mBuilder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                // A high-priority message (1) is shown with high priority, any other with the default.
                .setPriority(importance == 1 ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                .setContentText(messageBody)
                .setStyle(new Notification.BigTextStyle().bigText(messageBody))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Android O and later need a channel id for the notification; this one uses "1".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mBuilder.setChannelId("1");
        }

        notificationManager.notify(notificationId /* ID of notification */, mBuilder.build());

    }
}
