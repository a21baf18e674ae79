/*
 * Runs a single-screen radio player that switches between a radio pane, an info pane and a web
 * pane, all keyed by the openis string and drawn by managelayout. onCreate wires the views, ads
 * and listeners, then checks connectivity. When online, moveon waits 3 s, hides the splash, fakes
 * a play tap and starts stream-metadata listening through getdata. Each stream title is split into
 * text fields, and its artist part goes to lastfmapi, which fetches an image. Playback state lives
 * in static Constant flags and Services.exoPlayer, shared with the services. Phone calls and
 * audio-focus changes pause playback.
 */
package com.bribenor.ktuv;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bribenor.ktuv.Services.Notification_Service;
import com.bribenor.ktuv.Services.Services;
import com.squareup.picasso.Picasso;
import com.vodyasov.amr.AudiostreamMetadataManager;
import com.vodyasov.amr.OnNewMetadataListener;
import com.vodyasov.amr.UserAgent;

import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public static String RECIEVER_NOTI_PLAYPAUSE = "hello1";
    WebView webview;
    RelativeLayout tablay;
    ImageView exit, play_pause, splash, back, notification, mute;
    LinearLayout radio_button, share_button, info_button, website_button;
    RelativeLayout radio_layout, info_lay, web_lay;
    TextView toolbar_name, song_name, artist_name;
    ImageView image_back, image_main;
    /**
     * Read once when the activity object is built. getdata compares it with KITKAT to decide
     * whether stream metadata is read at all.
     */
    int currentapiVersion = Build.VERSION.SDK_INT;
    private AudioManager audioManager = null;
    SeekBar volume_seek;
    /**
     * Selected pane, one of "radio", "info" or "web", compared case-insensitively. managelayout
     * draws from it, and the back arrow and back key branch on it. It starts as "radio", so the
     * radio pane shows first.
     */
    String openis = "radio";
    /**
     * One interstitial per exit route: mInterstitialAd for leaving from the radio pane,
     * interstitialAdinfo and interstitialAdweb for backing out of the info and web panes.
     */
    private InterstitialAd mInterstitialAd, interstitialAdinfo, interstitialAdweb;
    private AdView mAdView;
    AdRequest adRequest;
    SwipeRefreshLayout swipeRefreshLayout;
    RequestQueue queue;
    int lastVolume;

    /**
     * Registered for call-state changes in onCreate. Ringing pauses through Services.pausefm only
     * when Constant.playpause_mess says the radio is playing and a player exists. Off-hook instead
     * calls stop on the player whenever one exists, whatever the flag. In both cases the flag is
     * cleared so the next play tap starts the stream again. Exceptions are swallowed, so a failure
     * leaves the icon and flag unchanged.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: Pause music
                try {
                    if (Constant.playpause_mess == true) {

                        if (Services.exoPlayer == null) {

                        } else {
                            Services.pausefm();
                            play_pause.setImageResource(R.drawable.ic_play);
                            Constant.playpause_mess = false;
                            // The notification service is started only after the flag is cleared,
                            // so it starts while Constant.playpause_mess already reads false.
                            Intent intent = new Intent(MainActivity.this, Notification_Service.class);
                            intent.setAction(Constant.ACTION_ENABLE_STICKING);
                            startService(intent);
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Not in call
                // Returning to idle does not resume playback.
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                try {
                    if (Services.exoPlayer == null) {

                    } else {

                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            if (Services.exoPlayer != null) {
                                Services.exoPlayer.stop();
                                play_pause.setImageResource(R.drawable.ic_play);
                                Constant.playpause_mess = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.getMessage();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Without this registration, phoneStateListener never receives a call-state change.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once, for the music stream, with permanent gain. focusChangeListener
        // is declared further down, but instance field initializers run when the object is
        // constructed, so it is already set by the time onCreate runs.
        am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mInterstitialAd = new InterstitialAd(this);
        interstitialAdinfo = new InterstitialAd(this);
        interstitialAdweb = new InterstitialAd(this);

        // The banner request is made before the ads flag is read, so it loads either way. When ads
        // are off, the banner is only made invisible further down.
        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // R.bool.ads decides which unit ids the three interstitials get. When it is false, each
        // gets an empty id and the banner view is hidden, while it still keeps its layout space.
        if (getResources().getBoolean(R.bool.ads)) {
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.exitbutten));
            interstitialAdinfo.setAdUnitId(getResources().getString(R.string.infoscreen));
            interstitialAdweb.setAdUnitId(getResources().getString(R.string.webscreen));
            adRequest = new AdRequest.Builder().build();
        } else if (!getResources().getBoolean(R.bool.ads)) {
            mInterstitialAd.setAdUnitId("");
            interstitialAdinfo.setAdUnitId("");
            interstitialAdweb.setAdUnitId("");
            mAdView.setVisibility(View.INVISIBLE);
        }

        // Requesting all three interstitials now gives one a chance to be ready by the time exit
        // or back is pressed. onStart and onResume request them again.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAdinfo.loadAd(new AdRequest.Builder().build());
        interstitialAdweb.loadAd(new AdRequest.Builder().build());

        //  Buttons

        radio_button = (LinearLayout) findViewById(R.id.radio_button);
        share_button = (LinearLayout) findViewById(R.id.share_button);
        info_button = (LinearLayout) findViewById(R.id.info_button);
        website_button = (LinearLayout) findViewById(R.id.website_button);
        webview = (WebView) findViewById(R.id.webview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        exit = (ImageView) findViewById(R.id.exit);
        splash = (ImageView) findViewById(R.id.splash);
        back = (ImageView) findViewById(R.id.back);
        image_main = (ImageView) findViewById(R.id.image_main);
        image_back = (ImageView) findViewById(R.id.image_back);
        notification = (ImageView) findViewById(R.id.notification);
        mute = (ImageView) findViewById(R.id.mute);
        play_pause = (ImageView) findViewById(R.id.play_pause);
        toolbar_name = (TextView) findViewById(R.id.toolbar_name);
        song_name = (TextView) findViewById(R.id.song_name);
        artist_name = (TextView) findViewById(R.id.artist_name);
        volume_seek = (SeekBar) findViewById(R.id.volume_seek);
        radio_layout = (RelativeLayout) findViewById(R.id.radio_layout);

        tablay = (RelativeLayout) findViewById(R.id.tablay);
        info_lay = (RelativeLayout) findViewById(R.id.info_lay);
        web_lay = (RelativeLayout) findViewById(R.id.web_lay);
        // A TextView has to be selected for a marquee ellipsize to scroll, so long song and artist
        // texts can scroll if the layout uses marquee.
        song_name.setSelected(true);
        artist_name.setSelected(true);
        // Draws the "radio" pane before the connectivity check, so the screen is laid out even if
        // the offline dialog follows.
        managelayout();
        // The boolean result is ignored. All the work is the side effect: moveon starts playback
        // when online, and otherwise a dialog closes the activity.
        isInternetOn();


        // Builds a plain-text ACTION_SEND whose body ends with a store link made from this app's
        // package name, and shows it through a chooser. Any exception is ignored, so a failed
        // share does nothing visible.
        share_button.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "FM Estrella");
                    String sAux = "Hola, estoy escuchando FM Estrella. Puedes descargar la app en\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "Compartir en..."));
                } catch (Exception e) {
                }
            }
        });

        // Tapping this view opens a fixed page in the web pane. JavaScript and DOM storage are on.
        // The page loads zoomed out to its wide viewport. Pinch zoom works without on-screen
        // buttons, because the later setBuiltInZoomControls(true) overrides the earlier false.
        // LOAD_NO_CACHE makes every load fetch from the network.
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.getSettings().setJavaScriptEnabled(true); // enable javascript
                webview.getSettings().setBuiltInZoomControls(false);
                webview.getSettings().setDomStorageEnabled(true);
                webview.getSettings().setUseWideViewPort(true); // Load the WebView completely zoomed out
                webview.getSettings().setLoadWithOverviewMode(true); // Load the WebView completely zoomed out
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setDisplayZoomControls(false);
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // myWebClient keeps link navigation inside this WebView and drives the
                // pull-to-refresh spinner while pages load.
                webview.setWebViewClient(new myWebClient());

                webview.loadUrl("https://social.example/station-dj/");
                openis = "web";
                managelayout();
            }
        });


        // Only switches the pane. Nothing is loaded, because the radio pane's content is always in
        // place.
        radio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openis = "radio";
                managelayout();
            }
        });


        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openis = "info";
                managelayout();
            }
        });

        // Both paths end at the quit dialog. When the exit ad is ready it is shown, and its
        // onAdClosed listener opens Showdialoge. Otherwise a new ad is requested and the dialog
        // opens at once.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    Showdialoge();
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        });

        // Same WebView settings and client as the view above, but loads the station's own site
        // before switching to the web pane.
        website_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.getSettings().setJavaScriptEnabled(true); // enable javascript
                webview.getSettings().setBuiltInZoomControls(false);
                webview.getSettings().setDomStorageEnabled(true);
                webview.getSettings().setUseWideViewPort(true); // Load the WebView completely zoomed out
                webview.getSettings().setLoadWithOverviewMode(true); // Load the WebView completely zoomed out
                webview.getSettings().setSupportZoom(true);
                webview.getSettings().setBuiltInZoomControls(true);
                webview.getSettings().setDisplayZoomControls(false);
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webview.setWebViewClient(new myWebClient());

                webview.loadUrl("http://radio-station.example/");
                openis = "web";
                managelayout();
            }
        });

        // The seek bar's range is set to the music stream's own 0..max scale, so each progress
        // step is exactly one system volume step, and it starts at the current level.
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volume_seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume_seek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volume_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change writes the stream volume, including programmatic
                    // setProgress calls from the mute toggle and the volume keys, because SeekBar
                    // reports those too with fromUser false. Flags 0 means no system volume panel
                    // is shown.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    // Progress 0 is the muted state. Constant.volumeup is set to "no" here and to
                    // "yes" below, and the mute toggle reads only that string.
                    if (volume_seek.getProgress() == 0) {
                        mute.setImageResource(R.drawable.mute);
                        Constant.volumeup = "no";
                    } else if (volume_seek.getProgress() > 0) {
                        // lastVolume always tracks the last nonzero level, whether it was set by touch,
                        // volume keys or unmute.
                        lastVolume = volume_seek.getProgress();
                        Constant.volumeup = "yes";
                        mute.setImageResource(R.drawable.volume_up);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Does the same as onBackPressed does for the info and web panes. In the radio pane this
        // arrow is GONE, and the handler would do nothing there anyway.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ((openis.equalsIgnoreCase("info")) || (openis.equalsIgnoreCase("web"))) {
                    if (openis.equalsIgnoreCase("info")) {
                        // When the pane's ad is ready, the return to the radio pane is left to
                        // that ad's onAdClosed listener. Otherwise a fresh ad is requested and the
                        // pane switches immediately.
                        if (interstitialAdinfo.isLoaded()) {
                            interstitialAdinfo.show();
                        } else {
                            interstitialAdinfo.loadAd(new AdRequest.Builder().build());
                            openis = "radio";
                            managelayout();
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }
                    } else if (openis.equalsIgnoreCase("web")) {
                        if (interstitialAdweb.isLoaded()) {
                            interstitialAdweb.show();
                        } else {
                            interstitialAdweb.loadAd(new AdRequest.Builder().build());
                            openis = "radio";
                            managelayout();
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }

                    }
                }

            }
        });

        // After an interstitial closes, the next one is requested at once and the app returns to
        // the radio pane, completing the back action that showed the ad.
        interstitialAdinfo.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAdinfo.loadAd(new AdRequest.Builder().build());
                openis = "radio";
                managelayout();
            }
        });
        interstitialAdweb.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAdweb.loadAd(new AdRequest.Builder().build());
                openis = "radio";
                managelayout();
            }
        });

        // The exit ad's close opens the quit dialog rather than changing panes. A new ad is still
        // preloaded in case the user answers no.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                Showdialoge();
            }
        });


        // Muting saves the current progress, then sets 0, which mutes the stream through
        // onProgressChanged. Example: at progress 7, mute stores lastVolume 7 and sets progress 0,
        // and unmute sets progress back to 7. The 0 write does not touch lastVolume, because that
        // listener updates it only for values above 0.
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constant.volumeup.equalsIgnoreCase("yes")) {
                    lastVolume = volume_seek.getProgress();
                    volume_seek.setProgress(0);
                    Constant.volumeup = "no";
                    mute.setImageResource(R.drawable.mute);
                } else if (Constant.volumeup.equalsIgnoreCase("no")) {
                    // lastVolume is 0 only if no nonzero level was ever recorded. Level 10 is then used,
                    // and setProgress clamps it to the seek bar's maximum.
                    if (lastVolume == 0) {
                        volume_seek.setProgress(10);
                        mute.setImageResource(R.drawable.volume_up);
                    } else {
                        volume_seek.setProgress(lastVolume);
                        mute.setImageResource(R.drawable.volume_up);
                    }
                    Constant.volumeup = "yes";
                }
            }
        });

        // Toggles playback on Constant.playpause_mess. Start: Services.initialize opens the stream
        // URL, the flag is set, then both services are started with ACTION_ENABLE_STICKING. Pause:
        // pausefm is called, isplaying and the flag are cleared, and the notification service is
        // started again. moveon fakes a tap on this view at launch, and since the flag starts
        // false, that tap starts the stream.
        play_pause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Constant.playpause_mess == false) {
                    Services.initialize(MainActivity.this, Constant.streamurl);
                    // The flag is set before either service is started, so both start while
                    // Constant.playpause_mess already reads true.
                    Constant.playpause_mess = true;
                    Intent intent = new Intent(MainActivity.this, Services.class);
                    intent.setAction(Constant.ACTION_ENABLE_STICKING);
                    startService(intent);
                    Intent intents = new Intent(MainActivity.this, Notification_Service.class);
                    intents.setAction(Constant.ACTION_ENABLE_STICKING);
                    startService(intents);
                    play_pause.setImageResource(R.drawable.pause);

                } else if (Constant.playpause_mess == true) {
                    Services.pausefm();
                    Constant.isplaying = false;
                    play_pause.setImageResource(R.drawable.play);
                    Constant.playpause_mess = false;
                    Intent intent = new Intent(MainActivity.this, Notification_Service.class);
                    intent.setAction(Constant.ACTION_ENABLE_STICKING);
                    startService(intent);
                }
            }
        });
        // A pull waits 3 s, stops the spinner, then reloads the page. The reload fires
        // onPageStarted, which shows the spinner again until onPageFinished clears it.
        swipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.darkgreen, R.color.darkblue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        webview.reload();
                    }
                }, 3000);
            }
        });


        webview.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back walks the WebView history first and falls through to the activity only
                // when there is none.
                if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                    webview.goBack();
                    return true;
                }
                return false;
            }
        });
        // Pull-to-refresh is enabled only while the page is scrolled to the very top. Further
        // down, a downward drag scrolls the page instead of triggering a reload.
        webview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (webview.getScrollY() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

    }

    /**
     * For each known openis value, one pane is VISIBLE and the other two are INVISIBLE, so they
     * keep their layout space. The selected tab gets dark_back, and the back arrow shows only
     * outside the radio pane. The tab bar tablay is shown only in the radio pane. Any other openis
     * value leaves the screen unchanged.
     */
    public void managelayout() {
        if (openis.equalsIgnoreCase("radio")) {
            radio_layout.setVisibility(View.VISIBLE);
            info_lay.setVisibility(View.INVISIBLE);
            web_lay.setVisibility(View.INVISIBLE);
            radio_button.setBackgroundColor(getResources().getColor(R.color.dark_back));
            info_button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            website_button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            back.setVisibility(View.GONE);
            toolbar_name.setText("FM Estrella");
            tablay.setVisibility(View.VISIBLE);
        } else if (openis.equalsIgnoreCase("info")) {
            radio_layout.setVisibility(View.INVISIBLE);
            info_lay.setVisibility(View.VISIBLE);
            web_lay.setVisibility(View.INVISIBLE);
            radio_button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            info_button.setBackgroundColor(getResources().getColor(R.color.dark_back));
            website_button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            back.setVisibility(View.VISIBLE);
            toolbar_name.setText("Información");
            tablay.setVisibility(View.GONE);
        } else if (openis.equalsIgnoreCase("web")) {
            radio_layout.setVisibility(View.INVISIBLE);
            info_lay.setVisibility(View.INVISIBLE);
            web_lay.setVisibility(View.VISIBLE);
            radio_button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            info_button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            website_button.setBackgroundColor(getResources().getColor(R.color.dark_back));
            back.setVisibility(View.VISIBLE);
            toolbar_name.setText("FM Estrella");
            tablay.setVisibility(View.GONE);
        }
    }

    /**
     * Quit confirmation with no title. An outside touch does not close it, but the back key still
     * can, because the dialog stays cancelable. "Yes" calls onDestroy directly, which stops both
     * services, releases the player and kills the process. "No" only dismisses.
     */
    public void Showdialoge() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Include dialog.xml file
        dialog.setContentView(R.layout.dialog);
        // These lookups must follow setContentView, because before that the dialog has no views to
        // find.
        TextView yesView = (TextView) dialog.findViewById(R.id.tv_yes);
        TextView noView = (TextView) dialog.findViewById(R.id.tv_no);
        dialog.show();
        yesView.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                onDestroy();
                dialog.dismiss();
            }
        });
        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each volume key moves the seek bar by one step, and onProgressChanged then applies that step
     * to the stream. Returning true consumes the key, so the system's own volume handling does not
     * run. setProgress clamps to 0..max: at 0, volume down stays 0, and at 5 it goes to 4.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume_seek.setProgress(volume_seek.getProgress() + 1);
            if (volume_seek.getProgress() > 0) {
                mute.setImageResource(R.drawable.volume_up);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume_seek.setProgress(volume_seek.getProgress() - 1);
            if (volume_seek.getProgress() == 0) {
                mute.setImageResource(R.drawable.mute);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The stream is read for metadata only on API levels above KITKAT. Below that, song_name keeps
     * the station name set on the first line. Each new stream title is cleaned, split on dashes
     * into song_name and artist_name, and its leading part is sent to lastfmapi.
     */
    public void getdata() {
        song_name.setText("FM Estrella");
        if (currentapiVersion > Build.VERSION_CODES.KITKAT) {
            Uri uri = Uri.parse(Constant.streamurl);
            // The title is blanked, and Constant.songname holds the station name until the first
            // metadata title arrives.
            song_name.setText("");
            Constant.songname = "FM Estrella";
            OnNewMetadataListener metadataListener = new OnNewMetadataListener() {
                @Override
                public void onNewStreamTitle(String oldStreamTitle, String newStreamTitle) {
                    Log.d("title2", newStreamTitle);
                    // Embedded links are removed first, each with at most one following space,
                    // then the "StreamUrl=" marker is removed. Example: "StreamUrl=Foo - Bar"
                    // becomes "Foo - Bar".
                    if (newStreamTitle.contains("http")) {
                        // strip links embedded in the stream title
                        newStreamTitle = newStreamTitle.replaceAll("https?://\\S+\\s?", "");
                        Log.d("title", newStreamTitle);
                        if (newStreamTitle.contains("StreamUrl=")) {
                            newStreamTitle = newStreamTitle.replace("StreamUrl=", "");
                            Log.d("title1", newStreamTitle);
                        }
                    } else {
                        if (newStreamTitle.contains("StreamUrl=")) {
                            newStreamTitle = newStreamTitle.replace("StreamUrl=", "");
                        }
                    }
                    if (newStreamTitle.contains("-")) {
                        int ind = newStreamTitle.indexOf("-");
                        // Takes the text before the first dash, trimmed. Example: for "Foo - Bar",
                        // ind is 4 and artist is "Foo", which is sent to lastfmapi.
                        String artist = newStreamTitle.substring(0, ind).trim();
                        lastfmapi(artist);
                        if (newStreamTitle.contains("-")) {
                            // StringTokenizer skips empty tokens and keeps only the first two. For
                            // "Foo - Bar - Baz", s1 is "Foo ", shown untrimmed but stored trimmed,
                            // s2 becomes "Bar", and "Baz" is dropped.
                            StringTokenizer st = new StringTokenizer(newStreamTitle, "-");

                            String s1 = st.hasMoreTokens() ? st.nextToken() : "";
                            String s2 = st.hasMoreTokens() ? st.nextToken() : "";

                            song_name.setText(s1);
                            Constant.songname = s1.trim();
                            Constant.cityname = s2.trim();
                            artist_name.setText(s2.trim());
                        } else {
                            song_name.setText(artist);
                            Constant.songname = newStreamTitle;
                            Constant.cityname = "FM Estrella";
                            artist_name.setText("FM Estrella");
                        }
                        Log.d("imageurl", artist);
                        // The notification service is started after the Constant song fields are
                        // written, so it starts with the new values in place.
                        Intent intent = new Intent(getApplicationContext(), Notification_Service.class);
                        intent.setAction(Constant.ACTION_ENABLE_STICKING);
                        startService(intent);
                    } else {
                        // A title without a dash is not shown. Empty or not, the station name is
                        // displayed and stored.
                        if (newStreamTitle.isEmpty()) {
                            song_name.setText("FM Estrella");
                            Constant.songname = "FM Estrella";
                        } else {
                            song_name.setText("FM Estrella");
                            Constant.songname = "FM Estrella";
                        }
                    }
                }

                @Override
                public void onNewHeaders(String s, List<String> list, List<String> list1, List<String> list2, List<String> list3, List<String> list4) {
                }
            };

            // A single shared manager reads the stream with a fixed media-player user agent and
            // calls metadataListener for each new title. onDestroy stops it.
            AudiostreamMetadataManager.getInstance()
                    .setUri(uri)
                    .setOnNewMetadataListener(metadataListener)
                    .setUserAgent(UserAgent.WINDOWS_MEDIA_PLAYER)
                    .start();

        }
    }

    /**
     * The request queue is created on first use and reused. A response is read as artist, then
     * image, then the fourth array entry's "#text", which becomes Constant.imageurl. A non-empty
     * URL is loaded by Picasso into both image views, and the notification service is started. A
     * missing key or a shorter array throws JSONException, which is logged, and the images stay as
     * they were. Network errors are ignored by the empty error listener.
     */
    public void lastfmapi(String artist) {

        // The request URL is Constant.LASTFM + artist + Constant.LASTFMSUB. The artist text is
        // URL-encoded.
        String urlis = Constant.LASTFM + Uri.encode(artist) + Constant.LASTFMSUB;
        if (queue == null) {
            queue = Volley.newRequestQueue(MainActivity.this);
        }
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, urlis, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("TagChat", "" + response);
                try {
                    JSONObject jsonObject = response.getJSONObject("artist");
                    JSONArray jsonArry = jsonObject.getJSONArray("image");

                    // Index 3 is the fourth image entry, so an array of three or fewer entries
                    // throws and no image is changed.
                    JSONObject object = jsonArry.getJSONObject(3);

                    Constant.imageurl = object.getString("#text");

                    // An empty URL falls back to the app's square logo in both image views.
                    if (!Constant.imageurl.equalsIgnoreCase("") && Constant.imageurl != null) {
                        Picasso.with(MainActivity.this).load(Constant.imageurl).into(image_main);
                        Picasso.with(MainActivity.this).load(Constant.imageurl).into(image_back);
                        Intent intent = new Intent(getApplicationContext(), Notification_Service.class);
                        intent.setAction(Constant.ACTION_ENABLE_STICKING);
                        startService(intent);
                    } else {
                        image_main.setImageResource(R.drawable.logo_square);
                        image_back.setImageResource(R.drawable.logo_square);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(jr);

    }

    /**
     * super.onBackPressed is never called, so the back key itself never closes the activity. In
     * the info and web panes it acts like the back arrow. In the radio pane it acts like the exit
     * button and ends at the quit dialog.
     */
    @Override
    public void onBackPressed() {
        if ((openis.equalsIgnoreCase("info")) || (openis.equalsIgnoreCase("web"))) {
            if (openis.equalsIgnoreCase("info")) {
                if (interstitialAdinfo.isLoaded()) {
                    interstitialAdinfo.show();
                } else {
                    interstitialAdinfo.loadAd(new AdRequest.Builder().build());
                    openis = "radio";
                    managelayout();
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            } else if (openis.equalsIgnoreCase("web")) {
                if (interstitialAdweb.isLoaded()) {
                    interstitialAdweb.show();
                } else {
                    interstitialAdweb.loadAd(new AdRequest.Builder().build());
                    openis = "radio";
                    managelayout();
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

            }
        } else {
            if (openis.equalsIgnoreCase("radio")) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    Showdialoge();
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        }
    }

    /**
     * Reloads the banner and all three interstitials each time the activity returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAdinfo.loadAd(new AdRequest.Builder().build());
        interstitialAdweb.loadAd(new AdRequest.Builder().build());
        super.onResume();
    }

    /**
     * On launch, onCreate, onStart and onResume each issue requests, so every ad is requested
     * three times before the user does anything.
     */
    @Override
    protected void onStart() {
        super.onStart();
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAdinfo.loadAd(new AdRequest.Builder().build());
        interstitialAdweb.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Stops both services with ACTION_DISABLE_STICKING intents, clears notifications, stops
     * metadata reading, then stops and releases the player if one exists. killProcess ends the
     * whole process, so static state in Constant and Services does not carry over to the next
     * launch. The Showdialoge "yes" button also runs this method.
     */
    @Override
    protected void onDestroy() {
        Intent intent = new Intent(this, Services.class);
        intent.setAction(Constant.ACTION_DISABLE_STICKING);
        stopService(intent);
        Intent intent_not = new Intent(this, Notification_Service.class);
        intent_not.setAction(Constant.ACTION_DISABLE_STICKING);
        stopService(intent_not);
        Log.d("called", "distroy");
        clearNotification();
        AudiostreamMetadataManager.getInstance().stop();
        if (Services.exoPlayer != null) {
            Services.exoPlayer.stop();
            Services.exoPlayer.release();
        }
        Process.killProcess(Process.myPid());

        super.onDestroy();
    }

    /**
     * cancelAll also removes notification id 1, so every notification this app posted is gone.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        notificationManager.cancelAll();
    }

    /**
     * GAIN resumes only when the play flag is still set: volume goes back to 1.0, the stream is
     * initialized again, and the player service is started. LOSS pauses and clears the flag, so a
     * later GAIN does not resume. LOSS_TRANSIENT pauses but keeps the flag, so GAIN resumes.
     * Ducking drops the volume to 0.2, and GAIN restores it.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {

                // Regaining focus while playing restores full volume and reinitializes the
                // stream, then starts the player service. A radio the user paused stays paused.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (Constant.playpause_mess == true) {
                        Services.exoPlayer.setVolume(1.0f);
                        Services.initialize(MainActivity.this, Constant.streamurl);
                        Intent in = new Intent(MainActivity.this, Services.class);
                        in.setAction(Constant.ACTION_ENABLE_STICKING);
                        startService(in);
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Services.pausefm();
                    play_pause.setImageResource(R.drawable.play);
                    Constant.playpause_mess = false;
                    // Lost focus for an unbounded amount of time: pause playback
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Services.pausefm();
                    // Lost focus for a short time: pause playback
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (Services.exoPlayer != null) {
                        Services.exoPlayer.setVolume(0.2f);
                    }
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    break;
            }

        }
    };

    /**
     * Connected or connecting on mobile or Wi-Fi starts moveon.
     * A type the device lacks counts as disconnected.
     */
    public final boolean isInternetOn() {

        // get Connectivity Manager object to check connection
        ConnectivityManager connec = (ConnectivityManager) getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        android.net.NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        android.net.NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Any network type the device lacks reads as DISCONNECTED, so the checks below never see a
        // null.
        android.net.NetworkInfo.State mobile = mobileInfo == null ? android.net.NetworkInfo.State.DISCONNECTED : mobileInfo.getState();
        android.net.NetworkInfo.State wifi = wifiInfo == null ? android.net.NetworkInfo.State.DISCONNECTED : wifiInfo.getState();

        // Check for network connections
        if (mobile == android.net.NetworkInfo.State.CONNECTED ||
                mobile == android.net.NetworkInfo.State.CONNECTING ||
                wifi == android.net.NetworkInfo.State.CONNECTING ||
                wifi == android.net.NetworkInfo.State.CONNECTED) {
            moveon();
            return true;

        } else if (mobile == android.net.NetworkInfo.State.DISCONNECTED ||
                wifi == android.net.NetworkInfo.State.DISCONNECTED) {
            // Non-cancelable, so "Ok", which finishes the activity, is the only way out. Example:
            // mobile DISCONNECTED and wifi DISCONNECTED reach this dialog. Mobile SUSPENDED with
            // wifi UNKNOWN matches no branch and returns false without any UI.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Creo que no tienes Internet");
            builder.setMessage("Conectate a alguna Red de Datos o Wifi e intenta de nuevo");
            builder.setIcon(R.drawable.icon_app);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            dialog.cancel();
                        }
                    });
            builder.show();

            return false;
        } else if (mobile == android.net.NetworkInfo.State.CONNECTING) {
            Toast.makeText(this, "Weak Netwark", Toast.LENGTH_SHORT).show();
            return false;
        }
        return false;
    }


    /**
     * The Handler belongs to the main thread, so after 3 s the splash is hidden, callOnClick runs
     * play_pause's listener exactly as a tap would, and getdata starts reading metadata.
     */
    public void moveon() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                splash.setVisibility(View.GONE);
                play_pause.callOnClick();
                getdata();
            }
        }, 3000);  // <-- time in milliseconds (3000 milliseconds = 3 seconds)
    }

    /**
     * Runs as an inner class so it can drive swipeRefreshLayout. The spinner shows from page start
     * to page finish.
     */
    public class myWebClient extends WebViewClient {
        public myWebClient() {
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefreshLayout.setRefreshing(true);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true stops the system from
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(MainActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            // After the toast, the failed page is replaced with a blank page, so no error page
            // stays visible.
            view.loadUrl("about:blank");
        }
    }
}
