/*
 * Keeps app-wide mutable state in static fields that the screen, both services and the tests read
 * and write directly. It also holds the stream and artist-info URLs, which tests overwrite to
 * point at a local server.
 */
package com.bribenor.ktuv;

/**
 * Shared state of the player, the notification and the screen. The URLs are the station's
 * placeholders.
 */
public class Constant {
    /**
     * True while playing is requested. The notification action flips it and picks its pause or
     * play icon and label from it.
     */
    public static boolean playpause_mess = false;
    public static boolean isplaying = false;
    public static String volumeup = "yes";
    public static String songname = "FM Estrella";
    public static String cityname = "";
    /**
     * Empty means no artwork, so the notification keeps the bundled logo.
     */
    public static String imageurl = "";
    public static String streamurl = "http://radio-station.example/stream";
    // Artist info as JSON: LASTFM + artist + LASTFMSUB
    public static String LASTFM = "http://artist-info.example/2.0/?method=artist.getinfo&artist=";
    public static String LASTFMSUB = "&format=json";
    public static final String ACTION_ENABLE_STICKING = "com.bribenor.ktuv.ACTION_ENABLE_STICKING";
    public static final String ACTION_DISABLE_STICKING = "com.bribenor.ktuv.ACTION_DISABLE_STICKING";
}
