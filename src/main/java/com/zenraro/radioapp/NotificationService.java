/*
 * Runs the playback notification as a foreground service driven by two intent actions. The start
 * action builds a custom RemoteViews notification that shows the saved station name and logo. The
 * close button on that notification sends the stop action back to this same service. The stop
 * action halts or releases the player in MainActivity, clears the recording flag, stops
 * RecordService, and then removes the notification and ends the service.
 */
package com.zenraro.radioapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zenraro.radioapp.Kenya.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class NotificationService extends Service {

    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    Notification notification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart this service with a null intent; both branches test
        // for null, so such a restart does nothing.
        if (intent != null && intent.getAction().equals("com.zenraro.radioapp.action.startforeground")) {
            showForegroundNotification();
        } else if (intent != null && intent.getAction().equals("com.zenraro.radioapp.action.stopforeground")) {
            // Playback only stops when the activity is on screen; otherwise the player is released
            // outright.
            if(MainActivity.isScreenResumed()){
                MainActivity.stopPlayback();
            } else {
                MainActivity.releasePlayer();
            }
            Prefs.putBoolean(this, "record_is_running", false);
            NotificationService.this.stopService(new Intent(NotificationService.this, RecordService.class));
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    private void showForegroundNotification() {
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.view_notification);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.zenraro.radioapp.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The clear-task flag makes a tap on the notification open MainActivity as the root of a
        // new task.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Close Notification intent
        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.zenraro.radioapp.action.stopforeground");
        notificationView.setOnClickPendingIntent(R.id.btn_close_noti,
                PendingIntent.getService(this, 0, closeIntent, 0));
        notificationView.setTextViewText(R.id.txt_name_noti,
                Prefs.getString(MyApplication.getAppContext(), "station_name"));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = null;
        // From API 26 a notification needs a channel; creating a channel whose id already exists
        // does no harm, and the null sound keeps each update silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "notification_channel_187";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Radio Kenya", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Radio Player");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new Notification.Builder(NotificationService.this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(NotificationService.this);
        }
        notification = builder.setSmallIcon(R.drawable.ic_radio).build();
        // The custom view, the ongoing flag and the tap intent are set on the built Notification
        // directly rather than through the builder.
        notification.contentView = notificationView;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = contentPendingIntent;

        String logo = Prefs.getString(MyApplication.getAppContext(), "station_logo");
        // The literal text "null" counts as a missing logo, so the launcher icon is used instead.
        if (logo != null && !logo.equals("") && !logo.equals("null")) {
            RequestCreator img = Picasso.get().load(logo);
            img.resize(96, 96);
            img.onlyScaleDown();
            img.centerInside();
            // Picasso loads the logo asynchronously and reposts notification 101 when it arrives;
            // this id matches the one given to startForeground, so the image lands on the same
            // notification. Example: a 300x300 logo is shrunk to fit 96x96, while a 64x64 one
            // stays as it is because of onlyScaleDown.
            img.into(notificationView, R.id.img_logo_noti, 101, notification);
        } else {
            notificationView.setImageViewResource(R.id.img_logo_noti, R.mipmap.ic_launcher);
        }

        this.startForeground(101,
                notification);
    }
}
