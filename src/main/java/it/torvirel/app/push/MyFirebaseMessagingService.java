/*
 * Receives Firebase Cloud Messaging messages and turns each into a single system notification that
 * opens Menu_Activity. onMessageReceived sorts the sender into topic or direct-token delivery,
 * reads title, message and a vibrate flag from the data payload, and passes them to
 * sendNotification. A separate notification payload is also turned into a notification, reusing
 * the vibrate value left by the data handling. sendNotification copies every data entry into the
 * launch intent and, if building or posting fails, builds and posts the notification a second time
 * through the platform NotificationManager.
 */
package it.torvirel.app.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.torvirel.app.Menu_Activity;
import it.torvirel.app.R;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * vibrate is a field, reset for each message, so the notification-payload call uses whatever
     * the data handling above left in it.
     */
    boolean isatopic=false;
    /**
     * These two flags are set together for each message and always hold opposite values.
     */
    boolean isatoken=false;
    boolean vibrate;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived");
        // Reset here so a message without a data payload cannot inherit vibration from the
        // previous message.
        vibrate=false;
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Topic senders carry a "/topics/" segment; any other sender is handled as a message sent
        // straight to this device's token.
        if(remoteMessage.getFrom().contains("/topics/")){
            isatopic=true;
            isatoken=false;
        }
        else{
            isatopic=false;
            isatoken=true;
        }

        // INIZIO CONTROLLI TOPIC SE SI TRATTA DI UN TOPIC
        if(isatopic){
            Log.d("onMessageReceived","isatopic = true");

            // controllo se è un messaggio dati
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {

                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                // Empty defaults stay in place when the sender check below fails, and name_topic
                // then stays empty, so no notification is sent.
                String title="",msg ="", messageId="",name_topic="",topic="";

                if(remoteMessage.getFrom() != null && !remoteMessage.getFrom().equals("")){
                    title= remoteMessage.getData().get("title");
                    msg = remoteMessage.getData().get("message");
                    messageId= remoteMessage.getMessageId();
                    topic=remoteMessage.getFrom();

                    // ricavo il nome del topic dalla stringa arrivata
                    int index = topic.lastIndexOf('/')+1;
                    // The topic name is the text after the last slash: for "/topics/news"
                    // lastIndexOf gives 7, so index is 8 and name_topic becomes "news"; with no
                    // slash index is 0 and the whole sender is taken.
                    if(index > -1)
                        name_topic = topic.substring(index, topic.length());

                    String v=remoteMessage.getData().get("vibrate");
                    Log.d("vibration",""+v);

                    // Only the exact string "1" turns vibration on; a missing key or any other
                    // value turns it off.
                    if(v!=null && v.equals("1"))
                        vibrate=true;
                    else
                        vibrate=false;
                }

                Log.d("isatopic","name: "+name_topic);
                // se il nome è uguale a topic allora non mando nulla
                if(!name_topic.equals("") && !name_topic.equals(topic)) {
                    // A notification is sent only when a name was extracted that differs from the
                    // full sender string.
                    sendNotification(remoteMessage.getData(), title, msg, messageId,vibrate);
                }
                // Returning here means a topic message with data never reaches the
                // notification-payload branch below.
                return;
            }
        }
        else
        // INIZIO CONTROLLI DIRETTAMENTE AL TOKEN SE SI TRATTA DI MANDARE DIRETTAMENTE A UN TOKEN
        if(isatoken){
            Log.d("onMessageReceived","isatoken = true");

            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                String title="",msg ="", messageId="";
                if(remoteMessage.getFrom() != null && !remoteMessage.getFrom().equals("")){
                    title= remoteMessage.getData().get("title");
                    msg = remoteMessage.getData().get("message");
                    messageId= remoteMessage.getMessageId();

                    String v=remoteMessage.getData().get("vibrate");
                    Log.d("vibration",""+v);

                    if(v!=null && v.equals("1"))
                        vibrate=true;
                    else
                        vibrate=false;
                }

                // This path does not return, so a token message that has both data and a
                // notification payload posts twice, and the second post replaces the first.
                sendNotification(remoteMessage.getData(), title, msg, messageId,vibrate);
            }
        }


        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message notification payload: " + remoteMessage.getNotification());

            // An empty message id is passed, so no "google.message_id" extra is added; vibrate is
            // whatever the data branch set, or false.
            sendNotification(remoteMessage.getData(),
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(), "",vibrate);
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Builds a launch intent that carries the payload, wraps it in a PendingIntent and posts a
     * big-text notification with sound, lights and optional vibration.
     */
    private void sendNotification(Map<String, String> data, String msgTitle, String msg, String msgId, boolean vibrate) {

        try {

            Intent intent = new Intent(this, Menu_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Object value;

            // Each key and value is forced to a String, so a null value arrives in the activity as
            // the text "null".
            for (String keyStr : data.keySet()) {

                value = data.get(keyStr);

                intent.putExtra("" + keyStr, "" + value);

            }

            if (msgId != null && (!msgId.equals("")))
                intent.putExtra("google.message_id", "" + msgId);

            // Request code 0 with FLAG_UPDATE_CURRENT makes each new message overwrite the extras
            // of any pending intent still waiting, and FLAG_ONE_SHOT lets it be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg));
            notificationBuilder.setSmallIcon(R.drawable.app_notification_icon);
            notificationBuilder.setColor(0xff0464a1);
            // The LED uses the same ARGB colour as setColor, on for 1000 ms and off for 3000 ms.
            notificationBuilder.setLights(0xff0464a1, 1000, 3000);

            notificationBuilder.setContentTitle(msgTitle);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentIntent(pendingIntent);

            if (vibrate) {
                // The pattern starts after a 1000 ms delay, then alternates vibrate and pause: 500
                // on, 500 off, 500 on, 1000 off.
                notificationBuilder.setVibrate(new long[]{1000, 500, 500, 500, 1000});

            }

            // Every notification uses id 0, so each new one replaces the one already shown instead
            // of stacking.
            notificationManager.notify(0, notificationBuilder.build());

            Log.d("sendNotification", "TEST 1");

        } catch (Exception e) {

            // The retry repeats the same intent, PendingIntent and builder steps, then posts
            // through the platform NotificationManager instead of NotificationManagerCompat.
            e.printStackTrace();

            // NOTIFICA SE ERROR

            Intent intent = new Intent(this, Menu_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Object value;

            for (String keyStr : data.keySet()) {

                value = data.get(keyStr);

                intent.putExtra("" + keyStr, "" + value);

            }

            if (msgId != null && (!msgId.equals("")))
                intent.putExtra("google.message_id", "" + msgId);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setSmallIcon(R.drawable.app_notification_icon)
                    .setLights(Color.argb(255, 4, 100, 161), 1000, 3000)
                    .setColor(0xff0464a1)
                    .setContentTitle(msgTitle)
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            if (vibrate) {
                notificationBuilder.setVibrate(new long[]{1000, 500, 500, 500, 1000});
            }

            Log.d("sendNotification", "TEST 2");

            // The builder here is the result of the chained calls above, and build() is called
            // only when it is not null.
            if (notificationBuilder != null)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notificationBuilder.build());
        }
    }

}
