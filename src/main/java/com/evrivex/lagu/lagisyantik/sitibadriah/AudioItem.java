/*
 * Carries one track's kind, location and tags between the playlist, the player and the screens,
 * and across process boundaries as a Parcelable. Identity for playback is type, uri and title
 * together, so the same file under a different title counts as a different track. The type helpers
 * separate ASSET from every kind that has a URL, and mark REMOTE as the only kind the cache
 * downloads.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The string fields may be null or empty; type never is.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of the track_types arrays, by name. ASSET: a file in the playlist's asset folder;
     * REMOTE: a file at a URL, which the cache can download; LIVE_STREAM: a stream at a URL;
     * FEED: a podcast RSS feed at a URL, which expands into its items.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every empty() call returns this instance, and its fields are public, so writing to them
     * changes the placeholder for every holder.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, null, null, null);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The one placeholder item; it has no uri, so it is the same as no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for the same reference, including both null; otherwise isSameAs decides, and it rejects
     * a null b.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    /**
     * Ignores description, album, artist and year, so retagging the paused track does not make
     * AudioService.play restart it.
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasUrl() {
        return type != TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly; type is written as its enum
        // name and read back with valueOf.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads happen in the
            // written order: type, uri, title, description.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
