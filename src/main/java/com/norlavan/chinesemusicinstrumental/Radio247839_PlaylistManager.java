/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * Intent action, and reports each outcome through local broadcasts whose actions share
 * getActionPrefix(). Each step records a PlaylistStatus both in the volatile status field and in
 * private SharedPreferences under "STATUS", so the static isLoading, isExpanding and isSaving
 * checks can read it through any ContextWrapper. Load and expand store their result in the static
 * currentPlaylist, which the expand and save actions then read, so a load or setCurrentPlaylist
 * must come first. A cancel Intent is acted on in onStartCommand before it is queued, marking the
 * active loader and expander as cancelled and stopping the service.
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

public class Radio247839_PlaylistManager extends IntentService {

    // Actions this IntentService can perform:
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Default maximum playlist age (milliseconds):

    private static final long DEFAULT_PLAYLIST_EXPIRATION = 24 * 60 * 60 * 1000;

    // Parameters for Intent extras:

    private static final String EXTRA_FILENAME = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
    /**
     * The playlist extra carries Playlist.id values, in the loaded and expanded broadcasts and in
     * error broadcasts from expand jobs.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read by the load action in milliseconds; when the extra is absent the 24-hour
     * DEFAULT_PLAYLIST_EXPIRATION applies, and 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ID extras name string arrays that the expand action passes to
     * PlaylistExpander.expand; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
    /**
     * Only honoured when the filename extra is not the empty string; savePlaylist then rejects a
     * null filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Results broadcast when work is complete:
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =  getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =  getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =  getActionPrefix() + "broadcast.ERROR";

    /**
     * Set in onCreate; every result broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcaster;

    // Process Status:

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel Intent on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Loads and expands the current Playlist, saving it along the way if requested:

    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the expander of the latest expand job even after it finishes, so later load jobs also
     * see its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Used by store/load commands:

    private static Playlist currentPlaylist;

    // Default constructor (called by the system):

    public Radio247839_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio247839_PlaylistManager");
    }

    /**
     * The cache I/O is handled by a IntentService, which communicates its progress
     * back to the calling Activity using a local broadcast.
     * The Playlist is loaded regardless of its age.
     * @param context
     * @param playlistFilename the name of the file which the Playlist should be loaded from
     * @return Intent which can be passed to Context.startService()
     */

    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent loadIntent = new Intent(Radio247839_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio247839_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist skip the age check; without this extra onHandleIntent
        // would apply the 24-hour default.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;
    }

    /**
     * Load the Playlist specified by the @param playlistFilename, returning it back to the caller
     * @param playlistFileName filename of the file containing the Playlist
     * @param maxAge the maximum amount of time from the Playlist was saved to when it can be loaded
     * @return the loaded Playlist (basic, unexpanded) or null
     */

    private Playlist loadPlaylist(String playlistFileName, long maxAge) {

        Playlist playlist = null;
        // A fresh loader per call replaces the field, so onDestroy and a cancel Intent act on the
        // loader currently in use.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before the file is loaded, so the age is measured from when
                // this call began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFileName);

                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    // Example with the default max age of 86,400,000 ms: saved at 1,000 and now
                    // 90,000,000 gives an age of 89,999,000, which exceeds the limit, so the
                    // status becomes STALE and null is returned.
                    long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any timestamp; otherwise a negative age,
                    // meaning a timestamp later than now, is treated as stale too.
                    if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is a
                // subclass; a missing file is reported as NOT_FOUND instead of a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value writeStatus stored, returning UNKNOWN when none has been written; the stored
     * string must match a PlaylistStatus constant name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String sharedStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sharedStatus);
        }

        return result;
    }

    /**
     * The action and broadcast fields above are built from this during class initialisation, which
     * works because it reads no fields.
     */
    public static String getActionPrefix() {
        return "com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that the expand and save actions work on without running a
     * load first.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast; the success path returns early, so that tail runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The wrapping loader is stored in the field, and onDestroy does not cancel it while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra of broadcasts; the persisted copy is what the static is*
     * checks read.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        writeStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final String name = "com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager";
        SharedPreferences sharedPrefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // setStatus sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String radioStation) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status goes with every error so receivers can tell which step failed;
        // filename and playlist ID are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (radioStation != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, radioStation);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        // EXPANDING counts as loading as well, so callers see one busy state across a load
        // followed by an expand.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        // EXPANDING also counts as saving, because an expand job may end with savePlaylist when
        // the save extra is set.
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled; an
        // active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null)
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {

        // IntentService calls this on its single worker thread, one queued Intent at a time, so
        // the actions never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before any work, so isLoading reports true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_PLAYLIST_EXPIRATION);

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist result = loadPlaylist(playlistFileName, maxAge);

                    // Any cancel signal outranks a result: the service flag, the loader, or an
                    // expander left from an earlier expand job.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast, so receivers can fetch
                            // it through getCurrentPlaylist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status extra here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once; later steps use this local reference.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String radioStation = playlistToExpand.id;

                    int resourceFile, resourceTitles, resourceDescriptions, resourceTrackTypes;
                    String filename;

                    resourceFile = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    resourceTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    resourceDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    resourceTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename with the flag set still yields true; savePlaylist then
                    // reports ERROR_SAVING after the expanded broadcast.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // Checked before building, so a cancel that arrived earlier skips the resource
                    // reads and expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {

                            // The expander starts from the current playlist's id and name, and the
                            // copied metadata below carries over to the expanded playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(resourceFile);
                                String[] titles = resources.getStringArray(resourceTitles);
                                String[] descriptions = resources.getStringArray(resourceDescriptions);
                                String[] trackTypes = resources.getStringArray(resourceTrackTypes);

                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                expander.category = playlistToExpand.category;
                                expander.language = playlistToExpand.language;
                                expander.playlistId = playlistToExpand.playlistId;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, since a cancel Intent can flag the expander while
                    // expand runs on this thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, radioStation);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and the broadcast goes out.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, radioStation);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist or no filename extra, savePlaylist ends in ERROR_SAVING
                // and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
