/*
 * Bridges a listener-stats request to the owner activity: a successful result is handed to
 * owner.showTrackInfo together with the item, and on error nothing is shown.
 */
package com.norlavan.chinesemusicinstrumental;

final class StationStatsCallback implements UrlInfoTask.Callback {
    // =================
    // Member Variables:
    // ==================
    final Radio247833 owner;
    final AudioItem item;

    // ============
    // Constructor:
    // ============
    StationStatsCallback(Radio247833 app, AudioItem i) {
        owner = app;
        item = i;
    }

    // ===================================
    // FetchTask.Callback Interface Method:
    // ====================================
    @Override
    public final void onResult(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // keep the response text for these two error codes
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
