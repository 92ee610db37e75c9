/*
 * Runs one shared set of Robolectric tests against each audio screen class listed in screens(),
 * with the Screen record supplying the titles, file row and file name that differ between them.
 * Before each test the stub station server is started, a fresh AppHost is built, the AudioService
 * is taken from it and the screen is opened, so every test starts on a newly opened screen. Tests
 * act through clicks, menu selections and direct listener calls. They call host.run() after
 * actions whose effects the assertions then read, and check both the service state and the views.
 * The storage tests first install a MediaStoreHost as the media provider and pass it to
 * host.assertSoundSet for the final check.
 */
package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The tests that Audio452152 and Audio452159 share (asset tracks and one remote file; controls with seek bar,
 * prev/next, shuffle and repeat), run once for each screen; the tests only one of them has are in its own class.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /** An audio screen and the titles and file of its playlist. */
    static final class Screen {
        /**
         * Activity class that host.open launches in each test; the notification test also expects
         * the reopen intent to target this class by name.
         */
        final Class<? extends Activity> type;
        /** Title of row 0, the track played first. */
        final String firstTitle;
        /** Title of row 1, the track tapped. */
        final String secondTitle;
        /** Row of the remote file track. */
        final int fileRow;
        /** Name of the remote file, as saved in shared storage. */
        final String fileName;

        Screen(Class<? extends Activity> type, String firstTitle, String secondTitle, int fileRow, String fileName) {
            this.type = type;
            this.firstTitle = firstTitle;
            this.secondTitle = secondTitle;
            this.fileRow = fileRow;
            this.fileName = fileName;
        }

        /**
         * Gives the run's label: with name = "{0}" in screens(), each parameterised run shows
         * under the screen's simple name, e.g. Audio452152.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each array is one constructor argument list, and the runner creates one test instance per
     * array and runs every test method with it. The file rows differ (2 and 3), so the
     * context-menu tests reach the remote file track at a different position on each screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { new Screen(Audio452152.class, "Morning Tone", "Evening Tone", 2, "Audio452152.mp3") },
            { new Screen(Audio452159.class, "River Tone", "Mountain Tone", 3, "Audio452159.mp3") },
        });
    }

    /**
     * Fixed for the whole instance because the runner passes it once through the constructor.
     */
    private final Screen tested;
    private AppHost host;
    private AudioService audio;
    private Activity screen;
    /**
     * Assigned only by the three sound-setting tests, which replace the media store before
     * choosing a menu item.
     */
    private MediaStoreHost mediaStore;

    public AudioScreensTest(Screen tested) {
        this.tested = tested;
    }

    /**
     * The service is fetched before the screen opens, and the tests then read playback state from
     * this same service after acting on the screen.
     */
    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        audio = host.service(AudioService.class);
        screen = host.open(tested.type);
    }

    @Test
    public void opensFromTheLauncherAndPlaysTheTappedTrack() {
        // Row 1 is the second track (secondTitle), and on both screens its uri is expected to be
        // track2.wav.
        AppHost.row(screen, 1).performClick();
        host.run();

        assertEquals(tested.secondTitle, text(screen, R.id.track_title));
        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // "3:00" is the total formatted as minutes:seconds, 180 seconds of track.
        assertEquals("3:00", text(screen, R.id.time_total));
    }

    @Test
    public void reopeningFromTheLauncherLeavesTheTrackPlaying() {
        AppHost.row(screen, 1).performClick();
        host.run();
        // Closing the screen must not stop playback: after it reopens, the same track is still
        // current and playing.
        host.close(screen);

        host.open(tested.type);

        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void nextPrevAndTheSeekBarMoveThePlayback() {
        // Next from row 0 moves to row 1, and prev returns to row 0; both are checked by the title
        // shown.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(tested.secondTitle, text(screen, R.id.track_title));

        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(tested.firstTitle, text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's max equals the track duration in milliseconds, so each progress value is a
        // playback position in ms.
        assertEquals(AppHost.DURATION, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would. 90000 ms becomes
        // service position 90000 and shows as 1:30 (90 s is 1 min 30 s).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.run();

        assertEquals(90000, audio.getPosition());
        assertEquals(90000, seekBar.getProgress());
        assertEquals("1:30", text(screen, R.id.time_current));
        assertEquals("3:00", text(screen, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatIndicatorsSwitchTheModes() {
        // A tap on an indicator changes the service mode at once, with no host.run(), and
        // announces the new mode in a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap moves repeat one step, first to ONE_TRACK and then to ALL_TRACKS, and the icon
        // changes with it. The icon is checked through the resource id its drawable was created
        // from.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleAndRepeatSubmenusShowAndSetTheModes() {
        Menu menu = AppHost.optionsMenu(screen);
        // Both submenus start with their off item checked.
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());

        // The items are selected directly, then the menu is rebuilt, so the checked states are
        // read back from the new service modes.
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu = AppHost.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void ringtoneFromTheFileTrackAsksForSettingsThenStorage() {
        // WRITE_SETTINGS is set to errored for this app's uid so that the first permission check
        // fails and the settings prompt appears.
        mediaStore = AppHost.sharedStorage();
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);

        AppHost.chooseFromContextMenu(screen, tested.fileRow, "Set as ringtone");
        assertEquals("Setting a sound needs permission to change system settings. Open settings?", AppHost.alertMessage());
        AppHost.pressButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts ACTION_MANAGE_WRITE_SETTINGS for a result, and the flow
        // continues only when that result is delivered below.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Write-settings is allowed before the result is returned, so the screen's recheck passes
        // and it moves on to request storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        // Granting storage with the same request code completes the request. The file is then
        // expected to be saved under Ringtones and flagged IS_RINGTONE.
        AppHost.grantStorage(screen, storage.requestCode);

        host.assertSoundSet(mediaStore, tested.fileName, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundFromTheFileTrackIsSetAtOnceWhenAllowed() {
        mediaStore = AppHost.sharedStorage();
        // Storage is granted beforehand, so choosing the item is expected to set the notification
        // sound directly, with no dialog step.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppHost.chooseFromContextMenu(screen, tested.fileRow, "Set as notification sound");

        host.assertSoundSet(mediaStore, tested.fileName, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundFromTheFileTrackExplainsTheStorageRequestFirst() {
        mediaStore = AppHost.sharedStorage();
        // With a rationale requested, the screen shows its explanation dialog before asking for
        // storage, and the positive button issues the request granted below.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        AppHost.chooseFromContextMenu(screen, tested.fileRow, "Set as alarm sound");
        assertEquals("Setting a sound needs permission to save files. Allow it?", AppHost.alertMessage());
        AppHost.pressButton(DialogInterface.BUTTON_POSITIVE);

        AppHost.grantStorage(screen, shadowOf(screen).getLastRequestedPermission().requestCode);

        host.assertSoundSet(mediaStore, tested.fileName, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void theNotificationReopensTheScreenOnThePlayingTrack() {
        AppHost.row(screen, 1).performClick();
        host.run();

        // Playing a track puts the service in the foreground with a notification whose content
        // intent is aimed at this screen's class.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(tested.type.getName(), reopen.getComponent().getClassName());

        // Builds a new instance from that saved intent, as tapping the notification would. It
        // should show the still-playing track, with pause visible.
        Activity reopened = Robolectric.buildActivity(tested.type, reopen).setup().get();
        host.run();

        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals(tested.secondTitle, text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Application of the running Robolectric test environment.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
