/*
 * Value type for one playlist track, passed between screens and services as a Parcelable. equals
 * and hashCode use only uri, title and type, so items that differ in description or tags still
 * count as the same track. TrackType maps the names from resources to enum values. isDownloadable
 * combines the type with the address scheme to decide what the cache may fetch.
 */
package com.music.millindgabasongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a file in the app the uri is the asset's file name, otherwise it
 * is the track's address. Album, artist and year stay null until something fills them in.
 * Parcelable, because items travel in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the track_types array names: "asset", "remote" and "live".
     */
    public enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return(this == LIVE_STREAM);
        }

        /**
         * Any other text than the three names, in any letter case, throws
         * IllegalArgumentException, as valueOf does.
         */
        public static TrackType fromString(String s) {
            // equalsIgnoreCase answers false for null, so fromString(null) also reaches the
            // exception.
            if("asset".equalsIgnoreCase(s)) {
                return(ASSET);
            } else if("remote".equalsIgnoreCase(s)) {
                return(REMOTE_FILE);
            } else if("live".equalsIgnoreCase(s)) {
                return(LIVE_STREAM);
            }
            throw new IllegalArgumentException("Unknown track type: " + s);
        }
    }

    /**
     * The fields are public and mutable. Changing uri, title or type while an item is a key in a
     * hash map or set changes its hash.
     */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // The type travels as its enum name and must match what writeToParcel wrote. A null type
        // round-trips as null.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /**
     * A new item that stands for no track: empty uri, title and description.
     */
    public static AudioItem empty() {
        // Each call returns a new instance, and all of them are equal to each other since uri,
        // title and type match.
        return(new AudioItem("", "", "", TrackType.ASSET));
    }

    /**
     * null becomes "", anything else loses its surrounding blanks.
     */
    public static String normalizeUri(String uri) {
        return(uri == null ? "" : uri.trim());
    }

    /**
     * True when both are there and equal; a missing item is never the same track.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Relies on equals, so a matching uri, title and type are enough even when descriptions
        // differ.
        return(a != null && a.equals(b));
    }

    public boolean isAsset() {
        return(type == TrackType.ASSET);
    }

    /**
     * An http or https address that the cache can fetch; files in the app are not downloaded.
     */
    public boolean isDownloadable() {
        return(!isAsset() && hasShareableUri());
    }

    public boolean hasShareableUri() {
        String u = normalizeUri(uri).toLowerCase();
        return(u.startsWith("http://") || u.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return(true);
        }
        if(!(o instanceof AudioItem)) {
            return(false);
        }
        AudioItem other = (AudioItem)o;
        // Each field comparison tolerates null. The types compare by identity, since each enum
        // constant is a single instance.
        return((uri == null ? other.uri == null : uri.equals(other.uri))
                && (title == null ? other.title == null : title.equals(other.title))
                && type == other.type);
    }

    @Override
    public int hashCode() {
        int h = uri == null ? 0 : uri.hashCode();
        h = 31 * h + (title == null ? 0 : title.hashCode());
        // Uses the same three fields as equals, combined with the usual 31 multiplier, so equal
        // items hash alike.
        return(31 * h + (type == null ? 0 : type.hashCode()));
    }

    @Override
    public int describeContents() {
        return(0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in the private constructor exactly,
        // because a Parcel carries no field names.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return(new AudioItem(in));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return(new AudioItem[size]);
        }
    };
}
