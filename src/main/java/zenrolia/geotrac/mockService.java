/*
 * Runs a started, unbound service that only moves the process into the foreground with an ongoing
 * low-importance notification, or takes it out again. Which of the two happens depends on the
 * action of the intent that starts it. Each onStartCommand call acts on its own intent alone.
 * Start and stop share the channel and notification IDs, so the stop removes the same notification
 * that the start posted.
 */
package zenrolia.geotrac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process in the foreground with an ongoing notification while a track is recorded,
 * so recording goes on when the task is in the background. MainActivity sends
 * ACTION_START_FOREGROUND_SERVICE in onCreate and ACTION_STOP_FOREGROUND_SERVICE in Ende.
 */
public class mockService extends Service {

    static final String CHANNEL_ID = "geotrac";
    static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below lets the system restart the service with a null intent. The null
        // check turns that into a null action, so neither branch runs and nothing is shown or
        // stopped.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START_FOREGROUND_SERVICE".equals(action)) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Android allows a channel whose ID already exists to be created again, so every start
            // may repeat this call. The channel must exist before startForeground is given a
            // notification that names it.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "geotrac",
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("geotrac")
                    .setContentText("Track wird aufgezeichnet")
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        } else if ("ACTION_STOP_FOREGROUND_SERVICE".equals(action)) {
            // Removes the notification together with the foreground state. stopSelf then ends the
            // service, so a later start action creates it again.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only ever started with an action.
        return null;
    }
}
