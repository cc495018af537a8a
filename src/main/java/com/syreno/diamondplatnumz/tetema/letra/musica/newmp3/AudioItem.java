package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a URL, a local file path, or an asset name relative to
 * Playlist.folder, as sourceType says. Parcelable so it can travel in Intent extras.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The lower-case names are the track types of the resource arrays. */
    public enum SourceType {
        /** A file in the APK assets, under the playlist's folder. */
        ASSET,
        /** A local file path. */
        FILE,
        /** A remote file that can be downloaded into the audio cache. */
        URL,
        /** A live radio stream. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The fields are public and mutable, so a write to this shared item is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title, artist, album, year, composer, uri, description;
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /** A shared item with no uri: isSameAs is false for it against every item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or a.isSameAs(b). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity test makes areSame(empty(), empty()) true, even though isSameAs is false
        // for that pair.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Only URL tracks go into the audio cache. Live streams never do.
     */
    public boolean isCacheable() {
        return sourceType == SourceType.URL;
    }

    public boolean isUrlShareable() {
        return sourceType == SourceType.URL || sourceType == SourceType.STREAM;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /** Same track: equal uri and source type. An item without uri is the same as nothing. */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, so items without uri are never the same through this test.
        return other != null && uri != null && uri.equals(other.uri) && sourceType == other.sourceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum travels by name, and null stays null. The write order must match
        // createFromParcel exactly.
        out.writeString(sourceType != null ? sourceType.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            // valueOf throws for a name that is not a constant, so renaming a constant breaks
            // parcels written under the old name.
            AudioItem item = new AudioItem(uri, title, description, type != null ? SourceType.valueOf(type) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
