package com.norlavan.chinesemusicinstrumental;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (scheme://host:port/7.html) of a stream given to execute(streamUrl) and
 * reports it as ListenerStats. The page body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class UrlInfoTask extends TrackInfoTask {

    /** Receives the stats on the UI thread. */
    public interface Callback {
        /** The stats, or null when the page could not be read (after onError). */
        void onResult(ListenerStats stats);

        /** url is the stream URL; code -1 connect/read failure, -2 HTTP status not 200, -3 body not in the format. */
        default void onError(String url, int code) {}

        /** The task was cancelled before it delivered a result. */
        default void onCancelled() {}
    }

    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;
    private String streamUrl;
    /**
     * Stays 0 on success. It is written in doInBackground and read in onPostExecute, and AsyncTask
     * makes writes from the first visible in the second.
     */
    private int errorCode;

    UrlInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        streamUrl = (String) params[0];
        String body;
        try {
            URL stream = new URL(streamUrl);
            // The path and query of the stream URL are dropped. getPort() is -1 when the URL names
            // no port, and the URL constructor then uses the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Both timeouts are set, so a silent server ends in an IOException (code -1)
                // instead of a hang. The limit is about 10 s for the connect and 10 s for each
                // read.
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode can itself throw IOException, which is reported as -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                    return null;
                }
                body = read(connection);
            } finally {
                // The connection is disconnected on every path, including the early return for a
                // non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }

        // "<html><body>5,1,9,100,7,128,Artist - Title</body></html>": the title may hold commas.
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A short body such as "5,1,9" splits into 3 parts and is reported as -3.
        if (parts.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats(parts[6]);
            stats.currentListeners = Integer.parseInt(parts[0].trim());
            // The STREAMSTATUS field is stored in online.
            stats.online = Integer.parseInt(parts[1].trim());
            stats.peakListeners = Integer.parseInt(parts[2].trim());
            stats.maxListeners = Integer.parseInt(parts[3].trim());
            stats.uniqueListeners = Integer.parseInt(parts[4].trim());
            stats.bitrate = Integer.parseInt(parts[5].trim());
            return stats;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder body = new StringBuilder();
        // The body is always decoded as UTF-8, whatever charset the response declares.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                body.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return body.toString();
    }

    @Override
    protected void onPostExecute(Object result) {
        // onError comes before onResult(null), which is the order the Callback contract promises.
        if (errorCode != 0) {
            callback.onError(streamUrl, errorCode);
        }
        callback.onResult((ListenerStats) result);
    }

    @Override
    protected void onCancelled() {
        // After cancel(), AsyncTask calls this instead of onPostExecute, so onResult is never
        // called.
        callback.onCancelled();
    }
}
