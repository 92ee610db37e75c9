/*
 * Shows the track-info dialog using only the audio item's own title and description, leaving
 * artist, album, year and the Shoutcast field blank. It first closes the loading dialog, clears
 * the owner's track info and refreshes the views.
 */
package com.norlavan.chinesemusicinstrumental;

final class ShowTrackInfoRunnable implements Runnable {
    // =================
    // Member Variables:
    // ==================
    final Radio247833 owner;
    final AudioItem item;

    // ============
    // Constructor:
    // ============
    ShowTrackInfoRunnable(Radio247833 app, AudioItem i) {
        owner = app;
        item = i;
    }

    // =========================
    // Runnable Interface Method:
    // =========================
    @Override
    public final void run() {
        // 3: track info loading dialog
        owner.removeDialog(3);
        Radio247833.clearTrackInfo(owner);

        // Views are refreshed on the cleared state, before the new fields are assigned below;
        // prepareTrackInfo then works from the assigned values.
        Radio247833.updateTrackInfoViews(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio247833.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        // 2: track info dialog
        owner.showDialog(2);
    }
}
