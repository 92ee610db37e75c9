/*
 * Downloads run one after another on the IntentService worker thread. Meanwhile onStartCommand, on
 * the main thread, writes each cancel into cancelTimes as soon as it arrives, so the worker sees
 * it whether the download is already copying or still waiting in the queue. onHandleIntent takes
 * each request through a cancel check, an overwrite check, the HTTP request, a MIME check and a
 * copy into TO_PATH plus ".part". Only a copy that finished without a cancel is renamed onto
 * TO_PATH. Each outcome is sent as a DOWNLOADED, ERROR or CANCELLED broadcast, built by
 * broadcastIntent.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on a worker thread: FROM_URI is fetched with an HTTP GET and written
 * to TO_PATH through a temporary file. Reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED as local broadcasts, each carrying FROM_URI and AUDIO_CACHE_FILENAME. The CANCEL action
 * stops the download of FROM_URI that was requested before its TIMESTAMP, whether it runs or waits.
 */
public class FileDownloader extends IntentService {

    /**
     * ACTION_CANCEL is matched both in onStartCommand and in onHandleIntent, and any other action
     * is handled as a download request.
     */
    private static final String ACTION_CANCEL = "com.norlavan.chinesemusicinstrumental.FileDownloader.action.CANCEL";
    /**
     * Event actions are this prefix plus the event name, for example the prefix followed by
     * "PROGRESS".
     */
    private static final String BROADCAST_PREFIX = "com.norlavan.chinesemusicinstrumental.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.norlavan.chinesemusicinstrumental.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.norlavan.chinesemusicinstrumental.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.norlavan.chinesemusicinstrumental.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norlavan.chinesemusicinstrumental.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.norlavan.chinesemusicinstrumental.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.norlavan.chinesemusicinstrumental.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norlavan.chinesemusicinstrumental.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.norlavan.chinesemusicinstrumental.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norlavan.chinesemusicinstrumental.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE";

    /**
     * TIMESTAMP of the last CANCEL for each URI. Written on the main thread, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name given to the IntentService worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded at once, so a running download sees it. The intent still goes
        // through the queue, where it does nothing, so the service stops only after the last start.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // One time is kept per URI, so a later cancel overwrites the earlier one. Requests
                // stamped after that time are not affected.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A request that was still queued when its cancel arrived stops here, before any
        // connection is opened.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported as an error and left untouched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }
        Intent downloading = broadcastIntent("DOWNLOADING", intent);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloading);
        // Bytes go to a ".part" sibling so that TO_PATH only appears once it is complete:
        // "song.mp3" is written as "song.mp3.part" and renamed at the end.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connecting and each read wait at most 10 s. A timeout is an IOException and ends in
            // the ERROR broadcast.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any final status other than 200 is reported as an
            // error with its code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Only the bare type is compared, in lowercase: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The list entries must therefore be lowercase and have no
                // parameters.
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable MIME type " + mimeType + ": " + fromUri);
                    return;
                }
            }
            // getContentLength gives -1 when the server sends no length.
            long total = connection.getContentLength();
            // Progress is sent about every 1%, but at most once per 64 KiB. A total of 10,000,000
            // gives a step of 100,000. A total of 1,000,000 gives 65,536. An unknown total of -1
            // gives 0, so the step becomes 65,536.
            long step = Math.max(total / 100, 64 * 1024);
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel check runs once per read chunk of up to 8 KiB. A cancel therefore
                    // stops the copy within one buffer, and the chunk just read is dropped.
                    if (isCancelled(fromUri, timestamp)) break;
                    out.write(buffer, 0, count);
                    done += count;
                    // done == total sends a final event when the last step is short. With a total
                    // of -1 this never matches.
                    if (done - reported >= step || done == total) {
                        reported = done;
                        Intent progress = broadcastIntent("PROGRESS", intent);
                        progress.putExtra(EXTRA_TO_PATH, toPath);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // The streams are closed even when the loop breaks or throws. An IOException then
                // reaches the outer catch, which deletes the partial file.
                out.close();
                in.close();
            }
            // A cancel seen in the loop, or one that arrived just after it, discards the partial
            // file instead of renaming it.
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // Renaming is the commit step. If it fails, the temporary file is removed so that no
            // partial data stays behind.
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            Intent downloaded = broadcastIntent("DOWNLOADED", intent);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            // AUTOPLAY and the optional PendingIntent are passed back only on DOWNLOADED, for the
            // receiver to act on.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            // The connection is released on every path, including the early returns inside the
            // try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a CANCEL for the URI came at or after the request's time.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        // A request stamped 1000 with a cancel stamped 1500 gives true. A new request stamped 2000
        // gives false, so asking again after a cancel starts a fresh download.
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every event copies FROM_URI and AUDIO_CACHE_FILENAME from the request so receivers can
        // tell which download it concerns. TO_PATH is added only on DOWNLOADING, PROGRESS and
        // DOWNLOADED.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, request));
    }

    private void broadcastError(Intent request, String message) {
        // ERROR events carry their reason in ERROR_MESSAGE.
        Intent intent = broadcastIntent("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
