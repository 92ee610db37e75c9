/*
 * Drives UrlInfoTask against a good status page and against three kinds of failure, recording
 * every callback in order so that the tests can compare the whole sequence. The helper runs the
 * task and then host.run, so all callbacks have arrived before the list is returned.
 */
package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** UrlInfoTask reading a station's 7.html status page. */
@RunWith(RobolectricTestRunner.class)
public class UrlInfoTaskTest {
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.stationServer();
        host = new AppHost();
    }

    /** Runs the task on the stream URL and returns what reached the callback, in order. */
    private List<Object> fetch(String streamUrl) {
        // Results and errors go into one list: a ListenerStats, or null, for onResult, and a "url
        // code" string for onError.
        final List<Object> calls = new ArrayList<>();
        new UrlInfoTask(new UrlInfoTask.Callback() {
            @Override
            public void onResult(ListenerStats stats) {
                calls.add(stats);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(streamUrl);
        host.run();
        return calls;
    }

    @Test
    public void statusPageFiguresAreParsed() {
        // The URL names a stream; the task reads the status page from the same host, which the
        // test expects to report status 1, a maximum of 100 listeners and 128 kbps.
        List<Object> calls = fetch("http://localhost:8931/stream/info");

        assertEquals(1, calls.size());
        ListenerStats stats = (ListenerStats) calls.get(0);
        assertEquals(1, stats.online);
        assertEquals(100, stats.maxListeners);
        assertEquals(128, stats.bitrate);
        // Current and peak listeners are only compared with each other, not checked against fixed
        // values.
        assertTrue(stats.currentListeners <= stats.peakListeners);
        assertFalse(stats.getSongTitle().isEmpty());
    }

    @Test
    public void unreadableStatusPageGivesErrorThenNullResult() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer notStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with an HTML page that holds no status figures.
        notStatus.createContext("/7.html", exchange -> {
            byte[] body = "<html><body><p>Not a status page</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // No context is created on this server, so every request, including /7.html, gets 404.
        HttpServer noPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notStatus.start();
        noPage.start();
        String bodyUrl = "http://127.0.0.1:" + notStatus.getAddress().getPort() + "/stream/a";
        String missingUrl = "http://127.0.0.1:" + noPage.getAddress().getPort() + "/stream/a";
        String noServerUrl = "http://127.0.0.1:" + AppHost.closedPort() + "/stream/a";
        try {
            // Each failure yields one onError with its code (-3 for an unreadable page, -2 for a
            // missing page, -1 when nothing is listening), followed by one onResult(null).
            assertEquals(Arrays.asList(bodyUrl + " -3", null), fetch(bodyUrl));
            assertEquals(Arrays.asList(missingUrl + " -2", null), fetch(missingUrl));
            assertEquals(Arrays.asList(noServerUrl + " -1", null), fetch(noServerUrl));
        } finally {
            notStatus.stop(0);
            noPage.stop(0);
        }
    }
}
