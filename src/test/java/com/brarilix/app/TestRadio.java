/*
 * Runs an HTTP server on a free loopback port that plays a radio station for the app tests: the
 * stream, the now-playing feed and the artwork all come from it. Every request path is logged in
 * requests, which tests clear and search, while feed is swapped by tests as requests arrive on the
 * server's pool threads, hence the volatile field and the copy-on-write list. station() and
 * track() build a Station and a feed entry whose URLs point back at this server, and close() stops
 * it.
 */
package com.brarilix.app;

import com.brarilix.app.model.Station;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A station server on 127.0.0.1 for the tests: /3 is endless WAV audio, /recent.json
 * the feed set by the test (an error status while it is null), /art.png a solid red image.
 */
public class TestRadio implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String feed;
    private final HttpServer server;

    public TestRadio() throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress() in url().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool gives each endless /3 stream its own thread, so feed and art requests are
        // not held up behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A station whose stream is on this server. */
    public Station station(String title, String description) {
        Station station = new Station();
        station.setTitle(title);
        station.setDescription(description);
        station.setStream(url("/3"));
        return station;
    }

    /** A feed entry whose art is on this server. */
    public String track(String title, String artist, String album) {
        return "{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"album\":\"" + album
                + "\",\"image\":\"" + url("/art.png") + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        // Read once, so a test swapping feed mid-request cannot make the null check and the body
        // disagree.
        String feedNow = feed;
        if (path.equals("/3")) {
            stream(exchange);
            return;
        } else if (path.equals("/recent.json") && feedNow != null) {
            body = feedNow.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/art.png")) {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, 0xB71C1C);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        } else {
            // Anything else, including /recent.json while feed is null, gets a 500 with no body
            // (length -1).
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Endless WAV, mono 16-bit PCM at 8 kHz (a quiet square wave), faster than real time, until the player hangs up. */
    private static void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // Length 0 selects chunked encoding, as the stream has no end.
        exchange.sendResponseHeaders(200, 0);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF and data sizes are -1, written as 0xFFFFFFFF, since an endless stream has no
        // size; the byte rate of 16000 is 8000 samples times 2 bytes, with a block align of 2.
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(-1);
        ByteBuffer chunk = ByteBuffer.allocate(1600).order(ByteOrder.LITTLE_ENDIAN);
        // 800 16-bit samples (1600 bytes, a tenth of a second at 8 kHz) that switch between +1000
        // and -1000 every 20 samples: a period of 40 samples, so 8000 / 40 = 200 Hz.
        for (int i = 0; i < 800; i++) chunk.putShort((short) ((i / 20) % 2 == 0 ? 1000 : -1000));
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            while (true) {
                out.write(chunk.array());
                out.flush();
                // A tenth of a second of audio about every 10 ms sends it roughly ten times faster
                // than real time.
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException hungUp) {
            exchange.close();
        }
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
