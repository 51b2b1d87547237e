package com.mivorio.dev663676.app797303;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of source it is. String
 * fields are never null.
 */
public class AudioItem implements Parcelable {

    /** The track types of the *_track_types arrays, by their names in lower case. */
    enum Source {
        ASSET, URL, LIVE, PLAYLIST;

        boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.ASSET, "", "", "");

    final Source source;
    final String uri;
    final String title;
    final String description;
    String artist = "";
    String album = "";
    String year = "";

    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An asset under the playlist's audioFolder. */
    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isDownloadable() {
        return source == Source.URL;
    }

    boolean hasShareableUri() {
        return source == Source.URL || source == Source.LIVE;
    }

    /** The same track by value; never true for null or the empty item. */
    boolean matches(AudioItem other) {
        return other != null && !uri.isEmpty() && uri.equals(other.uri) && title.equals(other.title)
                && source == other.source;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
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
