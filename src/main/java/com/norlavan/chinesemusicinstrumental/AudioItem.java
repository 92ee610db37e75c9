package com.norlavan.chinesemusicinstrumental;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The type comes from the token in the screen's track_types array:
 * live (stream URL), file (remote audio URL), asset (file under assets/<playlist folder>/),
 * m3u and pls (remote playlist files, expanded into live items). Unknown tokens read as file.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        LIVE, FILE, ASSET, M3U, PLS;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type fromToken(String token) {
            try {
                // Tokens are trimmed and upper-cased with Locale.US, so " m3u " reads as M3U
                // whatever the device locale.
                return valueOf(token.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // Any unknown token is treated as a remote file.
                return FILE;
            }
        }

        String token() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.FILE, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** One shared item without a uri, so no real item is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; null against an item does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Only the type and uri are compared; the title, artist and other tags are ignored.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isRemote() {
        // Everything except an asset counts as remote, including LIVE, M3U and PLS.
        return type != Type.ASSET;
    }

    public boolean isCacheable() {
        // Only FILE items go to the download cache.
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(type.name());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these four reads take type, uri, title
            // and description in their written order.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
