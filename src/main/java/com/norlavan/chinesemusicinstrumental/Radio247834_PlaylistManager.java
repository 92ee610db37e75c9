/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can query progress through
 * readStatus, isLoading, isSaving and isExpanding. The static currentPlaylist is the hand-off
 * between requests: a successful load stores it there, expand reads and replaces it, and save
 * writes it out. Expand and save therefore need a prior load or a setCurrentPlaylist call. Cancel
 * requests are acted on in onStartCommand on the main thread, and the worker checks the cancel
 * flags after each long step.
 */
package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.PlaylistStatus.*;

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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Radio247834_PlaylistManager extends IntentService {

    /**
     * Status is kept under one key in its own preferences file, stored as the enum constant's
     * name.
     */
    private static final String PREFS_NAME = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Action and broadcast names start with the prefix returned by getActionPrefix; the extras
     * below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_ACTION = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * EXPAND reads the four resource array IDs, the filename and the save flag; LOAD reads the
     * filename and the maximum age.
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
     * Assigned in onCreate; the broadcast helpers rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * getCurrentPlaylist still returns it afterwards.
     */
    private static Playlist currentPlaylist;

    public Radio247834_PlaylistManager() {
        super("Radio247834_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is read;
     * without this extra, onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247834_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read as fresh, and null for stale, missing, failed
     * or cancelled loads, leaving the reason in status. For example, with maxAgeMillis 86,400,000
     * and a file timestamp two days old, ageMillis is 172,800,000, which exceeds the limit, so the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long lastModifiedMillis;
        long ageMillis;

        // The new loader is stored in the field before loading so that a cancel arriving in
        // onStartCommand can mark this loader.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);

                // When the loader failed during open, ERROR_LOADING is set; when it was cancelled,
                // no status is set here and null is returned; the caller tells cancellation apart
                // by asking the loader.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    lastModifiedMillis = this.loader.timestamp;
                    ageMillis = currentTimeMillis - lastModifiedMillis;

                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // when a limit is set.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(STALE);
                    } else {
                        playlist = this.loader.read(this);
                        setStatus(FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and before currentPlaylist is updated.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast. A
     * successful write ends with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(SAVING);
        // The loader field is replaced with one that wraps the playlist. While status is SAVING,
        // onDestroy leaves this loader alone, so destroying the service does not cancel a save in
        // progress.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The status extra is taken from the status field, so setStatus must run before this call. The
     * filename and playlist ID are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers in this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects whatever was last written, even by an
     * earlier service instance. EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is updated before persisting, so a broadcast built right after this call carries
     * the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        updateStatus(PREF_STATUS, status);
    }

    public static String getActionPrefix() {
        return "com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.";
    }

    private void updateStatus(String pref, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;

        editor.putString(pref, status.name());
        // commit writes synchronously, so readStatus in another component sees the new value once
        // setStatus returns.
        editor.commit();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int i) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This class never clears the flag, so it affects every later LOAD and EXPAND
                // handled by this instance.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load playlist from file if the file exists and hasn't expired
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist;
                final long MILLISECS_PER_DAY = 1000L * 60 * 60 * 24;
                // Without the extra the limit is one day, 86,400,000 ms; createLoadIntent supplies
                // 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load and takes precedence over the not-loaded
                // broadcast. The expander test also catches an expander cancelled earlier in this
                // instance.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // The status extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why
                // nothing was loaded.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load; a failed load keeps the
                    // previous one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the currently-loaded playlist
                setStatus(EXPANDING);

                // The static is read once into a local, so the ID and fields used below all come
                // from the same playlist even if setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;

                if (current == null) {
                    setStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                Playlist playlist = null;
                String currentPlaylistId = current.id;
                // The intent must carry all four IDs: 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Resources res;

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, current.id);
                    return;
                } else {
                    res = this.getResources();

                    if (res != null) {
                        // The expander is stored in the field before it runs so that cancel can
                        // reach it. It copies the current playlist's ID, name and descriptive
                        // fields and builds tracks from the four parallel resource arrays.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);

                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeIds = res.getStringArray(trackTypesResId);

                            this.expander.description = current.description;
                            this.expander.artwork = current.artwork;
                            this.expander.category = current.category;
                            this.expander.language = current.language;

                            playlist = this.expander.expand(
                                    files, titles, descriptions, trackTypeIds).build();
                        }
                    }
                }

                // This check comes before the null check, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled
                    setStatus(CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                    return;
                }

                if (playlist == null) {
                    // Expansion failed
                    setStatus(ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                    return;
                }

                setStatus(EXPANDED);
                // AudioService is given the newly built playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // A save after expanding moves the status on from EXPANDED to SAVING, then to
                // SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the currently-loaded playlist to file
                setStatus(SAVING);
                // SAVE writes currentPlaylist; if nothing was loaded, savePlaylist reports
                // ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
