/*
 * Posts notification 1 from the Constant fields: title, text, large icon and one play/pause
 * action. Every onStartCommand and every action broadcast rebuilds it. A broadcast first flips
 * Constant.playpause_mess and either pauses the shared player or recreates it through Services.
 * Artwork is downloaded only when Constant.imageurl changes: the logo shows meanwhile, and the
 * Picasso callback rebuilds the notification once more. The receiver lives from onCreate to
 * onDestroy, which also cancels the notification.
 */
package com.bribenor.ktuv.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bribenor.ktuv.Constant;
import com.bribenor.ktuv.MainActivity;
import com.bribenor.ktuv.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Shows what is playing in notification 1, with the artwork and a play/pause action. Each start
 * refreshes it; the action is handled here as the play button handles a click.
 */
public class Notification_Service extends Service {
    /**
     * Notifications posted on API 26 and up need this channel to exist, so onCreate creates it
     * before any showNotification call.
     */
    private static final String CHANNEL = "radio";
    private Bitmap artwork;
    /**
     * URL of the last artwork request. It starts null, so the first showNotification never matches
     * it and sets the logo.
     */
    private String artworkurl;

    private final BroadcastReceiver playpauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requested to play: pause and clear both flags. Otherwise rebuild the player on the
            // stream URL, which starts playing at once.
            if (Constant.playpause_mess == true) {
                Services.pausefm();
                Constant.isplaying = false;
                Constant.playpause_mess = false;
            } else {
                // initialize releases the old player and builds a new one, so play restarts the
                // live stream instead of resuming the paused buffer.
                Services.initialize(Notification_Service.this, Constant.streamurl);
                Constant.playpause_mess = true;
            }
            // Rebuild so the action's icon and label follow the flag just flipped.
            showNotification();
        }
    };

    // Picasso holds its targets weakly: this field keeps it alive.
    private final Target artworkTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Picasso calls this on the main thread. A load for an older URL can still land here
            // and replace the bitmap.
            artwork = bitmap;
            showNotification();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The action's broadcast is handled only while the service exists. Without this
        // registration the notification button does nothing.
        registerReceiver(playpauseReceiver, new IntentFilter(MainActivity.RECIEVER_NOTI_PLAYPAUSE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // After a kill the system may recreate the service with a null intent. This method never
        // reads the intent, so it just reposts.
        return START_STICKY;
    }

    private void showNotification() {
        // Downloads only when the URL changed. Constant.imageurl must not be null here, or equals
        // throws. For example, with artworkurl "a.png" and imageurl still "a.png", the bitmap from
        // the last load is reused.
        if (!Constant.imageurl.equals(artworkurl)) {
            artworkurl = Constant.imageurl;
            // The logo stands in until Picasso delivers, and stays for an empty URL.
            artwork = BitmapFactory.decodeResource(getResources(), R.drawable.logo_square);
            if (!artworkurl.isEmpty()) {
                Picasso.with(this).load(artworkurl).into(artworkTarget);
            }
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // setPackage limits the broadcast to this app, so only the receiver above gets it.
        Intent playpause = new Intent(MainActivity.RECIEVER_NOTI_PLAYPAUSE).setPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per kind across
        // rebuilds. The action shows pause and "Pausa" while playing is requested, play and "Play"
        // otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.icon_app)
                .setLargeIcon(artwork)
                .setContentTitle(Constant.songname)
                .setContentText(Constant.cityname)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(Constant.playpause_mess ? R.drawable.pause : R.drawable.play, Constant.playpause_mess ? "Pausa" : "Play",
                        PendingIntent.getBroadcast(this, 0, playpause, PendingIntent.FLAG_UPDATE_CURRENT));
        // The same id replaces the previous notification instead of adding one.
        manager.notify(1, builder.build());
    }

    @Override
    public void onDestroy() {
        // Unregister before cancelling so no late action reposts notification 1 after the cancel.
        unregisterReceiver(playpauseReceiver);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only. Binding returns no interface.
        return null;
    }
}
