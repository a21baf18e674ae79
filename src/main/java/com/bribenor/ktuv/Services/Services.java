/*
 * Owns the app's only ExoPlayer in a static field that the screen and the notification drive
 * through initialize and pausefm. The service itself plays nothing. Its onStartCommand only tells
 * the system whether to recreate it after a kill: sticky for ACTION_ENABLE_STICKING, not sticky
 * for any other or null intent.
 */
package com.bribenor.ktuv.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bribenor.ktuv.Constant;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Keeps the radio playing: owns the one player of the app. Started with
 * Constant.ACTION_ENABLE_STICKING it stays until it is stopped.
 */
public class Services extends Service {
    /**
     * Null until the first initialize. Nothing here releases it except the next initialize.
     */
    public static SimpleExoPlayer exoPlayer;

    /**
     * (Re)creates the player on the stream URL and plays it.
     */
    public static void initialize(Context context, String url) {
        // Release first so two players never hold the stream and audio output at once.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        // The application context keeps this static player from holding on to an activity.
        exoPlayer = new SimpleExoPlayer.Builder(context.getApplicationContext()).build();
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * Keeps the player and its position. With no player yet, nothing happens.
     */
    public static void pausefm() {
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Constant.ACTION_ENABLE_STICKING.equals(intent.getAction())) {
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
