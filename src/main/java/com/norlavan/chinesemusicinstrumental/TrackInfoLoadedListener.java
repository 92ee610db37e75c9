/*
 * Fills the owner's track-info fields when track details arrive and shows the track-info dialog
 * (id 2) in place of the loading dialog (id 3). The title and description always come from the
 * audio item, and artist, album and year come from the result.
 */
package com.norlavan.chinesemusicinstrumental;

final class TrackInfoLoadedListener implements TrackInfoListener {
    // =================
    // Member Variables:
    // ==================
    final Radio247833 owner;
    final AudioItem item;

    // ============
    // Constructor:
    // ============
    TrackInfoLoadedListener(Radio247833 app, AudioItem i) {
        owner = app;
        item = i;
    }

    // ===========================================
    // TrackInfoListener Interface Method Override:
    // ============================================
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3: track info loading dialog
        owner.removeDialog(3);

        Radio247833.clearTrackInfo(owner);

        owner.trackInfoTitle = item.title;
        // A null result is treated as no details: artist, album and year become empty strings, so
        // the dialog still opens with the item's title and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio247833.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        // Here the views are refreshed after the fields are assigned and prepareTrackInfo has run,
        // so they show the new values before the dialog appears.
        Radio247833.updateTrackInfoViews(owner);
        // 2: track info dialog
        owner.showDialog(2);
    }
}
