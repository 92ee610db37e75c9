package com.norlavan.chinesemusicinstrumental;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe map of audio URIs to their CacheItems, holding at most maxItems entries. Entries are
 * kept in least-recently-used order; when the map grows past maxItems, the entry with the lowest
 * priority (the least recently used among equals) is dropped and its cached file deleted.
 * Listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    public interface OnDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public static AudioCacheMap defaultInstance;

    public CacheStatusListener statusListener;
    public OnDeleteListener onDeleteListener;

    private final int maxItems;
    /**
     * Access order is true, so get and put move a key to the end and iteration runs least recently
     * used first. getItem, getState, isCached and getCacheKey all use get, so they refresh
     * recency. hasItem uses containsKey, so it does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxItems, OnDeleteListener onDeleteListener) {
        this.maxItems = maxItems;
        this.onDeleteListener = onDeleteListener;
    }

    /**
     * The folder of the downloaded files: audio_cache in the app's folder on external storage.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.norlavan.chinesemusicinstrumental/files/audio_cache").getAbsolutePath();
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the item itself, or the shared empty item when the key has none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.getItem();
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True when the item is pinned and has a file name.
     */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName != null && item.fileName.length() > 0;
    }

    void setItemStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            // obtain creates a missing entry, so any setter adds the key and may trigger trimming.
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        // afterChange runs outside the lock, so file deletes and listener calls never hold the
        // map's lock. The status listener fires only when the state really changed.
        afterChange(key, state, changed);
    }

    void setItemStatusWithPriority(String key, int priority, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
            item.priority = priority;
        }
        afterChange(key, state, changed);
    }

    void setItemFlag(String key, boolean flag) {
        synchronized (this) {
            obtain(key).pinned = flag;
        }
        // A null state with changed false means only trimming happens, with no status callback.
        afterChange(key, null, false);
    }

    void setItemPriority(String key, int priority) {
        synchronized (this) {
            obtain(key).priority = priority;
        }
        afterChange(key, null, false);
    }

    /**
     * Stores the name of the item's file in the cache directory.
     */
    void setCachedPath(String key, String cacheKey) {
        synchronized (this) {
            obtain(key).fileName = cacheKey;
        }
        afterChange(key, null, false);
    }

    /**
     * The name of the item's file in the cache directory, or "" when it has none.
     */
    synchronized String getCacheKey(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The absolute path of the item's file, or "" when it has none.
     */
    String getCachedPath(String key) {
        String cacheKey = getCacheKey(key);
        return cacheKey.length() > 0 ? getCacheDirectory() + "/" + cacheKey : "";
    }

    /**
     * A file name for the URI: the SHA-1 of the URI in hex, followed by the extension of the URI's
     * last path segment, if any.
     */
    String generateCacheKey(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must support SHA-1 and UTF-8, so this only turns the checked
            // exceptions into an unchecked one.
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0) {
            name.append(segment.substring(dot));
        }
        return name.toString();
    }

    /**
     * Copies the items of the other map into this one; an item of the other map replaces this
     * map's item for the same key.
     */
    void mergeItems(AudioCacheMap from) {
        // The copies are made under the other map's lock alone, then stored under this one. The
        // two locks are never held together, so merges in both directions at once cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (from) {
            for (Map.Entry<String, CacheItem> entry : from.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            // Merged keys become the most recently used here, in the other map's order.
            items.putAll(copies);
        }
        // A merge can push the size past maxItems. With a null key nothing is protected from
        // trimming, and no status callback is made.
        afterChange(null, null, false);
    }

    /**
     * Writes the items, least recently used first, as JSON to the app file of that name:
     * {"items":[{"key","pinned","fileName","state","priority"}]}.
     */
    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("pinned", item.pinned);
                // A null file name is written as "", so load always reads a string back.
                json.put("fileName", item.fileName != null ? item.fileName : "");
                json.put("state", item.state.name());
                json.put("priority", item.priority);
                array.put(json);
            }
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        // MODE_PRIVATE replaces any existing file of that name.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the items written by save from the app file of that name into this map. Throws
     * FileNotFoundException when there is no such file.
     */
    void load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.pinned = json.getBoolean("pinned");
                item.fileName = json.getString("fileName");
                // valueOf throws IllegalArgumentException for a state name this build does not
                // know.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.priority = json.getInt("priority");
                // A loaded entry replaces one with the same key. Loaded entries end up most
                // recently used, in file order.
                items.put(json.getString("key"), item);
            }
        }
        afterChange(null, null, false);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.priority = item.priority;
        return copy;
    }

    /**
     * Trims the map to maxItems (never dropping the given key), deletes the files of the dropped
     * items, then tells the listeners.
     */
    private void afterChange(String key, CacheItem.CacheState state, boolean changed) {
        List<String> droppedKeys = new ArrayList<>();
        List<String> droppedPaths = new ArrayList<>();
        synchronized (this) {
            // Each pass drops the entry with the strictly lowest priority, and the first one in
            // LRU order on a tie. With max 2 and A:1, B:0, C:0 in LRU order, B is dropped.
            while (items.size() > maxItems) {
                String lowest = null;
                int lowestPriority = Integer.MAX_VALUE;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    // The key just updated is skipped, so an item is never evicted by its own
                    // change.
                    if (!entry.getKey().equals(key) && entry.getValue().priority < lowestPriority) {
                        lowest = entry.getKey();
                        lowestPriority = entry.getValue().priority;
                    }
                }
                CacheItem dropped = items.remove(lowest);
                // Dropped items without a file name are removed with no delete and no callback.
                if (dropped.fileName != null && dropped.fileName.length() > 0) {
                    droppedKeys.add(lowest);
                    droppedPaths.add(getCacheDirectory() + "/" + dropped.fileName);
                }
            }
        }
        for (int i = 0; i < droppedKeys.size(); i++) {
            File file = new File(droppedPaths.get(i));
            // When the file is already gone, nothing is deleted and the delete listener is not
            // called.
            if (file.exists()) {
                boolean success = file.delete();
                // The field is read once, so the null check and the call use the same listener.
                OnDeleteListener deleteListener = onDeleteListener;
                if (deleteListener != null) {
                    deleteListener.onDelete(droppedKeys.get(i), droppedPaths.get(i), success);
                }
            }
        }
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}
