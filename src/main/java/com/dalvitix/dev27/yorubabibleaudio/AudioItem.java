/*
 * A Parcelable record for one track: the type and the URI identify it, and the other strings are
 * display data. writeToParcel and CREATOR write and read the nine fields in one fixed order.
 * TrackType converts between the enum and its lower-case word with Locale.US, so the conversion is
 * the same on every device.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Items are made only by {@link Playlist.PlaylistBuilder} and
 * {@link Playlist.PlaylistLoader}; the track-info loaders fill in album, artist and year.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. In the track-types resource arrays and in the playlist file each kind
     * is written as its name in lower case: "asset", "remote", "stream" or "feed".
     */
    public enum TrackType {
        /** A file bundled in the APK assets, under the playlist's folder. */
        ASSET,
        /** An audio file on a web server; it can be downloaded to the cache. */
        REMOTE,
        /** A live (SHOUTcast) stream; it cannot be downloaded or set as a ringtone. */
        STREAM,
        /** A podcast feed; expanding the playlist replaces it with the feed's episodes. */
        FEED;

        /** The type word used in resources and in the playlist file. */
        public String word() {
            // Locale.US keeps the case mapping independent of the device locale; some locales map
            // 'I' and 'i' to other letters.
            return name().toLowerCase(Locale.US);
        }

        public static TrackType fromWord(String word) {
            // valueOf throws IllegalArgumentException for a word that names no kind, and a null
            // word throws NullPointerException.
            return valueOf(word.toUpperCase(Locale.US));
        }

        /**
         * True only for STREAM.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its URI is null, so isSameTrack is false for it against any item, including itself.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, null, null, null);

    /**
     * The fields are public and mutable; the loaders and the builder set them after construction.
     */
    public TrackType type;
    /** Asset file name relative to the playlist folder, or the URL of a remote file or stream. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String location;
    public String shoutcast;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The "no item" sentinel; it is the same track as nothing, not even itself. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are items of the same track; either may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // For example areSame(null, x) is false, and so is areSame(empty(), empty()), because the
        // sentinel's URI is null.
        return a != null && a.isSameTrack(b);
    }

    /** Same kind and same URI. */
    public boolean isSameTrack(AudioItem other) {
        // The type is compared too, so the same URL listed once as REMOTE and once as STREAM
        // counts as two different tracks.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the cache service can download. */
    public boolean isDownloadable() {
        // Only REMOTE; a STREAM is remote but not downloadable.
        return type == TrackType.REMOTE;
    }

    /** The URI is a web address, so it is added to the share text. */
    public boolean isRemote() {
        // Wider than isDownloadable, because it includes live streams.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in CREATOR exactly.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(location);
        out.writeString(shoutcast);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so these four reads line up with the
            // first four writes.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.location = in.readString();
            item.shoutcast = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
