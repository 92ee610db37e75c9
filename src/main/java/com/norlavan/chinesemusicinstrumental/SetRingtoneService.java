/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from P-prefixed extras. copyToPublicDir picks the public folder by
 * type and streams the bytes from an asset, an HTTP(S) URL or a local path. insertIntoMediaStore
 * then replaces any media-store row for that path with one flagged for the type, and the returned
 * content uri becomes the system default. One local broadcast always follows, with action P plus
 * RINGTONE_SET or ERROR.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Sends RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and of both broadcast actions; senders and receivers must build
     * the same full strings.
     */
    private static final String P = "com.norlavan.chinesemusicinstrumental.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so a missing item or uri, an exception, or a failed insert all
        // broadcast ERROR.
        String result = P + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
            String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
            int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if (item != null && item.uri != null) {
                File file = copyToPublicDir(item, folder, type);
                Uri uri = insertIntoMediaStore(file, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = P + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // The failure is only logged; the broadcast below is still sent, with ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // LocalBroadcastManager matches by IntentFilter rules, so a receiver's filter must list
        // this category as well as the action.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToPublicDir(AudioItem item, String folder, int type) throws IOException {
        String dirName;
        // Any type other than notification or alarm, TYPE_RINGTONE included, lands in the
        // Ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        } else {
            dirName = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdirs runs only when the folder is missing; if it cannot be made, the IOException ends
        // in an ERROR broadcast.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file of the same name already in the folder is overwritten by the FileOutputStream
        // below.
        File file = new File(dir, fileName(item.uri));

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // The finally below is not reached yet, so the connection is closed here before
                // throwing.
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        // The output is closed before the input; the input and connection are closed even when
        // opening or writing the output fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /** Last path segment of the uri, without a query. */
    private static String fileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "sound";
    }

    private Uri insertIntoMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mimeType = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // Example: "Bell.MP3" gives extension "mp3"; a name with no dot, such as "sound", or
            // an extension MimeTypeMap does not know falls back to audio/mpeg below.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag for the chosen type is true; for any other type value all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // a copy set before is registered again
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // Deleting by DATA path first keeps one row per file; insert returns the new row's content
        // uri, or null, which onHandleIntent turns into ERROR.
        return getContentResolver().insert(contentUri, values);
    }
}
