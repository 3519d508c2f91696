/*
 * Value type for one playlist track: URI, texts, tag fields and whether it is a live stream. The
 * URI decides how it plays: http and https URLs are remote, any other non-empty URI is a local
 * asset, and only remote items that are not live streams may be downloaded. Sameness comes in two
 * forms: isSame and hashCode look only at the normalized URI with case ignored, while equals
 * compares every field. Parcel writing and reading use one fixed field order.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a path relative to the playlist's folder), or a URL.
 */
public final class AudioItem implements Parcelable {

    public enum Kind {
        AUDIO,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Sets only uri, title, description and kind; details, artist, album and year stay null on the
     * built item.
     */
    public static final class Builder {
        String uri;
        String title;
        String description;
        Kind kind = Kind.AUDIO;

        AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            // A null kind falls back to AUDIO, so kind is never null on built items and
            // isLiveStream calls cannot fail.
            item.kind = kind != null ? kind : Kind.AUDIO;
            return item;
        }
    }

    /**
     * The instance behind empty(): every field null except kind, which is AUDIO.
     */
    private static final AudioItem EMPTY = new Builder().build();

    String uri;
    String title;
    String description;
    String details;
    String artist;
    String album;
    String year;
    Kind kind = Kind.AUDIO;

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isUrl() {
        String s = uri != null ? uri.toLowerCase() : "";
        return s.startsWith("http://") || s.startsWith("https://");
    }

    boolean isLocal() {
        // "songs/a.mp3" is local; "" and null are neither local nor a URL.
        return uri != null && !uri.isEmpty() && !isUrl();
    }

    /**
     * Only URLs that are not live streams can be downloaded.
     */
    boolean isDownloadable() {
        return isUrl() && !kind.isLiveStream();
    }

    /**
     * The URI without surrounding blanks and trailing slashes; "" for null.
     */
    static String normalize(String uri) {
        String s = uri != null ? uri.trim() : "";
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * True when both are null, or both have the same normalized URI, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field must match exactly, case included. Equal items therefore have identical URIs
        // and always share a hash code, as hashCode's contract requires.
        return Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
                && Equality.equal(description, other.description) && Equality.equal(details, other.details)
                && Equality.equal(artist, other.artist) && Equality.equal(album, other.album)
                && Equality.equal(year, other.year) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Hashes on the same normalized, lower-cased URI that isSame compares, so items that are
        // isSame hash alike too.
        return normalize(uri).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(details);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // kind goes out by name(); createFromParcel reads the fields back in exactly this order.
        dest.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.details = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf reverses name(); a string that names no Kind constant throws
            // IllegalArgumentException.
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
