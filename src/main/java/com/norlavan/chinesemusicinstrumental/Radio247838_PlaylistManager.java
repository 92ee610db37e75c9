package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistExpander;
import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistLoader;
import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread,
 * recording each status change in shared preferences so other components can poll it.
 */
public class Radio247838_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";
    private static final String STATUS = "STATUS";

    private static final String PREFS_NAME = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance; it is replaced only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio247838_PlaylistManager() {
        super("Radio247838_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Intent createLoadIntent(Context ctx, String filename) {
		// Fire off a request to load the specified playlist
        // in background unless cancel requested.
		final Intent intent = new Intent(ACTION_LOAD, null,
                ctx, Radio247838_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra the
        // handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Load the playlist from storage.
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // The time is taken before loading so that slow loads are not counted against the
                // playlist's age.
                loader.load(this, filename);
                // If loading failed or was cancelled,
                // return with current playlist still null.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // If max age is set and playlist is older than maxAge,
                // return with current playlist still null but with status set to STALE.
                long ageMilliSecs = now - loader.timestamp;
                // A negative age means the saved timestamp is in the future, and it is treated as
                // stale too. For example, with a max age of 86,400,000 ms, a file saved 90,000,000
                // ms ago is stale.
                if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is notified before the loaded broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O failures, so callers
                // can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences pmPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((pmPrefs != null) && pmPrefs.contains(STATUS)) {
            ps = PlaylistStatus.valueOf(pmPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /* package */ static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Any failure, including a null playlist or an empty filename, ends in ERROR_SAVING plus an
     * error broadcast. SAVED is broadcast only after save returns without an exception.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Attempt to save the playlist to disk.
        boolean fError = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    fError = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (fError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a not-yet-completed loader exists,
        // cancel and fall through to destroy the object.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus ps) {
        status = ps;
        // Each status change is also committed to preferences so readStatus can see it from any
        // context.
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String statusName, PlaylistStatus statusVal) {
        // Save preferences in private storage.
        SharedPreferences pmPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pmPrefs != null) {
            SharedPreferences.Editor editor = pmPrefs.edit();
            if (editor != null) {
                editor.putString(statusName, statusVal.name());
                // commit writes synchronously, so the stored status is current before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast that the playlist has been saved.
        // This is not a sticky broadcast so all listeners that need to
        // know about the broadcast must be currently registered to
        // receive it.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred.
        // This is not a sticky broadcast so all listeners that need to
        // know about the broadcast must be currently registered to
        // receive it.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * onHandleIntent method, which will get called upon receipt
     * of a new intent.  The intents received here will be for
     * playlist load/expand/save activities.
     * @param intent            Intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Invoked to load a playlist.
                // Start by pulling out any parameters given in the intent.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, stale playlists older than one day are rejected.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // If the filename wasn't specified, we can't go on with loading.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // If cancel requested or loader or expander was cancelled, stop here.
                if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // If we loaded the playlist, issue a broadcast.
                    if (playlist != null) {
                        // This is not a sticky broadcast so all listeners that need to
                        // know about the broadcast must be currently registered to
                        // receive it.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is updated before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // This is not a sticky broadcast so all listeners that need to
                    // know about the broadcast must be currently registered to
                    // receive it.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Invoked to expand a playlist.
                // Start by pulling out any parameters given in the intent.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                // Note that it is expected that this function is invoked only
                // after a playlist has already been loaded, so there must be
                // a currently loaded playlist.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origPlaylistId = origPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // If cancel requested, stop here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                else if (getResources() != null) {
                    expander = new PlaylistExpander(origPlaylist.id, origPlaylist.name);
                    if (expander != null) {
                        // Each resource id defaults to 0 when its extra is missing, and
                        // getStringArray throws for an id that cannot be found.
                        String[] filesArray = getResources().getStringArray(filesResId);
                        String[] titlesArray = getResources().getStringArray(titlesResId);
                        String[] descriptionsArray = getResources().getStringArray(descriptionsResId);
                        String[] trackTypesArray = getResources().getStringArray(trackTypesResId);
                        expander.language = origPlaylist.language;
                        expander.category = origPlaylist.category;
                        expander.description = origPlaylist.description;
                        expander.artwork = origPlaylist.artwork;
                        expander.playlistId = origPlaylist.playlistId;
                        playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // This is not a sticky broadcast so all listeners that need to
                        // know about the broadcast must be currently registered to
                        // receive it.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens only after the expanded broadcast has been sent and the
                    // current playlist replaced.
                    if (saveAfterExpanding) {
                        // Save the expanded playlist in place if requested.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Invoked to save a playlist.
                // Start by pulling out any parameters given in the intent.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Invoked to cancel.
                // Actual work is done in onStartCommand so that it jumps the queue.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel request is done here outside of onHandleIntent so this can be done
                // as a special operation which jumps the queue.
                cancelled = true;
                // If a loader or expander exists, cancel it.
                if (loader != null) { loader.state = LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // Stopping the service also triggers onDestroy, which cancels any pending loader
                // or expander again.
                stopSelf();
            }
        }
        // Every intent, including cancel, is still passed on so the superclass queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
