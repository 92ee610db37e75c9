/*
 * Holds an ordered list of AudioItems with a current index, and moves that index through either
 * the list order or a random permutation, with wrapping set by RepeatMode. PlaylistExpander builds
 * a Playlist from parallel string arrays, fetching remote m3u and pls files over HTTP and turning
 * each stream they list into a LIVE item. PlaylistLoader writes a Playlist's metadata, modes,
 * current index and items as JSON to an app-private file and rebuilds it from there. The shuffle
 * order and playerState are not stored, so a reloaded shuffled playlist draws a new order on its
 * first move.
 */
package com.norlavan.chinesemusicinstrumental;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Ordered AudioItems with a current index (-1 = none). Shuffling keeps the list order and only
 * changes the play order that advance() and previous() follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Asset sub-folder: first segment of the key, e.g. "Radio247831". */
    public String folder;
    /** Class name of the owner activity. */
    public String playlistId;
    /** The key, e.g. "Radio247831/radio_playlist_2". */
    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public String language;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current item.
     */
    private int currentIndex = -1;
    /** Play order when shuffled (item indexes), null until shuffle(). */
    private int[] order;

    private Playlist() {
    }

    public static void prepare() {
    }

    public static boolean isExpandable(Context ctx, int typesRes, int filesRes) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only the first min(types, files) entries are checked. The result is true as soon as one
        // of them is M3U or PLS, which is a type that build would fetch over the network.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistFile(AudioItem.Type.fromToken(types[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(AudioItem.Type type) {
        return type == AudioItem.Type.M3U || type == AudioItem.Type.PLS;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Indexes out of range, including -1 for no current item, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check: any int is stored, and getCurrentItem then returns null for an
        // invalid one.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int position) {
        return position == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, while indexOfUri compares only the uri. Both
            // return the first match.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches an item that has
            // no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: same id and the same item uris in the same list order. */
    public boolean isSameAs(Playlist other) {
        // Size is compared first so that the loop can index both lists. Modes, the other metadata
        // and the current index are not compared.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object, or the same playlist with the same items and current index. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (!isSameAs(playlist) || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // isSameAs has already confirmed equal sizes, so playlist.items.get(i) is in range.
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public void shuffle() {
        int n = items.size();
        int[] shuffled = new int[n];
        for (int i = 0; i < n; i++) {
            shuffled[i] = i;
        }
        Random random = new Random();
        // This is a Fisher–Yates shuffle of item indexes. For n = 3 it may give [2,0,1], meaning
        // item 2 plays first, then item 0, then item 1. Items and currentIndex stay unchanged.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
        order = shuffled;
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals counts two null orders as equal, so two never-shuffled copies of the same
        // playlist match.
        return isSameAs(other) && Arrays.equals(order, other.order);
    }

    public void previous() {
        move(-1, true);
    }

    /** Next in play order; past the end it wraps for MANUAL or ALL_TRACKS, else the index becomes -1. */
    public void advance(AdvanceReason reason) {
        move(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    private void move(int delta, boolean wrap) {
        int n = items.size();
        // The order is drawn again when it is missing or its length no longer matches the item
        // count, for example after load.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != n)) {
            shuffle();
        }
        int[] playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        // In sequential mode the position is the index itself. In shuffle mode it is where the
        // current item sits in order, or -1 if it is not there.
        int pos = currentIndex;
        if (playOrder != null) {
            pos = -1;
            for (int p = 0; p < n; p++) {
                if (playOrder[p] == currentIndex) {
                    pos = p;
                }
            }
        }
        pos += delta;
        if (pos < 0 || pos >= n) {
            // Trace with n = 3 in sequential mode: advancing from 2 gives 0 with wrap and -1
            // without. previous from 0 gives 2. From -1, advance gives 0 and previous gives 2. An
            // empty list always gives -1.
            pos = !wrap || n == 0 ? -1 : (delta > 0 ? 0 : n - 1);
        }
        // Shuffle example with order [2,0,1] and currentIndex 0: the position is 1, the next
        // position is 2, and currentIndex becomes order[2] = 1.
        currentIndex = pos < 0 || playOrder == null ? pos : playOrder[pos];
    }

    /**
     * Builds playlists. The activity sets key, modes and owner, adds the resource arrays with
     * withResources (or none, for the shell handed to the manager) and calls build(). The manager
     * creates it with (id, name), copies the metadata, passes the arrays to expand() and calls
     * build(), which blocks while it fetches each m3u/pls entry and replaces it by the streams
     * it lists, as live items.
     */
    public static class PlaylistExpander {
        /**
         * Applies to each fetch, separately for connecting and for reading.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        public String key;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String name;
        public String folder;
        public String description;
        public String artwork;
        public String category;
        public String language;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * These flags are volatile so other threads can poll them while build() blocks. pending is
         * true from expand() until build() starts.
         */
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            // key becomes the playlist id, and the folder is derived from it when folder is not
            // set.
            this.key = id;
            this.name = name;
        }

        /**
         * Returns this for chaining. Unlike expand, it does not set pending.
         */
        public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            types = res.getStringArray(typesRes);
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            pending = true;
            return this;
        }

        /** Null when a playlist file cannot be fetched or the expander is cancelled. */
        public Playlist build() {
            // running stays true for the whole call, including early returns, because finally
            // clears it.
            running = true;
            pending = false;
            try {
                Playlist playlist = new Playlist();
                playlist.id = key;
                playlist.name = name;
                playlist.playlistId = playlistId;
                // Without an explicit folder, the first key segment is used:
                // "Radio247831/radio_playlist_2" gives "Radio247831".
                playlist.folder = folder != null ? folder : firstSegment(key);
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.category = category;
                playlist.language = language;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Only files bounds the loop. titles, descriptions and types are read at the same
                // i, so each must be at least as long as files.
                int count = files != null ? files.length : 0;
                for (int i = 0; i < count; i++) {
                    AudioItem.Type type = AudioItem.Type.fromToken(types[i]);
                    // Entries that are not playlist files are copied as they are and need no
                    // network.
                    if (!isPlaylistFile(type)) {
                        playlist.items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                        continue;
                    }
                    // cancel() takes effect only before each fetch and at the end. A fetch that is
                    // already running finishes first.
                    if (cancelled) {
                        return null;
                    }
                    // Each stream becomes its own LIVE item with the entry's title and
                    // description. A file that lists no streams adds nothing.
                    for (String stream : fetchStreams(files[i], type)) {
                        playlist.items.add(new AudioItem(AudioItem.Type.LIVE, stream, titles[i], descriptions[i]));
                    }
                }
                // A cancel that arrives during the last fetch still discards the result.
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch discards the whole playlist, not only that entry.
                return null;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static String firstSegment(String key) {
            if (key == null) {
                return null;
            }
            int slash = key.indexOf('/');
            // With no slash the whole key is returned. "a/b/c" gives "a".
            return slash < 0 ? key : key.substring(0, slash);
        }

        /** The stream URLs a pls (FileN=url lines) or m3u (non-comment lines) file lists. */
        private static List<String> fetchStreams(String url, AudioItem.Type type) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 becomes an IOException, which build turns into a
                    // null result.
                    throw new IOException("HTTP " + code + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> streams = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (type == AudioItem.Type.PLS) {
                        int eq = line.indexOf('=');
                        // A line counts if it starts with "File" in any case and has '=' after its
                        // first character. "File1=stream-a" gives "stream-a", and "file2 = x"
                        // gives "x". Lines such as "Title1=" and "NumberOfEntries=" are skipped.
                        if (eq > 0 && line.regionMatches(true, 0, "File", 0, 4)) {
                            streams.add(line.substring(eq + 1).trim());
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        streams.add(line);
                    }
                }
                reader.close();
                return streams;
            } finally {
                // The connection is released on every path, including the non-200 throw.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app file: load() then read(), or
     * new PlaylistLoader(playlist).save().
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that another thread polling isRunning or the other checks sees each change.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time, ms. */
        public long timestamp;
        /**
         * Set by the constructor for save and replaced by load. read returns it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when there is no such file; IOException when it cannot be read. */
        public void load(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The whole file is read and decoded as UTF-8 before parsing. A missing
                // "timestamp" or other required key throws JSONException.
                JSONObject json = new JSONObject(readText(ctx.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // DONE is set only if the state is still RUNNING, so a state written elsewhere
                // during the read, such as CANCELLED, is kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                // The state is left at FAILED.
                throw new IOException("invalid playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist read(Context ctx) {
            return playlist;
        }

        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The timestamp is taken before writing and stays on the loader even if the write
                // fails.
                timestamp = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoding happens only after all bytes are read, so a multi-byte UTF-8 character
                // split across buffers stays intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields are simply absent.
            // fromJson's optString(key, null) turns them back into null.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("playlistId", playlist.playlistId);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("currentIndex", playlist.currentIndex);
            // Modes are stored by enum name and read back with valueOf.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                // The type is stored as its token and read back with AudioItem.Type.fromToken.
                o.put("type", item.type.token());
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("description", item.description);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.playlistId = json.optString("playlistId", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            // currentIndex, both modes, items and each item's type are required, and a missing one
            // makes load fail. Every other field is optional.
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.fromToken(o.getString("type")),
                        o.optString("uri", null), o.optString("title", null), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
