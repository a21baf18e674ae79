// Stand-in for the stream metadata library (not served by any registry here): a small ICY client.
// It reads the stream with "Icy-MetaData: 1", skips icy-metaint bytes of audio at a time and hands
// each new StreamTitle of the metadata blocks between them to the listener on the main thread.
package com.vodyasov.amr;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One shared instance, set up by the chained setters, runs one reader thread per start(), which
 * calls stop() first. stop() clears the reader field and disconnects the open connection, so the
 * old thread's loop ends and its queued callbacks, checked against that field on the main thread,
 * are dropped. Headers are posted before icy-metaint is checked; without that header nothing more
 * is read. Each metadata block is its length byte times 16 bytes, so a zero byte gives an empty
 * block.
 */
public class AudiostreamMetadataManager {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static AudiostreamMetadataManager instance;
    private Uri uri;
    private OnNewMetadataListener listener;
    private UserAgent userAgent = UserAgent.WINDOWS_MEDIA_PLAYER;
    private volatile Thread reader;
    private volatile HttpURLConnection connection;

    public static synchronized AudiostreamMetadataManager getInstance() {
        if (instance == null) {
            instance = new AudiostreamMetadataManager();
        }
        return instance;
    }

    public AudiostreamMetadataManager setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AudiostreamMetadataManager setOnNewMetadataListener(OnNewMetadataListener listener) {
        this.listener = listener;
        return this;
    }

    public AudiostreamMetadataManager setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public void start() {
        stop();
        final String url = uri.toString();
        final OnNewMetadataListener listener = this.listener;
        final String agent = userAgent.value;
        final Handler main = new Handler(Looper.getMainLooper());
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(url, listener, agent, main);
            }
        }, "icy-metadata");
        reader.start();
    }

    public void stop() {
        reader = null;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private void read(final String url, final OnNewMetadataListener listener, String agent, Handler main) {
        Thread me = Thread.currentThread();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setRequestProperty("Icy-MetaData", "1");
            c.setRequestProperty("User-Agent", agent);
            DataInputStream in = new DataInputStream(c.getInputStream());
            final Map<String, List<String>> headers = c.getHeaderFields();
            post(me, main, new Runnable() {
                @Override
                public void run() {
                    listener.onNewHeaders(url, header(headers, "icy-name"), header(headers, "icy-description"),
                            header(headers, "icy-br"), header(headers, "icy-genre"), header(headers, "icy-url"));
                }
            });
            String metaint = c.getHeaderField("icy-metaint");
            if (metaint == null) {
                return;
            }
            byte[] audio = new byte[Integer.parseInt(metaint.trim())];
            String title = null;
            while (reader == me) {
                in.readFully(audio);
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher m = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                if (m.find() && !m.group(1).equals(title)) {
                    final String oldTitle = title;
                    final String newTitle = m.group(1);
                    title = newTitle;
                    post(me, main, new Runnable() {
                        @Override
                        public void run() {
                            listener.onNewStreamTitle(oldTitle, newTitle);
                        }
                    });
                }
            }
        } catch (IOException | NumberFormatException e) {
            // the stream ended, failed or was stopped
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void post(final Thread me, Handler main, final Runnable call) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (reader == me) {
                    call.run();
                }
            }
        });
    }

    private static List<String> header(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return Collections.<String>emptyList();
    }
}
