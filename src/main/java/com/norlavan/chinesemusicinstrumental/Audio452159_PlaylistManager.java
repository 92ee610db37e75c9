/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * helpers without binding to the service. A static current playlist links the actions: successful
 * load and expand broadcasts set it, and expand and save read it, so an expand or save only works
 * after a playlist has been set. A cancel intent is handled early in onStartCommand on the main
 * thread, setting flags that the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio452159_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded put its
     * name into their intents, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio452159_PlaylistManager() {
        super("Audio452159_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent is never reported as STALE.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Audio452159_PlaylistManager.class);
        intent.setAction(actionLoad());
        intent.putExtra(extraFileName(), fileName);
        intent.putExtra(extraMaxAgeMilliseconds(), 0L);
        return intent;
    }

    static String extraFileName() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running. The preferences name must match the one in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storedPreferences = context.getSharedPreferences(
                "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager",
                Context.MODE_PRIVATE);

        if (storedPreferences != null && storedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(storedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String actionPrefix() {
        return "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.";
    }

    static String actionLoad() {
        return actionPrefix() + "action.LOAD";
    }

    private static String actionExpand() {
        return actionPrefix() + "action.EXPAND";
    }

    private static String actionSave() {
        return actionPrefix() + "action.SAVE";
    }

    private static String actionCancel() {
        return actionPrefix() + "action.CANCEL";
    }

    static String actionPlaylistError() {
        return actionPrefix() + "broadcast.ERROR";
    }


    static String actionPlaylistLoaded() {
        return actionPrefix() + "broadcast.PLAYLIST_LOADED";
    }

    private static String actionPlaylistSaved() {
        return actionPrefix() + "broadcast.PLAYLIST_SAVED";
    }


    static String actionPlaylistNotLoaded() {
        return actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    static String actionPlaylistExpanded() {
        return actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    static String extraMaxAgeMilliseconds() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }


    static String extra_status() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
    }


    private static String extraPlaylistId() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID";
    }


    private static String extraFilesResourceId() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
    }


    private static String extraTitlesResourceId() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
    }


    private static String extraDescriptionsResourceId() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    }


    private static String extraTrackTypesResourceId() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    }


    private static String extraSaveAfterExpanding() {
        return "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Shared by every instance in the process; replaced by setCurrentPlaylist,
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three checks use the stored status, so they reflect the most recent setStatus even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Fields rather than locals so onStartCommand and onDestroy, on the main thread, can cancel
     * the work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader field holds the saver created by savePlaylist, so
        // it is left alone to let the write finish; a running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and runs them in order, so a cancel sent through the queue
        // would only run after the current job. Handling it here stops the job in progress. The
        // intent is still passed to super and later reaches the empty cancel branch in
        // onHandleIntent.
        if (intent != null && actionCancel().equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (actionLoad().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(extraFileName());
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always sends 0.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        extraMaxAgeMilliseconds(), 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // A cancelled loader leaves loadPlaylist with a null result and the status
                    // still LOADING, so the cancellation is detected and reported here. The
                    // expander field may still hold one from an earlier expand request.
                    final boolean loaderCancelled = loader != null && loader.isCancelled();
                    boolean expanderCancelled = expander != null && expander.isCancelled();

                    // Cancellation takes priority over the load result, and even a loaded playlist
                    // is not broadcast in that case.
                    if (cancelled || loaderCancelled || expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null playlist here means loadPlaylist already set STALE, NOT_FOUND
                        // or ERROR_LOADING. The not-loaded broadcast
                        // passes that status to receivers.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                }
            } else if (actionExpand().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current, so a load or
                // setCurrentPlaylist must come first.
                final Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = sourcePlaylist;
                // Recorded before expansion replaces playlist, so the error broadcasts below still
                // name the source playlist.
                String playlistId = sourcePlaylist.id;

                // A missing extra gives resource id 0, which is passed to getStringArray
                // unchanged.
                final int filesResourceId = intent.getIntExtra(extraFilesResourceId(), 0);
                final int titlesResourceId = intent.getIntExtra(extraTitlesResourceId(), 0);
                final int descriptionsResourceId = intent.getIntExtra(extraDescriptionsResourceId(), 0);
                final int trackTypesResourceId = intent.getIntExtra(extraTrackTypesResourceId(), 0);
                final String fileName = intent.getStringExtra(extraFileName());
                // An empty name turns the save off. A null name passes this test and is then
                // rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                                intent.getBooleanExtra(extraSaveAfterExpanding(), false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // These fields are copied from the source so the built playlist
                                // keeps its metadata; only the track lists come from the resource
                                // arrays.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expander.playlistId = playlist.playlistId;

                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // A cancel that arrives during expand wins over any result, so no EXPANDED
                // broadcast is sent for a cancelled run.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // The order matters: the status becomes EXPANDED, the audio service receives
                    // the playlist, then the broadcast makes it current. A save that follows moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is notified with the expanded playlist, which the broadcast
                    // also carries.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }
            } else if (actionSave().equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(extraFileName());
                // Saves the current playlist, which after an expand is the expanded one; with no
                // current playlist savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (actionCancel().equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded fresh. Otherwise it returns null and leaves a status
     * that explains why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING unchanged if the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the time the load takes is not added to
                // the playlist's age.
                final long beforeTimeInMilliseconds = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Example: with a start time of 1,000,000, a stored timestamp of 900,000
                        // and a maximum of 86,400,000, the age is 100,000 and the playlist is
                        // fresh. A timestamp later than the start gives a negative age, which is
                        // also treated as stale.
                        final long playlistAgeInMilliseconds = beforeTimeInMilliseconds - loader.timestamp;
                        final boolean playlistIsTooOld = maxAgeMilliseconds > 0 &&
                                (playlistAgeInMilliseconds < 0 ||
                                        playlistAgeInMilliseconds > maxAgeMilliseconds);

                        if (playlistIsTooOld) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist and a null or empty file name are both reported as save errors with
        // no write attempted.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saver, which is why onDestroy checks for SAVING
            // before cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences storedPreferences = getSharedPreferences(
                "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager",
                Context.MODE_PRIVATE);

        if (storedPreferences != null) {
            final SharedPreferences.Editor localEditor = storedPreferences.edit();

            if (localEditor != null) {
                localEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs and is visible at once to readStatus callers.
                localEditor.commit();
            }
        }
    }

    /**
     * The field and the stored value are written together, so broadcasts and the static checks
     * report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(actionPlaylistLoaded());
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the intent is sent, so receivers can fetch it
            // with getCurrentPlaylist; the intent itself carries only the file name and the id.
            currentPlaylist = playlist;
            loadedIntent.putExtra(extraFileName(), fileName);
            loadedIntent.putExtra(extraPlaylistId(), playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(actionPlaylistNotLoaded());
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart only through this status extra.
        notLoadedIntent.putExtra(extra_status(), status.name());
        notLoadedIntent.putExtra(extraFileName(), fileName);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(actionPlaylistExpanded());
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as current, so a later save or expand
            // works on the expanded version.
            currentPlaylist = playlist;
            expandedIntent.putExtra(extraPlaylistId(), playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(actionPlaylistSaved());
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(extraFileName(), fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is always present. The file name and playlist id are added only when known,
     * so receivers must handle intents without them.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(actionPlaylistError());
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extra_status(), status.name());

        if (fileName != null) {
            errorIntent.putExtra(extraFileName(), fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(extraPlaylistId(), playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
