/*
 * Carries a track between screens and the service as a Parcelable. isSameTrack matches tracks by
 * normalized URL, while equals and hashCode compare the URL, title, description and source and
 * leave out artist, album and year. The Source decides what the UI may offer for a track.
 */
package com.renvafen.ufashifa;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: its URL (an asset file name, a web file or a live stream), its texts
 * and where it comes from.
 */
public class AudioItem implements Parcelable {
    /** From the track types array: "asset", "web" or "live". */
    public enum Source {
        ASSET, WEB, LIVE;
        public boolean isLive() { return this == LIVE; }

        /** An unknown or missing type counts as a web file. */
        public static Source of(String type) {
            // A null type fails both equals checks and becomes WEB, since "asset".equals(null) is
            // false.
            return "asset".equals(type) ? ASSET : "live".equals(type) ? LIVE : WEB;
        }
    }

    /**
     * Returned by empty(): every field is null except source, which is WEB.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source = Source.WEB;

    public AudioItem() { }

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A web file or a live stream has a URL the listener can open; an asset has none. */
    public boolean shouldShowUrl() { return source != Source.ASSET; }

    public boolean isAssetFile() { return source == Source.ASSET; }

    /** Only a web file can be downloaded: a live stream has no end. */
    public boolean isDownloadable() { return source == Source.WEB; }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two items with null URLs never count as the same track.
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equals(normalizeUrl(b.url));
    }

    /** Trims the URL, drops a trailing slash and lower-cases the scheme. */
    public static String normalizeUrl(String url) {
        String u = url.trim();
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (u.endsWith("/"))
            u = u.substring(0, u.length() - 1);
        int scheme = u.indexOf("://");
        return scheme < 0 ? u : u.substring(0, scheme).toLowerCase(Locale.ROOT) + u.substring(scheme);
    }

    public static AudioItem empty() { return EMPTY; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() { return Objects.hash(url, title, description, source); }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeToParcel and createFromParcel must keep the same field order: url, title,
        // description, artist, album, year, source.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings fill the constructor's url, title and description. source is
            // passed as null and set last, once its string has been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // source is written by name and restored with valueOf, so both ends need the same enum
            // constants.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
