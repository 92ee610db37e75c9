package com.norlavan.chinesemusicinstrumental;

/** A station's status line (its 7.html page) as read by UrlInfoTask. */
public class ListenerStats {
    /**
     * EMPTY has "" as its title. A real instance with no title differs from it only by identity.
     */
    private static final ListenerStats EMPTY = new ListenerStats("");

    /** Stream status: 0 = offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    ListenerStats(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The title line of the station, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no stats" instance; screens compare with it by identity. */
    public static ListenerStats empty() {
        return EMPTY;
    }
}
