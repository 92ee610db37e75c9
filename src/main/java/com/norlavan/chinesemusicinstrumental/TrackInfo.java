package com.norlavan.chinesemusicinstrumental;

/** Tags of an audio file; every field is "" when the file has no such tag. */
public class TrackInfo {
    /**
     * Every caller of none() gets this one object, so writing to its public fields changes it for
     * all of them.
     */
    private static final TrackInfo NONE = new TrackInfo();

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";

    /** The shared empty instance, used in place of a missing result. */
    public static TrackInfo none() {
        return NONE;
    }
}
