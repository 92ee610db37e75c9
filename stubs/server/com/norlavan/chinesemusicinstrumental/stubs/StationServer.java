/*
 * Each /stream request adds the caller's address to clients and raises current, peak and songTitle
 * before writing frames, and lowers current when the client leaves. /7.html reads these under the
 * same lock, so its figures follow the streams open at that moment.
 */
package com.norlavan.chinesemusicinstrumental.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio stations' streaming servers, for this machine only (HTTP on 127.0.0.1,
 * not part of the app). Serves:
 * <ul>
 * <li>{@code /stream/<name>}: an endless stream of silent MP3 frames (audio/mpeg) until the client closes;</li>
 * <li>{@code /7.html}: the status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE from its own counters;</li>
 * <li>{@code /<name>.pls}, {@code /<name>.m3u}: playlists listing {@code /stream/<name>-1} and {@code -2};</li>
 * <li>{@code /files/<name>.mp3}: a finite, downloadable MP3 body (audio/mpeg, Content-Length);</li>
 * <li>{@code /page.html}: a text/html page (not audio).</li>
 * </ul>
 */
public class StationServer {
    static final int DEFAULT_PORT = 8931;
    static final int MAX_LISTENERS = 100;
    static final int BITRATE_KBPS = 128;
    static final String DEFAULT_TITLE = "Stand-in station";

    /** One silent MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono: 417 bytes, 26 ms of sound. */
    private static final byte[] FRAME = new byte[417];
    private static final long FRAME_MS = 26;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    private final int requestedPort;
    private final Set<String> clients = Collections.synchronizedSet(new HashSet<String>());
    private HttpServer server;
    private ExecutorService executor;
    private int current;
    private int peak;
    private String songTitle = DEFAULT_TITLE;

    public StationServer(int port) {
        requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StationServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (the real one when constructed with 0). */
    public int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String line;
            synchronized (this) {
                // The STATUS field is fixed at 1 here, whereas a Shoutcast server reports there
                // whether a source is connected.
                line = current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE_KBPS + "," + songTitle;
            }
            send(exchange, "text/html", text("<html><body>" + line + "</body></html>"));
        } else if (path.equals("/page.html")) {
            send(exchange, "text/html", text("<html><body><p>Not an audio stream.</p></body></html>"));
        } else if (path.startsWith("/stream/") && path.length() > "/stream/".length()) {
            stream(exchange, path.substring("/stream/".length()));
        } else if (path.startsWith("/files/") && path.endsWith(".mp3")) {
            send(exchange, "audio/mpeg", file());
        } else if (path.endsWith(".pls") && path.lastIndexOf('/') == 0) {
            String name = path.substring(1, path.length() - 4);
            StringBuilder pls = new StringBuilder("[playlist]\nNumberOfEntries=2\n");
            for (int i = 1; i <= 2; i++) {
                pls.append("File").append(i).append('=').append(streamUrl(name, i)).append('\n')
                        .append("Title").append(i).append('=').append(name).append('-').append(i).append('\n')
                        .append("Length").append(i).append("=-1\n");
            }
            send(exchange, "audio/x-scpls", text(pls.append("Version=2\n").toString()));
        } else if (path.endsWith(".m3u") && path.lastIndexOf('/') == 0) {
            String name = path.substring(1, path.length() - 4);
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (int i = 1; i <= 2; i++) {
                m3u.append("#EXTINF:-1,").append(name).append('-').append(i).append('\n')
                        .append(streamUrl(name, i)).append('\n');
            }
            send(exchange, "audio/x-mpegurl", text(m3u.toString()));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private String streamUrl(String name, int n) {
        return "http://localhost:" + port() + "/stream/" + name + "-" + n;
    }

    /** Writes silent frames at about the real rate until the client goes away or the server stops. */
    private void stream(HttpExchange exchange, String name) throws IOException {
        clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            songTitle = name;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (IOException | InterruptedException closed) {
            // the client closed the connection, or the server is stopping
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    /** About 2 s of silent frames. */
    private static byte[] file() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < 77; i++) {
            body.write(FRAME, 0, FRAME.length);
        }
        return body.toByteArray();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StationServer station = new StationServer(port);
        station.start();
        System.out.println("StationServer listening on http://127.0.0.1:" + station.port() + "/");
    }
}
