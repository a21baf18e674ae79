/*
 * Serves a fake station on a random loopback port: /stream, /artist and /art.png. Tests change
 * title and artistJson while it runs, and volatile makes those writes visible to the server's pool
 * threads. artistRequests counts lookups so a test can wait for one. url is usable once the
 * constructor returns, and stop frees the port.
 */
package com.bribenor.ktuv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The station on 127.0.0.1 for the tests: an ICY stream of silent WAV, the artist info and an image. */
class LocalServer {
    /**
     * Audio bytes between two metadata blocks, also sent as the icy-metaint header.
     */
    static final int METAINT = 1000;
    final HttpServer server;
    final String url;
    volatile String title = "";
    volatile String artistJson = "{}";
    final AtomicInteger artistRequests = new AtomicInteger();

    LocalServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Cached pool: a stream holds its thread for about 20 s, so the artist and image requests
        // need threads of their own.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/artist", ex -> {
            artistRequests.incrementAndGet();
            send(ex, artistJson.getBytes(StandardCharsets.UTF_8));
        });
        // The path is relative to the working directory, so tests must run from the module root.
        server.createContext("/art.png", ex -> send(ex, Files.readAllBytes(Paths.get("src/main/res/drawable/logo_square.png"))));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** About 20 s of 8 kHz mono silence, the current title after every METAINT bytes of it. */
    private void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "audio/wav");
        ex.getResponseHeaders().add("icy-name", "FM Estrella");
        ex.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        // Length 0 makes the response chunked with no fixed size, so the loop below can keep
        // writing.
        ex.sendResponseHeaders(200, 0);
        byte[] audio = new byte[METAINT];
        String wav = "RIFF\377\377\377\177WAVEfmt \20\0\0\0\1\0\1\0\100\37\0\0\200\76\0\0\2\0\20\0data\377\377\377\177";
        // The 44-byte header goes only into the first block. Later blocks are fresh zero arrays of
        // silent audio.
        System.arraycopy(wav.getBytes(StandardCharsets.ISO_8859_1), 0, audio, 0, 44);
        try (OutputStream out = ex.getResponseBody()) {
            // 2000 blocks, each followed by a metadata block and a 10 ms pause, take about 20 s to
            // send.
            for (int i = 0; i < 2000; i++) {
                out.write(audio);
                audio = new byte[METAINT];
                byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                // The length byte counts 16-byte units, so the text is zero-padded to a multiple
                // of 16. For example, "StreamTitle='Artist One - Song One';" is 36 bytes, padded
                // to 48, making a 49-byte block whose first byte is 49/16 = 3.
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) (block.length / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block);
                // Flush each round so the reader sees a changed title within one block.
                out.flush();
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    void stop() {
        // Delay 0 closes open connections without waiting, so a running stream loop ends through
        // its IOException.
        server.stop(0);
    }
}
