package com.norlavan.chinesemusicinstrumental;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here (not a test: run it by name, see README):
 * the launcher opens the screen named by -Dscreen, taps the row -Dtrack (if given) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.stationServer();
        AppHost host = new AppHost();
        String screen = System.getProperty("screen", "Radio247831");
        // -1 means no row is tapped.
        int track = Integer.getInteger("track", -1);
        // -Dscreen must name an Activity subclass in this package, or this throws
        // ClassNotFoundException or ClassCastException.
        Activity activity = host.open(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
        RecyclerView list = activity.findViewById(R.id.recycler);
        if (track >= 0) {
            // The row at -Dtrack must already be laid out, since findViewHolderForAdapterPosition
            // gives null for a row that is not.
            list.findViewHolderForAdapterPosition(track).itemView.performClick();
            host.run();
        }
        System.out.println("== " + activity.getTitle());
        // This assumes the screen's list uses a PlaylistAdapter whose items are AudioItem.
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + i + ". " + item.title + " | " + item.description + " | " + item.uri);
        }
        System.out.println("now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + "  [" + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + "]");
    }

    /**
     * A view missing from the layout gives "", so the summary line still prints.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
