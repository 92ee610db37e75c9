/*
 * Runs shared behaviour tests against Radio247831 to Radio247840 by describing each screen once as
 * a Screen constant and handing a chosen subset of those constants to each nested parameterized
 * class. Each nested class extends OpenedScreen, whose @Before starts the station server, makes a
 * new AppHost and opens the screen through Screen.open, which waits for list rows only when the
 * screen was given a listing count. Fields that differ between screens, such as the pending track
 * item or the remembered bad status page, are reached through setter and getter lambdas stored in
 * Screen, so one test body can touch each screen's own field.
 */
package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The tests that several of Radio247831 to Radio247840 share, each written once and run once for every screen
 * that has it (named by the screen); the tests only one screen has are in that screen's own class.
 */
@RunWith(Enclosed.class)
public class RadioScreensTest {
    /**
     * Waits for 4 rows after opening, and taps row 1, whose stream ends in -b.
     */
    private static final Screen<Radio247831> RADIO_247831 = new Screen<>(Radio247831.class)
            .listing(4)
            .playing(1, "http://localhost:8931/stream/Radio247831-b");
    private static final Screen<Radio247832> RADIO_247832 = new Screen<>(Radio247832.class)
            .listing(4)
            .playing(1, "http://localhost:8931/stream/Radio247832-b")
            .pendingItem((screen, item) -> screen.pendingItem = item)
            .lastBadPage(screen -> screen.lastBadHtml);
    private static final Screen<Radio247833> RADIO_247833 = new Screen<>(Radio247833.class)
            .listing(4)
            .playing(1, "http://localhost:8931/stream/Radio247833-b")
            .pendingItem((screen, item) -> screen.pendingItem = item)
            .lastBadPage(screen -> screen.lastBadHtml);
    private static final Screen<Radio247834> RADIO_247834 = new Screen<>(Radio247834.class)
            .listing(4)
            .playing(1, "http://localhost:8931/stream/Radio247834-b")
            .pendingItem((screen, item) -> screen.pendingItem = item)
            .lastBadPage(screen -> screen.lastBadHtml);
    /**
     * There is no listing call, so open does not wait for rows here; row 0 and its -a stream are
     * used instead, and the pending item lives in a field named differently from the 832 to 834
     * screens.
     */
    private static final Screen<Radio247835> RADIO_247835 = new Screen<>(Radio247835.class)
            .playing(0, "http://localhost:8931/stream/Radio247835-a")
            .pendingItem((screen, item) -> screen.pendingTrackItem = item)
            .lastBadPage(screen -> screen.lastBadHtml);
    private static final Screen<Radio247836> RADIO_247836 = new Screen<>(Radio247836.class)
            .playing(0, "http://localhost:8931/stream/Radio247836-a")
            .pendingItem((screen, item) -> screen.pendingAudioItem = item)
            .lastBadPage(screen -> screen.lastBadHtml);
    private static final Screen<Radio247837> RADIO_247837 = new Screen<>(Radio247837.class)
            .playing(0, "http://localhost:8931/stream/Radio247837-a")
            .pendingItem((screen, item) -> screen.pendingTrackItem = item)
            .lastBadPage(screen -> screen.lastBadHtml);
    /**
     * Has no pendingItem or lastBadPage accessor, so it only appears in nested classes whose tests
     * never call setPendingItem or lastBadPage; either call would throw NullPointerException on
     * the unset field.
     */
    private static final Screen<Radio247838> RADIO_247838 = new Screen<>(Radio247838.class)
            .playing(1, "http://localhost:8931/stream/Radio247838-b", "Radio 8 Stream B");
    /**
     * firstTitle is what track info must show for row 0 in Radio247839And840, and the bad page is
     * read from lastBadUrl rather than lastBadHtml.
     */
    private static final Screen<Radio247839> RADIO_247839 = new Screen<>(Radio247839.class)
            .playing(1, "http://localhost:8931/stream/Radio247839-b", "Radio 9 Stream B")
            .firstTitle("Radio 9 Stream A")
            .lastBadPage(screen -> screen.lastBadUrl);
    private static final Screen<Radio247840> RADIO_247840 = new Screen<>(Radio247840.class)
            .playing(1, "http://localhost:8931/stream/Radio247840-b", "Radio 10 Stream B")
            .firstTitle("Radio 10 Stream A")
            .lastBadPage(screen -> screen.lastBadUrl);

    /** Every radio screen: the modes that the options menu sets. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Radio247831To840 extends OpenedScreen {
        /**
         * name = "{0}" labels each run with its Screen, whose toString gives the simple class
         * name, for example Radio247835.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return each(RADIO_247831, RADIO_247832, RADIO_247833, RADIO_247834, RADIO_247835, RADIO_247836,
                    RADIO_247837, RADIO_247838, RADIO_247839, RADIO_247840);
        }

        public Radio247831To840(Screen<?> tested) {
            super(tested);
        }

        @Test
        public void shuffleSetFromTheMenuOutlastsARefresh() {
            // A station is played first, so the menu choices act on a running AudioService that
            // the test then queries.
            AppHost.row(screen, tested.row).performClick();
            host.run();
            // performPanelIdentifierAction dispatches the menu item as if it were chosen from the
            // options menu, without opening the menu; shuffle and refresh are both sent before the
            // single host.run.
            screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.shuffle_mode_on, 0);

            screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
            host.run();

            // Passes only if the shuffle mode survives the refresh rather than being reset by it.
            assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        }
    }

    /** Radio247832 to Radio247837: track info (dialog 3) shows the item in a field of the screen's own. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Radio247832To837 extends OpenedScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return each(RADIO_247832, RADIO_247833, RADIO_247834, RADIO_247835, RADIO_247836, RADIO_247837);
        }

        public Radio247832To837(Screen<?> tested) {
            super(tested);
        }

        @Test
        public void playsAStationOpenedFromTheLauncher() {
            AppHost.row(screen, tested.row).performClick();
            host.run();

            AudioService service = host.service(AudioService.class);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            // tested.stream is the stream set by playing() for the tapped row, so a wrong row or a
            // wrong list order fails here.
            assertEquals(tested.stream, service.getCurrentItem().uri);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        }

        @Test
        public void gettingTrackInfoWithoutATrackReportsIt() {
            // Clears the screen's own pending item through the stored setter, so dialog 3 has no
            // track to describe.
            tested.setPendingItem(screen, null);
            screen.showDialog(3);
            host.run();

            // No dialog is created for id 3; the screen reports the missing track by toast
            // instead.
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void anUnreachableStatusPageIsRemembered() {
            String url = AppHost.unreachableStream();
            // A live item whose URL has nothing answering, so reading its status page fails.
            tested.setPendingItem(screen, new AudioItem(AudioItem.Type.LIVE, url, "Gone", ""));
            screen.showDialog(3);
            // Even after the failed read the track info dialog appears, with the stats view hidden
            // and the failing URL stored in the screen's field.
            Dialog dialog = host.runUntilTrackInfoShows();

            assertEquals(url, tested.lastBadPage(screen));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    /** Radio247833 to Radio247836: the listener figures of a station. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Radio247833To836 extends OpenedScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return each(RADIO_247833, RADIO_247834, RADIO_247835, RADIO_247836);
        }

        public Radio247833To836(Screen<?> tested) {
            super(tested);
        }

        @Test
        public void trackInfoOfAStationShowsItsListenerFigures() {
            Dialog dialog = host.showTrackInfo(screen, 0);

            TextView figures = dialog.findViewById(R.id.shoutcast_text);
            assertEquals(View.VISIBLE, figures.getVisibility());
            // Only the leading status string is compared, not the text after it.
            assertTrue(figures.getText().toString().startsWith(screen.getString(R.string.metadata_status_online)));
        }
    }

    /** Radio247838 to Radio247840: playing and the station stats, through the list and its context menu. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Radio247838To840 extends OpenedScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return each(RADIO_247838, RADIO_247839, RADIO_247840);
        }

        public Radio247838To840(Screen<?> tested) {
            super(tested);
        }

        @Test
        public void playsTheTappedStation() {
            AppHost.row(screen, tested.row).performClick();
            host.run();

            AudioService audio = host.service(AudioService.class);
            assertTrue(audio.isPlaying());
            assertEquals(tested.stream, audio.getCurrentItem().uri);
            assertEquals(tested.title, text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        }

        @Test
        public void trackInfoShowsTheStationStats() {
            // For these three screens track info must come up as an AlertDialog, which is checked
            // before its text is read.
            assertTrue(host.showTrackInfo(screen, 0) instanceof AlertDialog);

            String stats = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
            // stats is also the assertion message, so a failing run prints the text actually
            // shown.
            assertTrue(stats, stats.startsWith(screen.getString(R.string.metadata_status_online)));
        }
    }

    /** Radio247839 and Radio247840: track info without stats, or without a track. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Radio247839And840 extends OpenedScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static Collection<Object[]> screens() {
            return each(RADIO_247839, RADIO_247840);
        }

        public Radio247839And840(Screen<?> tested) {
            super(tested);
        }

        @Test
        public void unreadableStatusPageIsRememberedAndInfoShownWithoutStats() {
            String uri = AppHost.unreachableStream();
            // Overwrites the uri of row 0's AudioItem, so the next track info reads a status page
            // that cannot be reached.
            AppHost.item(screen, 0).uri = uri;
            assertTrue(host.showTrackInfo(screen, 0) instanceof AlertDialog);

            assertEquals(uri, tested.lastBadPage(screen));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title still comes from row 0 even though the stats are hidden.
            assertEquals(tested.firstTitle, text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        }

        @Test
        public void trackInfoWithoutATrackSaysSo() {
            // Nothing has been chosen on a freshly opened screen, so there is no track to describe
            // and no setter is needed.
            screen.showDialog(3);
            host.run();

            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Opens the tested screen from the launcher before each test. */
    public abstract static class OpenedScreen {
        final Screen<?> tested;
        AppHost host;
        Activity screen;

        OpenedScreen(Screen<?> tested) {
            this.tested = tested;
        }

        /**
         * Inherited by each nested class, so every parameterized run gets a newly started server,
         * a fresh AppHost and a fresh screen before its test.
         */
        @Before
        public void openScreen() {
            AppHost.stationServer();
            host = new AppHost();
            screen = tested.open(host);
        }
    }

    /** A radio screen, with its values and its own names for the fields the tests set or read. */
    static final class Screen<T extends Activity> {
        /**
         * Used to open the activity, to cast the untyped Activity back to T for the lambdas, and
         * as the run's name.
         */
        final Class<T> type;
        /** Rows to wait for after opening (4: the two stations plus the two the manager read from the station list); 0: none awaited. */
        int listed;
        /** The station row tapped, its stream and the title it shows. */
        int row;
        String stream;
        String title;
        /** The title of row 0. */
        String firstTitle;
        /**
         * Null unless pendingItem() was called; setPendingItem then fails.
         */
        private BiConsumer<T, AudioItem> pendingItem;
        /** The last status page that could not be read, as the screen remembers it. */
        private Function<T, String> lastBadPage;

        Screen(Class<T> type) {
            this.type = type;
        }

        Screen<T> listing(int rows) {
            listed = rows;
            return this;
        }

        Screen<T> playing(int row, String stream) {
            this.row = row;
            this.stream = stream;
            return this;
        }

        /**
         * Sets the title, then delegates to the two-argument form; with that form alone, title
         * stays null.
         */
        Screen<T> playing(int row, String stream, String title) {
            this.title = title;
            return playing(row, stream);
        }

        Screen<T> firstTitle(String title) {
            firstTitle = title;
            return this;
        }

        Screen<T> pendingItem(BiConsumer<T, AudioItem> setter) {
            pendingItem = setter;
            return this;
        }

        Screen<T> lastBadPage(Function<T, String> getter) {
            lastBadPage = getter;
            return this;
        }

        /** Opens the screen from the launcher and waits for its rows. */
        T open(AppHost host) {
            T screen = host.open(type);
            // listed stays 0 for screens built without listing(), so they return without waiting.
            if (listed > 0) {
                host.runUntilListed(screen, listed);
            }
            return screen;
        }

        void setPendingItem(Activity screen, AudioItem item) {
            // type.cast throws ClassCastException if the activity is not the class this Screen
            // describes.
            pendingItem.accept(type.cast(screen), item);
        }

        String lastBadPage(Activity screen) {
            return lastBadPage.apply(type.cast(screen));
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /** The parameters of a parameterized class: one per screen. */
    static Collection<Object[]> each(Screen<?>... screens) {
        // Each parameter array holds exactly one element, because the runner passes the array's
        // elements as the arguments of the one-argument nested-class constructor.
        List<Object[]> parameters = new ArrayList<>();
        for (Screen<?> screen : screens) {
            parameters.add(new Object[] { screen });
        }
        return parameters;
    }
}
