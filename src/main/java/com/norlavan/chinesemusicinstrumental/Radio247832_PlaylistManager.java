/*
 * Background service that loads, expands and saves the app's playlist, handling one request at a
 * time on the IntentService worker thread and reporting each outcome through local broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a file through Playlist.PlaylistLoader into
 * the static currentPlaylist. EXPAND builds a larger playlist from that current one plus four
 * string-array resources. SAVE writes the current playlist to a file. Every state change goes
 * through setStatus, which also persists it in SharedPreferences so the static status queries work
 * without a service instance. CANCEL is acted on in onStartCommand on the calling thread, instead
 * of waiting in the queue behind the work it cancels.
 */
package com.norlavan.chinesemusicinstrumental;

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
 * The static currentPlaylist is the one playlist shared by all requests: LOAD and EXPAND replace
 * it on success, EXPAND and SAVE read it, and setCurrentPlaylist lets other code set it. The
 * cancelled flag is set only in onStartCommand and never cleared in this class, so after a CANCEL
 * any later LOAD or EXPAND handled by the same instance also ends as cancelled.
 */
public class Radio247832_PlaylistManager extends IntentService {

    // =======================
    // Private Static Variables :
    // =======================
    private static Playlist currentPlaylist = null;

    // ========================
    // Private Member Variables :
    // ========================
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand on the main thread may mark these objects cancelled while
     * onHandleIntent uses them on the worker thread; each load or save replaces playlistIo with a
     * new loader.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set. broadcastError and the not-loaded broadcast report
     * its name, so callers call setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate and used for every broadcast, which stays inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // ============
    // Constructor:
    // =============
    public Radio247832_PlaylistManager() {
        super("Radio247832_PlaylistManager");
    }


    // ====================
    // Static Util Methods :
    // ====================
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Carries a maximum age of 0, which loadPlaylist treats as no limit, so a load started
        // from this intent never ends as STALE; an intent without that extra gets the 86400000 ms
        // (24 hour) default in onHandleIntent instead.
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.LOAD",
                null, context, Radio247832_PlaylistManager.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads what saveStatus last wrote to the same preferences file, so it works from any Context
     * without a running service, and returns UNKNOWN when nothing is stored. The stored string
     * goes through PlaylistStatus.valueOf, so it must be an enum constant name, as saveStatus
     * writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of the preferences file name, the action names and the broadcast names
     * used here; the extra keys use a shorter prefix without Radio247832.
     */
    public static String getPrefix() {
        return "com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio247832_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // ===============
    // Private Methods:
    // ===============
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        // Returns a playlist only when the loader neither failed nor was cancelled and the age
        // check passes; every other path returns null. Except on cancellation, the status records
        // why. A cancelled load leaves the status at LOADING for onHandleIntent to replace.
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before load, so the age is measured from the start of this
                // request rather than from after the file was read.
                long nowMillis = System.currentTimeMillis();
                playlistIo.load(this, playlistFilename);
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    // current age of the loaded playlist = time_now - time_playlist_was_loaded
                    long playlistAgeMillis = nowMillis - playlistIo.timestamp;
                    // A maxAgeMillis of 0 or less turns the check off. With the one-day default
                    // 86400000, a timestamp 90000000 ms before now gives an age of 90000000, which
                    // is over the limit, so the status becomes STALE and null is returned. A
                    // timestamp later than now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation and before the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistIo.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an
        // error broadcast carrying whatever name was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader's state alone, so a save under
        // way is not marked cancelled when the service is destroyed.
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if (playlistIo == null) {
            return;
        }
        try {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; the preference is what getStatus and the
     * is-queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, while STATUS is always present and
     * reflects the last setStatus.
     */
    private void broadcastError(String filename, String newPlaylistId) {
        Intent error = new Intent();
        error.setAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", filename);
        }
        if (newPlaylistId != null) {
            error.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, so an expand shows up
     * in all three queries.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }


    // ========================
    // Public Inherited Methods:
    // ========================
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING and it is still
        // running or pending. The expander is cancelled under the same running-or-pending test,
        // whatever the status.
        if (PlaylistStatus.SAVING != status && playlistIo != null
                && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread with one intent at a time, so LOAD, EXPAND
        // and SAVE requests never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoading reports true from the start,
                // even in the missing-name case that switches straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;

                // Get the filename and the maximum playlist age
                String playlistFilename = intent.getStringExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME");
                long maxPlaylistAgeMillis = intent.getLongExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Load the playlist
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                // Checked after loadPlaylist returns. If a CANCEL set the flag or marked the
                // loader during the load, any playlist that was read is discarded and
                // CANCELLED_LOADING is reported. The expander test also sees an expander left
                // cancelled by an earlier EXPAND in this instance, since the field is never reset.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Broadcast the playlist if it was loaded
                if (playlist != null) {
                    Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on this success path, so a stale, missing or
                    // failed load keeps the previous playlist for EXPAND and SAVE.
                    currentPlaylist = playlist;
                    playlistLoaded.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
                            playlistFilename);
                    playlistLoaded.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(playlistLoaded);
                } else { // playlist == null
                    // The STATUS extra carries the reason loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS",
                            status.name());
                    playlistNotLoaded.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
                            playlistFilename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // no current playlist has been loaded yet
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The id is captured from the playlist being expanded, so later error broadcasts
                // name that playlist.
                String playlistId = playlist.id;
                // Each of the four resource ids must name a string array; a missing extra leaves
                // 0, which getStringArray below cannot resolve.
                int stationsResId = intent.getIntExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", 0);
                int stationNamesResId = intent.getIntExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
                int stationDescriptionsResId = intent.getIntExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfter = false;
                String filename = intent.getStringExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME");
                // saveAfter is read only for a non-empty name. A null FILENAME still passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(
                            "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // we need resources for this to work
                    Resources radioResources = getResources();
                    if (radioResources != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its description, artwork and category; build then yields the expanded
                        // playlist from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] stations = radioResources.getStringArray(stationsResId);
                            String[] stationNames = radioResources.getStringArray(stationNamesResId);
                            String[] stationDescriptions = radioResources.getStringArray(stationDescriptionsResId);
                            String[] trackTypes = radioResources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.name = playlist.name;
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.category = playlist.category;
                            expandedPlaylist = playlistExpander.expand(stations, stationNames, stationDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation wins over a finished expansion: if CANCEL marked the expander
                // during expand, the result is dropped and currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // AudioService gets the expanded playlist before the broadcast, and
                    // currentPlaylist then switches to it, so a later SAVE writes the expanded
                    // version.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // Saving runs inside the same request. The status moves through EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING, and receivers get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                } else { // expandedPlaylist = null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.SAVE".equals(action)) {
                // Persisting SAVING here makes isSavingOrExpanding true from the start;
                // savePlaylist sets it again only after its argument checks pass.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL can reach work already running on the worker thread. The intent still goes to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && "com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the running-or-pending
            // cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
