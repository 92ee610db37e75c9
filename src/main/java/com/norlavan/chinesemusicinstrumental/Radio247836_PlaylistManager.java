/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current playlist lives in a static field
 * shared by every instance. A successful load or expand replaces it, while expand and save read
 * it, so a load or setPlaylist must come before either of them. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, and the static isXxx helpers read the
 * stored copy from any context. Cancel requests are caught in onStartCommand on the main thread,
 * which marks the active loader and expander cancelled while the worker is still busy.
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
 * <p>
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * It will load, expand, or save playlists.
 * <p>
 */
public class Radio247836_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; setPlaylist, load and expand write it, and
     * expand and save read it on the worker thread.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Shared prefix of every action and broadcast string below; getActionPrefix returns it.
     */
    private static String ACTION_PREFIX = "com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.";
    public static final String ACTION_LOAD           = ACTION_PREFIX + "action.LOAD";
    /**
     * EXPAND and SAVE are private, unlike LOAD and CANCEL, so only code inside this class can name
     * them.
     */
    private static final String ACTION_EXPAND         = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL         = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR           = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX; values are looked up by exact
     * key, so senders and readers must use these constants.
     */
    private static final String EXTRA_PARAM_PREFIX = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These two are only put on outgoing broadcasts; no request extra is read under them.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PARAM_PREFIX + "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name to say why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel and never cleared in this class, so every later load or expand handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio247836_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio247836_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the persisted copy, so it works from any component without a running instance; returns
     * UNKNOWN if no status was ever written. The preferences name and the "STATUS" key must match
     * putStatus and setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefsManager = context.getSharedPreferences("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefsManager != null && prefsManager.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefsManager.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the in-memory field and the preferences; commit is synchronous, so the stored status
     * is updated before this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

// プレイリストのロード
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Radio247836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and sets a
     * status for every case except cancel. With maxAgeMillisecs of 86400000, a file
     * saved 25 hours ago is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) {
            return null;
        }
        try {
            // Taken before load so the age is measured from when the request began.
            final long startTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // On cancel no status is set and LOADING stays; onHandleIntent then sees the loader as
            // cancelled and records CANCELLED_LOADING.
            if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if(playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            final long savedAtMillisecs = playlistLoader.timestamp;
            // Example: start 100000000, saved 13600000 gives an age of 86400000, which equals a
            // one-day max and is not stale, since the test is strictly greater. A negative age
            // means the saved timestamp lies ahead of now, and that also counts as stale.
            final long ageMillisecs = (startTimeMillisecs - savedAtMillisecs);
            // A max age of 0 or below skips the check entirely.
            if(maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // read runs only after the age check passes.
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sets currentPlaylist and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio247836_PlaylistManager.EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same preferences name as getStatus; commit blocks the worker until the write
     * finishes.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefsManager = getSharedPreferences("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager",
                Context.MODE_PRIVATE);
        if(prefsManager == null) {
            return;
        }
        final SharedPreferences.Editor prefsEditor = prefsManager.edit();
        if(prefsEditor == null) {
            return;
        }
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    /**
     * The status extra comes from the field, so callers run setStatus first; the filename and ID
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any onHandleIntent, so every broadcast path has
        // a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A null or empty filename or a null playlist gives ERROR_SAVING and an error broadcast.
     * Otherwise status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistLoader, so a cancel arriving now marks this saving loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled; the expander is cancelled in
        // either case if pending or running.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio247836_PlaylistManager.ACTION_LOAD.equals(action)) {
                // リクエストされたプレイリストをロード
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0, so this default applies only when the extra is
                // absent.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day default
                if((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);

                // Checks a cancel on the service, on the loader, and on any expander left in the
                // field from an earlier request in this instance.
                if(!cancelled
                        && (playlistLoader == null
                                || !playlistLoader.isCancelled())
                        && (playlistExpander == null
                                || !playlistExpander.isCancelled())) {
                    // A null here means not found, stale or a load error; loadPlaylist already set
                    // the status, so the not-loaded broadcast carries that reason.
                    if(playlist != null) {
// BROADCAST_PLAYLIST_LOADED:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getPlaylist see the new
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                Radio247836_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastIntent.putExtra(
                                Radio247836_PlaylistManager.EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return; // success
                    }
// BROADCAST_PLAYLIST_NOT_LOADED:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    broadcastIntent.putExtra(
                            Radio247836_PlaylistManager.EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
// Cancelled, if we get here
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,
                        null);
            } else if(Radio247836_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist playlist = null;
                int playlistFilesId = 0;
                int playlistTitlesId = 0;
                int playlistDescriptionsId = 0;
                int playlistTrackTypesId = 0;
                boolean savePlaylist = false;
                // Reads the static field into a local once, so later setPlaylist calls do not
                // change the playlist used mid-request.
                Playlist partialPlaylist = currentPlaylist;
                if(partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = partialPlaylist.id;
                playlistFilesId = intent.getIntExtra(Radio247836_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                playlistTitlesId = intent.getIntExtra(Radio247836_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                playlistDescriptionsId = intent.getIntExtra(Radio247836_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                playlistTrackTypesId = intent.getIntExtra(Radio247836_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is true and the filename is not the empty string; a
                // null filename passes here, and savePlaylist then records ERROR_SAVING.
                savePlaylist = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked once before any work; a cancel during expansion is seen afterwards
                // through playlistExpander.isCancelled.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if(partialPlaylist != null) {
                    final Resources resources = this.getResources();
                    if(resources != null) {
                        // A new expander per request is stored in the field so onStartCommand and
                        // onDestroy can cancel it.
                        playlistExpander = new Playlist.PlaylistExpander(
                                partialPlaylist.id, partialPlaylist.name);
                        if(playlistExpander != null) {
                            final String[] tracks = resources.getStringArray(playlistFilesId);
                            final String[] titles = resources
                                    .getStringArray(playlistTitlesId);
                            final String[] descriptions = resources
                                    .getStringArray(playlistDescriptionsId);
                            final String[] trackTypeIds = resources
                                    .getStringArray(playlistTrackTypesId);
                            // Carry the partial playlist's settings over to the expander
                            playlistExpander.description = partialPlaylist.description;
                            playlistExpander.artwork = partialPlaylist.artwork;
                            playlistExpander.category = partialPlaylist.category;
                            playlistExpander.language = partialPlaylist.language;
                            // The four arrays come from the resource IDs in the intent; build
                            // turns the expanded data into a Playlist.
                            playlist = playlistExpander.expand(tracks,
                                    titles, descriptions, trackTypeIds)
                                    .build();
                        }
                    }
                }

                // A cancel wins even if expand returned a playlist, so nothing is published or
                // saved.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
                    // broadcast, then the optional save of the same playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(savePlaylist) {
                        // Runs inside this same request, so status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(Radio247836_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist gives ERROR_SAVING and
                // an error broadcast.
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if(Radio247836_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is busy instead of waiting behind queued requests.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // super.onStartCommand still queues the CANCEL intent, and onHandleIntent takes no
            // action for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
