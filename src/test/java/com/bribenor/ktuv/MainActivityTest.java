/*
 * Drives MainActivity under Robolectric against a LocalServer. Each test points Constant's URLs at
 * the server, resets the static fields, builds the activity, then checks views, the shared
 * Services.exoPlayer, started services and notifications. Main-looper time is advanced by hand
 * with idle. waitFor mixes it with real sleeps because stream titles and HTTP replies come from
 * background threads and are only delivered when the looper runs. tearDown stops the metadata
 * reader and the player so no test inherits them.
 */
package com.bribenor.ktuv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bribenor.ktuv.Services.Notification_Service;
import com.bribenor.ktuv.Services.Services;
import com.android.volley.NetworkDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.vodyasov.amr.AudiostreamMetadataManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Each test gets a new port, so both URLs are rewritten every time.
        Constant.streamurl = server.url + "/stream";
        Constant.LASTFM = server.url + "/artist?artist=";
        Constant.LASTFMSUB = "&format=json";
        // a fresh process for each start, as the app gets after its exit
        Constant.playpause_mess = false;
        Constant.volumeup = "yes";
        Constant.imageurl = "";
        Constant.songname = "FM Estrella";
        Constant.cityname = "";
    }

    @After
    public void tearDown() {
        // Stop the reader first: the metadata stub drops any title still queued for a stopped
        // reader, so none reaches the next test.
        AudiostreamMetadataManager.getInstance().stop();
        if (Services.exoPlayer != null) {
            Services.exoPlayer.release();
            // Cleared as well, so a later test starts with no player, as the offline test asserts.
            Services.exoPlayer = null;
        }
        server.stop();
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the span of fake time. Background threads keep their
        // own pace.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms fake plus 10 ms real time, about 10 s of real time. The final
        // assert makes a timeout fail the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shows(ImageView view, int drawable) {
        // Drawables loaded from the same resource share one constant state, so this tells which
        // resource a view shows.
        return view.getDrawable() != null && view.getDrawable().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    private static boolean loaded(ImageView view) {
        // Any image other than the logo counts as downloaded artwork.
        return view.getDrawable() != null && !shows(view, R.drawable.logo_square);
    }

    /** The app as it stands 3 s after its start: splash gone, playing. */
    private static MainActivity started() {
        // setup takes the activity through create, start and resume.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        return a;
    }

    private static Intent nextStarted(Class<?> service) {
        // Started services are queued in order. Each call takes the next one and checks its class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void startShowsTheRadioUnderTheSplashThenPlaysAndReadsTheStream() throws Exception {
        server.title = "Artist One - Song One";
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup the splash is up over an already visible radio panel.
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        assertEquals(View.VISIBLE, a.radio_layout.getVisibility());
        assertEquals("FM Estrella", a.toolbar_name.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        idle(3000);
        assertEquals(View.GONE, a.splash.getVisibility());
        assertTrue(Services.exoPlayer.getPlayWhenReady());
        // The part after the dash lands in artist_name and the part before it, with its trailing
        // space, in song_name.
        waitFor(() -> "Song One".equals(a.artist_name.getText().toString()));
        assertEquals("Artist One ", a.song_name.getText().toString());
    }

    @Test
    public void offlineStartAsksForInternetAndOkFinishesAndWifiOnlyStartPlays() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected mobile network makes the activity treat the device as offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity a = started();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Creo que no tienes Internet", shadowOf(dialog).getTitle().toString());
        // Offline, no player is ever built.
        assertEquals(null, Services.exoPlayer);
        // OK on the dialog ends the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());

        // a Wi-Fi-only device has no mobile network info
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A second start with only Wi-Fi connected plays.
        started();
        assertTrue(Services.exoPlayer.getPlayWhenReady());
    }

    @Test
    public void playPauseGoesThroughServices() throws Exception {
        MainActivity a = started();
        // The player was built on the stream URL set in setUp.
        assertEquals(Constant.streamurl, Services.exoPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(shows(a.play_pause, R.drawable.pause));
        // The first started service is Services. A fresh instance is fed the same intent to check
        // that it asks to be sticky.
        Intent sticking = nextStarted(Services.class);
        assertEquals(Service.START_STICKY, Robolectric.buildService(Services.class).create().get().onStartCommand(sticking, 0, 1));
        // Notification_Service is started at launch and again after each click, so the
        // notification follows the button.
        nextStarted(Notification_Service.class);

        a.play_pause.performClick();
        assertFalse(Services.exoPlayer.getPlayWhenReady());
        assertTrue(shows(a.play_pause, R.drawable.play));
        nextStarted(Notification_Service.class);

        // Playing again must build a new player, not resume the paused one.
        SimpleExoPlayer paused = Services.exoPlayer;
        a.play_pause.performClick();
        assertNotSame(paused, Services.exoPlayer);
        assertTrue(Services.exoPlayer.getPlayWhenReady());
        assertTrue(shows(a.play_pause, R.drawable.pause));
    }

    @Test
    public void streamTitlesFillTheSongLineAndANoDashTitleShowsTheStation() throws Exception {
        server.title = "Artist One - Song One";
        MainActivity a = started();
        // The shared fields get the trimmed part before the dash as songname and the part after it
        // as cityname.
        waitFor(() -> "Song One".equals(Constant.cityname));
        assertEquals("Artist One", Constant.songname);
        assertEquals("Song One", a.artist_name.getText().toString());
        // Counts Volley dispatcher threads. A new request queue would start more of them.
        long queues = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();

        // nothing after the dash; the artist lookup reuses the one request queue
        server.title = "Artist Two -";
        waitFor(() -> "Artist Two ".equals(a.song_name.getText().toString()));
        assertEquals("", a.artist_name.getText().toString());
        assertEquals(queues, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());

        // the link's dash goes with the link
        server.title = "En vivo https://radio-station.example/en-vivo";
        // With no spaced dash the screen and songname fall back to the station name.
        waitFor(() -> "FM Estrella".equals(a.song_name.getText().toString()));
        assertEquals("FM Estrella", Constant.songname);
    }

    @Test
    public void artworkIsTheFourthImageOfTheArtistInfo() throws Exception {
        MainActivity a = started();
        String art = server.url + "/art.png";
        // Four image entries, where only the fourth carries the artwork URL.
        server.artistJson = "{\"artist\":{\"image\":[{\"#text\":\"s\"},{\"#text\":\"m\"},{\"#text\":\"l\"},{\"#text\":\"" + art + "\"}]}}";
        a.lastfmapi("Artist");
        // Both the main and the background image view load it.
        waitFor(() -> art.equals(Constant.imageurl) && loaded(a.image_main) && loaded(a.image_back));

        // fewer than four images: the artwork stays
        server.artistJson = "{\"artist\":{\"image\":[{\"#text\":\"s\"},{\"#text\":\"m\"},{\"#text\":\"\"}]}}";
        a.lastfmapi("Other");
        // Wait until the second lookup was served, then give its reply about 0.5 s of fake and
        // real time to change anything.
        waitFor(() -> server.artistRequests.get() == 2);
        for (int i = 0; i < 50; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(art, Constant.imageurl);
        assertTrue(loaded(a.image_main));

        // Four entries but an empty fourth: both views go back to the logo.
        server.artistJson = "{\"artist\":{\"image\":[{\"#text\":\"s\"},{\"#text\":\"m\"},{\"#text\":\"l\"},{\"#text\":\"\"}]}}";
        a.lastfmapi("Other");
        waitFor(() -> shows(a.image_main, R.drawable.logo_square) && shows(a.image_back, R.drawable.logo_square));
    }

    @Test
    public void volumeFollowsTheSeekBarMuteAndKeys() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Start muted at 0.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        MainActivity a = started();
        // Two mute taps from 0 must land on 10.
        a.mute.performClick();
        a.mute.performClick();
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The seek bar writes straight to STREAM_MUSIC and sets the volume_up icon.
        a.volume_seek.setProgress(5);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shows(a.mute, R.drawable.volume_up));
        // Mute remembers the level: 5 goes to 0, then back to 5.
        a.mute.performClick();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shows(a.mute, R.drawable.mute));
        a.mute.performClick();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Volume keys are consumed and move the seek bar one step, which sets the stream: 5 to 6,
        // then down to 5.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, a.volume_seek.getProgress());
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void tabsShowTheirPanelsAndBackReturnsToRadio() {
        MainActivity a = started();
        a.info_button.performClick();
        assertEquals(View.VISIBLE, a.info_lay.getVisibility());
        // Panels swap by visibility: the radio panel becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, a.radio_layout.getVisibility());
        assertEquals("Información", a.toolbar_name.getText().toString());
        a.back.performClick();
        assertEquals(View.VISIBLE, a.radio_layout.getVisibility());

        a.website_button.performClick();
        assertEquals(View.VISIBLE, a.web_lay.getVisibility());
        assertEquals("http://radio-station.example/", shadowOf(a.webview).getLastLoadedUrl());
        // Back from a panel returns to the radio instead of asking to exit.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.radio_layout.getVisibility());

        a.notification.performClick();
        assertEquals("https://social.example/station-dj/", shadowOf(a.webview).getLastLoadedUrl());
        WebViewClient client = shadowOf(a.webview).getWebViewClient();
        // The client keeps links inside the WebView: it returns true and loads them itself.
        assertTrue(client.shouldOverrideUrlLoading(a.webview, "https://social.example/other"));
        assertEquals("https://social.example/other", shadowOf(a.webview).getLastLoadedUrl());
        shadowOf(a.webview).setCanGoBack(true);
        // Robolectric's WebView has no engine to hand keys to its key listener: call the listener
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(a.webview, "mListenerInfo"), "mOnKeyListener");
        // With history, back steps back in the WebView and consumes the key.
        assertTrue(keys.onKey(a.webview, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(a.webview).getGoBackInvocations());
        // The refresh listener is fetched by field name because no swipe is simulated. The reload
        // lands within the 3 s idled after it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.swipeRefreshLayout, "mListener").onRefresh();
        idle(3000);
        assertEquals(1, shadowOf(a.webview).getReloadInvocations());
        // A load error on the current page shows the no-connection toast and replaces the page
        // with a blank one.
        client.onReceivedError(a.webview, -2, "offline", "https://social.example/other");
        assertEquals(a.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", shadowOf(a.webview).getLastLoadedUrl());
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity a = started();
        a.share_button.performClick();
        // Share opens a chooser that wraps a SEND intent ending in the store link.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.bribenor.ktuv"));
    }

    @Test
    public void exitAsksAndYesStopsEverything() {
        MainActivity a = started();
        a.exit.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No closes the dialog and leaves the process alive.
        dialog.findViewById(R.id.tv_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        a.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Yes stops Services and then Notification_Service, stops the player and kills the
        // process.
        dialog.findViewById(R.id.tv_yes).performClick();
        assertEquals(Services.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals(Notification_Service.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // STATE_IDLE means stopped, not just paused. The field still holds the stopped player.
        assertEquals(Player.STATE_IDLE, Services.exoPlayer.getPlaybackState());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void ringingPausesAndOffHookStops() {
        MainActivity a = started();
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses, shows ic_play and clears playpause_mess so the notification offers play.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(Services.exoPlayer.getPlayWhenReady());
        assertTrue(shows(a.play_pause, R.drawable.ic_play));
        assertFalse(Constant.playpause_mess);

        a.play_pause.performClick();
        // After a resumed play, off-hook stops the player outright.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(Player.STATE_IDLE, Services.exoPlayer.getPlaybackState());
        assertTrue(shows(a.play_pause, R.drawable.ic_play));
    }

    @Test
    public void audioFocusLossPausesDuckingLowersAndGainRestarts() {
        MainActivity a = started();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The listener the activity passed with its audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.2 instead of pausing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, Services.exoPlayer.getVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(Services.exoPlayer.getPlayWhenReady());
        SimpleExoPlayer lost = Services.exoPlayer;
        // Gain after a transient loss builds a new player at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotSame(lost, Services.exoPlayer);
        assertTrue(Services.exoPlayer.getPlayWhenReady());
        assertEquals(1.0f, Services.exoPlayer.getVolume(), 0.001f);

        // paused by the user: regaining focus leaves it paused
        a.play_pause.performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(Services.exoPlayer.getPlayWhenReady());
        assertTrue(shows(a.play_pause, R.drawable.play));
        // Play again, then a permanent loss pauses.
        a.play_pause.performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(Services.exoPlayer.getPlayWhenReady());
    }

    @Test
    public void notificationShowsTheTitleAndItsActionPausesAndPlays() throws Exception {
        server.title = "Artist One - Song One";
        MainActivity a = started();
        // Wait until the title reached the fields the notification reads.
        waitFor(() -> "Song One".equals(Constant.cityname));
        // Built by hand because Robolectric only records the services the activity starts. The
        // action is never read by onStartCommand.
        ServiceController<Notification_Service> service = Robolectric.buildService(Notification_Service.class,
                new Intent(a, Notification_Service.class).setAction(Constant.ACTION_ENABLE_STICKING)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Artist One", shadowOf(n).getContentTitle().toString());
        assertEquals("Song One", shadowOf(n).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Sending the PendingIntent broadcasts to the service's receiver, and idle runs it on the
        // main looper.
        n.actions[0].actionIntent.send();
        idle(10);
        assertFalse(Services.exoPlayer.getPlayWhenReady());
        // The rebuilt notification now offers Play.
        assertEquals("Play", shadowOf(nm).getNotification(1).actions[0].title.toString());
        shadowOf(nm).getNotification(1).actions[0].actionIntent.send();
        idle(10);
        assertTrue(Services.exoPlayer.getPlayWhenReady());
        assertTrue(Constant.playpause_mess);

        // Destroying the service cancels notification 1.
        service.destroy();
        assertEquals(null, shadowOf(nm).getNotification(1));
    }
}
