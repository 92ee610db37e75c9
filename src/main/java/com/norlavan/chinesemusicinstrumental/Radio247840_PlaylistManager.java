package com.norlavan.chinesemusicinstrumental;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio247840_PlaylistManager extends IntentService {
    /**
     * Status is stored under this file so that the static query methods can read it from any
     * context, not only from the running service instance.
     */
    private static final String PREFS_NAME = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions whose prefix is PREFS_NAME, so getActionPrefix() matches all of them.
     */
    private static final String LOAD = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through the local broadcast manager, each with CATEGORY_DEFAULT
     * added.
     */
    private static final String PLAYLIST_LOADED = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix() does not match them.
     */
    private static final String EXTRA_FILENAME = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The current playlist loaded from/serialized to the filesystem or the current playlist modified by this class.
     */
    private static Playlist currentPlaylist;
    /**
     * A representation of the status of the current playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loads and saves the current playlist's metadata.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expands the current playlist with tracks taken from resource arrays.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Managed broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Used to indicate that a current load will be cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Constructs a new {@link Radio247840_PlaylistManager} instance.
     */
    public Radio247840_PlaylistManager() {
        super("Radio247840_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist metadata asynchronously from the provided file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context,
                Radio247840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means always load from the file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Utility method used to get a serialized playlist file and return the metadata.
     *
     * @param filename         The filename of the playlist to load.
     * @param maxAgeMillisecs  The maximum age of the playlist file in milliseconds.
     * @return The metadata from the playlist or NULL
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // A new loader is made on every load, so a cancel only reaches the loader of the current
        // or latest request.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // For example, if now is 90,000 and the file's timestamp is 30,000, the age is
                // 60,000 ms; with a max age of 86,400,000 the playlist is fresh.
                long waitMillis = now - loader.timestamp;
                Playlist freshPlaylist = null;
                // A negative age, meaning a timestamp in the future, is treated as stale. A max
                // age of 0 or less skips the age check entirely.
                if (maxAgeMillisecs > 0 && (waitMillis < 0
                        || waitMillis > maxAgeMillisecs)) {
                    // A stale playlist returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
                    // with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    freshPlaylist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent makes it
                    // current.
                    AudioService.onPlaylistLoaded(freshPlaylist);
                }
                return freshPlaylist;
            } catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Retrieves the stored playlist status.
     *
     * @return The status of the playlist
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        SharedPreferences p = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (p != null && p.contains(KEY_STATUS)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            res = PlaylistStatus.valueOf(p.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    /**
     * Sets the current playlist to the provided playlist.
     *
     * @param playlistMetadata  The playlist to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlistMetadata) {
        Radio247840_PlaylistManager.currentPlaylist = playlistMetadata;
    }

    /**
     * Retrieve the current playlist or NULL
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns TRUE if the current playlist is being expanded or FALSE otherwise.
     *
     * @param contextWrapper  An App context
     * @return TRUE if the current playlist is being expanded or FALSE otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns TRUE if the current playlist is being retrieved from storage or being expanded or FALSE otherwise.
     *
     * @param contextWrapper An App context
     * @return TRUE if the current playlist is being retrieved from storage or being expanded or FALSE otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns TRUE if the current playlist is being saved to storage or being expanded or FALSE otherwise.
     *
     * @param contextWrapper  An App context
     * @return TRUE if the current playlist is being saved to storage or being expanded or FALSE otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the prefix used for all actions from this service.
     *
     * @return The action prefix
     */
    public static String getActionPrefix() {
        // For example, this returns
        // "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.".
        return PREFS_NAME + '.';
    }

    /**
     * Writes the provided playlist metadata to the local filesystem using the provided filename.
     *
     * @param playlist The playlist metadata to write to the file system
     * @param filename The local file name to which to write the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename is reported as a save error, with status
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write, and onDestroy checks this status to leave an in-progress
        // save uncancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current playlist status to the provided status.
     *
     * @param status  The current playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference, so broadcastError reads the same status that was
        // stored.
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * Broadcasts that a playlist has been saved to the filesystem with the provided filename.
     *
     * @param filename The file to which the playlist metadata has been written
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the provided status with the provided key in this service's shared preferences.
     *
     * @param statusKey The shared preferences key to associate with the provided status
     * @param status The status to store
     */
    private void storeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(statusKey, status.name());
                // commit() writes synchronously, so readers of getStoredStatus see the new value
                // at once; this runs on the worker thread.
                e.commit();
            }
        }
    }

    /**
     * Broadcasts that an error has occurred while processing a playlist.
     *
     * @param filename Filename of the playlist that has generated an error or NULL
     * @param playlistId The id of the playlist that has generated an error or NULL
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one set just before this call, which callers always do first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(Radio247840_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so a partly written file is avoided;
        // loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is already true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // Playlists older than one day are treated as stale by default
                long defaultMaxAgeMillisecs = AlarmManager.INTERVAL_DAY;
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
                Playlist freshPlaylist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                freshPlaylist = loadPlaylist(filename,
                        maxAgeMillisecs);

                // The cancel check comes before the result check, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (freshPlaylist != null) {
                    // success
                    if (freshPlaylist != null) {
                        Intent freshIntent = new Intent();
                        freshIntent.setAction(PLAYLIST_LOADED);
                        freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // New playlist from serializable data saved to file
                        currentPlaylist = freshPlaylist;
                        freshIntent.putExtra(EXTRA_FILENAME, filename);
                        freshIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
                        broadcastManager.sendBroadcast(freshIntent);
                    }
                } else {
                    Intent freshIntent = new Intent();
                    freshIntent.setAction(PLAYLIST_NOT_LOADED);
                    freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    freshIntent.putExtra(EXTRA_STATUS, status.name());
                    freshIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(freshIntent);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local, so a concurrent setCurrentPlaylist cannot
                // change the playlist part-way through an expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // A missing resource ID defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist freshPlaylist = null;
                    // The cancelled flag is never reset in this service, so once a cancel is
                    // received every later expansion stops here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.artwork = playlistToExpand.artwork;
                                expander.category = playlistToExpand.category;
                                expander.description = playlistToExpand.description;
                                expander.language = playlistToExpand.language;
                                expander.playlistId = playlistToExpand.playlistId;
                                freshPlaylist = expander.expand(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (freshPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, freshPlaylist.
                        AudioService.onPlaylistExpanded(freshPlaylist);
                        if (freshPlaylist != null) {
                            Intent freshIntent = new Intent();
                            freshIntent.setAction(PLAYLIST_EXPANDED);
                            freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before any save, and the save
                            // writes this same instance.
                            currentPlaylist = freshPlaylist;
                            freshIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
                            broadcastManager.sendBroadcast(freshIntent);
                        }
                        if (save) {
                            savePlaylist(freshPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sets a cancel signal and stops all tasks and then stops this service.
     *
     * @param intent  The intent supplied to startService
     * @param flags The flags specified in intent
     * @param startId The start ID of the request. Each start request has a unique integer ID
     * @return The result of the super class implementation
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                // The flag and the loader and expander states are set from the main thread; they
                // are volatile, so the worker thread sees the change.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels any remaining loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
