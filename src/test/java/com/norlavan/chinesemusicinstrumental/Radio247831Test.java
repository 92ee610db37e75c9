/*
 * Tests the Radio247831 screen end to end under Robolectric, with the stub station server started
 * and the AudioService taken from AppHost in setUp. Each test opens the screen through host.open
 * and acts through rows, buttons, the options menu or the long-press context menu. It then calls
 * host.run() or idles the main looper to move time forward, and checks the service state, the
 * views and the playlist manager's broadcasts. The private helpers at the end locate rows by
 * scrolling the RecyclerView, pick menu items, find the toolbar's up button by walking the view
 * tree, and record manager broadcasts as short strings.
 */
package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Radio247831 as the user meets it: opened from the launcher, playing through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio247831Test {
    /**
     * P is the package prefix, and MANAGER is the prefix of the playlist manager's broadcast
     * actions, which listen() strips off.
     */
    private static final String P = "com.norlavan.chinesemusicinstrumental.";
    private static final String MANAGER = P + "Radio247831.PlaylistManager.broadcast.";
    /**
     * Uris of the stations in rows 0 and 1.
     */
    private static final String STREAM_A = "http://localhost:8931/stream/Radio247831-a";
    private static final String STREAM_B = "http://localhost:8931/stream/Radio247831-b";

    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.stationServer();
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    @Test
    public void opensFromLauncherWithItsStationsAndUpGoesBack() {
        Radio247831 screen = host.open(Radio247831.class);

        assertEquals("Radio 1", screen.getTitle());
        // Four stations are listed, and row 1's description and row 3's title are checked along
        // with row 0's title.
        assertEquals(4, list(screen).getAdapter().getItemCount());
        assertEquals("Radio 1 Stream A", text(row(screen, 0), R.id.row_title));
        assertEquals("Live stream B of Radio 1", text(row(screen, 1), R.id.row_description));
        assertEquals("Radio 1 Stations", text(row(screen, 3), R.id.row_title));

        // The up button is expected to start LauncherActivity with CLEAR_TOP and to finish this
        // screen.
        upButton(screen).performClick();
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tappedStationPlaysAndPauseBlinksTheTimeUntilResumed() {
        Radio247831 screen = host.open(Radio247831.class);

        row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(STREAM_B, service.getCurrentItem().uri);
        assertEquals("Radio 1 Stream B", text(screen, R.id.track_title));
        assertShowing(screen, R.id.pause, R.id.play);
        // Advancing the main looper clock by 2000 ms moves the elapsed time to 0:02.
        idle(2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertShowing(screen, R.id.play, R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time view toggles its visibility: it differs after 500 ms and is back
        // after another 500 ms, so it blinks with a 500 ms half period.
        int blink = time.getVisibility();
        idle(500);
        assertNotEquals(blink, time.getVisibility());
        idle(500);
        assertEquals(blink, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(STREAM_B, service.getCurrentItem().uri);
        assertShowing(screen, R.id.pause, R.id.play);
        // After resuming, 1000 ms more shows 0:03, so play went on from 0:02 rather than
        // restarting, and the time view is visible again.
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void stopButtonAndMenuStopEndWhatThePlayButtonStarts() {
        Radio247831 screen = host.open(Radio247831.class);
        // The first station is shown as the current track before anything is pressed.
        assertEquals("Radio 1 Stream A", text(screen, R.id.track_title));

        // Stop clears the current item. Play afterwards starts stream A again, and the menu's stop
        // ends it in the same way.
        screen.findViewById(R.id.stop).performClick();
        host.run();
        assertStopped(screen);

        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Radio 1 Stream A", text(screen, R.id.track_title));
        assertShowing(screen, R.id.pause, R.id.play);

        menu(screen, R.id.stop);
        host.run();
        assertStopped(screen);
    }

    @Test
    public void menuShareSendsWhatIsPlaying() {
        Radio247831 screen = host.open(Radio247831.class);

        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is "Listening to " + title + " " + uri of the current track, here stream
        // A.
        assertEquals("Listening to Radio 1 Stream A " + STREAM_A, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuSetsShuffleAndRepeatOnTheService() {
        Radio247831 screen = host.open(Radio247831.class);

        // Each menu item sets the service mode immediately, with no host.run() needed.
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void menuGoToCurrentTrackAnswersWithAToast() {
        Radio247831 screen = host.open(Radio247831.class);

        menu(screen, R.id.goto_current_track);
        // No track is current here, so the item only answers with a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuRefreshExpandsThePlaylistAgainWhilePlayingOn() {
        Radio247831 screen = host.open(Radio247831.class);
        // The recorder is registered after the screen opens, so it records only the broadcasts
        // caused by the refresh.
        List<String> broadcasts = listen();

        menu(screen, R.id.refresh);
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Radio247831_PlaylistManager.readStatus(screen));
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("http://localhost:8931/stream/Radio247831-1", ((AudioItem) adapter.getItem(2)).uri);
        assertEquals("http://localhost:8931/stream/Radio247831-2", ((AudioItem) adapter.getItem(3)).uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Playback stays on index 0 with stream A playing, while rows 2 and 3 of the list are
        // expanded again to streams -1 and -2.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Radio 1 Stream A", text(screen, R.id.track_title));
    }

    @Test
    public void managerExpandsAndSavesOnFirstLaunchAndLoadsTheFileNextTime() {
        List<String> broadcasts = listen();
        // Reads the stored status at the moment each PLAYLIST_LOADED arrives, because a
        // PLAYLIST_SAVED follows it.
        final List<PlaylistStatus> statusOnLoad = new ArrayList<>();
        AppHost.receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusOnLoad.add(Radio247831_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
            }
        }, MANAGER + "PLAYLIST_LOADED");

        Radio247831 first = host.open(Radio247831.class);
        // On first launch there is no file yet, so the manager reports NOT_FOUND, expands the
        // playlist and saves it to Radio247831_playlist.json.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(first.getFileStreamPath("Radio247831_playlist.json").exists());
        host.close(first);

        broadcasts.clear();
        Radio247831 next = host.open(Radio247831.class);
        // The second launch loads the file with status FRESH and then saves it, without a new
        // PLAYLIST_EXPANDED. The list still holds the expanded streams.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.FRESH, statusOnLoad.get(0));
        PlaylistAdapter adapter = (PlaylistAdapter) list(next).getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("http://localhost:8931/stream/Radio247831-2", ((AudioItem) adapter.getItem(3)).uri);
    }

    @Test
    public void trackInfoOfAStreamShowsTheStationFigures() {
        Radio247831 screen = host.open(Radio247831.class);

        contextMenu(screen, 1, "Track info");
        host.run();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String title = text(info, R.id.title_text);
        // The title text must be the station title, a blank line, and then at least one more
        // character.
        assertTrue(title, title.startsWith("Radio 1 Stream B\n\n") && title.length() > "Radio 1 Stream B\n\n".length());
        String station = text(info, R.id.shoutcast_text);
        // Listener counts vary, so the figures are matched by pattern, and only the max listeners
        // and the bitrate are compared exactly.
        assertTrue(station, station.matches("Status: online\nListeners: \\d+ \\(unique \\d+\\)\nPeak listeners: \\d+\n"
                + "Max listeners: 100\nBitrate: 128 kbps"));
        assertEquals("Live stream B of Radio 1", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheItemsOwnText() throws Exception {
        // Saves a one-item playlist under the screen's playlist file name, with its stream on a
        // closed port, so opening the screen loads this item as row 0.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio247831/radio_playlist_2", null);
        expander.playlistId = Radio247831.class.getName();
        Playlist saved = expander.expand(new String[] {"http://localhost:" + AppHost.closedPort() + "/stream/gone"},
                new String[] {"Gone Station"}, new String[] {"Off the air"}, new String[] {"live"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio247831_playlist.json");
        Radio247831 screen = host.open(Radio247831.class);

        contextMenu(screen, 0, "Track info");
        host.run();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Gone Station", text(info, R.id.title_text));
        // When the station gives no figures, the shoutcast view is hidden and the item's own title
        // and description are shown.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Off the air", text(info, R.id.description_text));
    }

    @Test
    public void contextMenuShareSendsTheStation() {
        Radio247831 screen = host.open(Radio247831.class);

        contextMenu(screen, 1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio 1 Stream B " + STREAM_B, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playbackNotificationReopensTheScreen() throws Exception {
        Radio247831 screen = host.open(Radio247831.class);
        row(screen, 1).performClick();
        host.run();
        // After the screen closes, exactly one notification remains for the playing track.
        host.close(screen);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Radio 1 Stream B", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio247831.class.getName(), content.getComponent().getClassName());
        // The content intent targets this screen and carries fromNotification set to true.
        assertTrue(content.getBooleanExtra("fromNotification", false));

        notification.contentIntent.send();
        // Sending the pending intent records an activity start on the application, and host.start
        // launches that intent as the reopened screen.
        Radio247831 reopened = host.start(Radio247831.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(STREAM_B, service.getCurrentItem().uri);
        assertEquals("Radio 1 Stream B", text(reopened, R.id.track_title));
        assertShowing(reopened, R.id.pause, R.id.play);
    }

    /**
     * In the stopped state there is no current item, the title reads "No track", the time shows
     * 0:00, play is visible and pause is gone.
     */
    private void assertStopped(Activity screen) {
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertShowing(screen, R.id.play, R.id.pause);
    }

    /**
     * Checks one toggled pair: shown must be VISIBLE and hidden must be GONE, not INVISIBLE.
     */
    private static void assertShowing(Activity screen, int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks due within the given time while advancing the clock, and the
        // timer-driven time display depends on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** The row view of a station, scrolled into sight. */
    private static View row(Activity screen, int position) {
        // Scrolling and then idling 100 ms lets the RecyclerView lay out the row, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list(screen).scrollToPosition(position);
        idle(100);
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks an item of the options menu, as a tap on it does. */
    private static void menu(Activity screen, int itemId) {
        // Goes through the window's panel action so that the activity's normal menu-selection path
        // runs.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
    }

    /** Long-presses a station and taps the context menu item with the given title. */
    private static void contextMenu(Activity screen, int position, String item) {
        // The long press must be handled and must open an AlertDialog whose list holds the item
        // titles. The match is clicked with performItemClick so the dialog's listener runs, and an
        // unknown title fails the test.
        assertTrue(row(screen, position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + item);
    }

    private static ImageButton upButton(Activity screen) {
        // Takes the first Toolbar in the decor view and then the first ImageButton inside it, and
        // this button is used as the up button.
        Toolbar bar = find(screen.getWindow().getDecorView(), Toolbar.class);
        return find(bar, ImageButton.class);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, the root itself
     * included, or null when none matches.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Records the playlist manager's broadcasts in order: action name, then the status they carry. */
    private static List<String> listen() {
        // One recorder serves all five actions, and the list grows in delivery order. An entry
        // reads like "PLAYLIST_NOT_LOADED NOT_FOUND" when a STATUS extra is present, and is the
        // bare name otherwise.
        final List<String> actions = new ArrayList<>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra key is P + "PlaylistManager.extra.STATUS", which is null when
                // the broadcast carries no status.
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                actions.add(intent.getAction().substring(MANAGER.length()) + (status != null ? " " + status : ""));
            }
        };
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            AppHost.receive(recorder, MANAGER + action);
        }
        return actions;
    }
}
