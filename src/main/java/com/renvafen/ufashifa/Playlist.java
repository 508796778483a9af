/*
 * Holds a screen's ordered tracks and decides which one plays next. A PlaylistExpander turns the
 * track string-arrays into AudioItems, and build copies them into a Playlist. A PlaylistFile
 * writes a Playlist as one JSON object, and load reads it back into an expander plus a saved
 * shuffle order, which the PlaylistFile constructor joins again. previous and advance both go
 * through moveBy, which walks item indices or shuffleOrder and keeps currentIndex in step.
 * Expanders and files hold volatile states, so another thread can cancel a running expand or load.
 */
package com.renvafen.ufashifa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its selection, shuffle order and repeat mode. Built from the
 * track string-arrays by a PlaylistExpander and kept in the app's files by a PlaylistFile.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { NONE, AUTOMATIC }
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Static and shared by all playlists; it stays null until prepare or shuffle creates it.
     */
    private static Random random;

    public String playlistId;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String summary;
    public String className;
    public String folder;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String[] titles;
    public String[] descriptions;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling: [2,0,1] plays item 2 first. It is null until
     * shuffle runs or a file supplies one.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** -1 until a track is chosen. */
    private int currentIndex = -1;

    Playlist() { }

    private Playlist(PlaylistExpander expander) {
        playlistId = expander.playlistId;
        name = expander.name;
        title = expander.title;
        description = expander.description;
        subtitle = expander.subtitle;
        summary = expander.summary;
        className = expander.className;
        folder = expander.folder;
        expandMode = expander.expandMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        titles = expander.titles;
        descriptions = expander.descriptions;
        // Copies the list, so later setTracks calls on the expander don't change a built playlist;
        // the title and description arrays are shared.
        items = new ArrayList<>(expander.items);
    }

    /** The playlist the file has loaded; the context is unused. */
    Playlist(PlaylistFile file, Context context) {
        this(file.loaded);
        // A saved order may be null or no longer match the item count; moveBy reshuffles in either
        // case before using it.
        shuffleOrder = file.loadedOrder;
    }

    /**
     * Whether the context's playlist goes through the playlist manager (saved, loaded again and
     * refreshed) rather than being built at once from its arrays. It does when any track in the
     * string-array "<context class>_track_types" comes from outside the app (a web file or a live
     * stream, whose content can change); not when all are assets or the array is missing.
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such array exists; for a class named Foo it looks up
        // Foo_track_types.
        int id = res.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array", context.getPackageName());
        if (id == 0)
            return false;
        for (String type : res.getStringArray(id))
            if (AudioItem.Source.of(type) != AudioItem.Source.ASSET)
                return true;
        return false;
    }

    /** Prepares the shared state the playlists' shuffles use. */
    public static void prepare() {
        if (random == null)
            random = new Random();
    }

    public int size() { return items.size(); }

    /** The same playlist: equal ids, where a missing id or playlist never matches. */
    public boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * Not range-checked: an invalid index makes getCurrentItem return null and makes advance start
     * from the first place in play order.
     */
    public void setCurrentIndex(int index) { currentIndex = index; }

    public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public boolean isCurrentItem(int index) { return index == currentIndex && isValidIndex(index); }

    public String getUrl(int index) { return isValidIndex(index) ? items.get(index).url : null; }

    /** Moves to the previous index by the repeat and shuffle modes; returns the new index or -1. */
    public int previous() {
        return moveBy(-1);
    }

    /** Moves to the next index by the repeat and shuffle modes; returns the new index or -1 at the end. */
    public int advance(AdvanceReason reason) {
        // Repeating one track applies only when the track ended by itself; a MANUAL advance still
        // moves on, and with no valid current track it falls through to moveBy.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex))
            return currentIndex;
        return moveBy(1);
    }

    /** Steps through the play order (the shuffle order when shuffling); only ALL_TRACKS wraps. */
    private int moveBy(int step) {
        int count = size();
        if (count == 0)
            return -1;
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        // An order that is missing, or left over from a different item count, is replaced, so
        // shuffleOrder.get below stays in range.
        if (shuffling && (shuffleOrder == null || shuffleOrder.size() != count))
            shuffle();
        // The position is the place in play order plus step, with -1 standing for no current
        // track. Sequential with 3 items: current 1 gives 2; current 2 gives 3, which wraps to 0
        // under ALL_TRACKS and otherwise returns -1 with currentIndex unchanged. From no track,
        // advance gives 0 and previous gives -2, which wraps to the last item.
        int position = (shuffling ? shuffleOrder.indexOf(currentIndex) : isValidIndex(currentIndex) ? currentIndex : -1) + step;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = position < 0 ? count - 1 : 0;
        }
        // Maps the position back to an item index; currentIndex changes only when a valid index is
        // returned.
        currentIndex = shuffling ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** A fresh random order of all item indices. */
    public void shuffle() {
        prepare();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            shuffleOrder.add(i);
        // Uses the shared Random, so successive shuffles differ; prepare above makes sure it
        // exists.
        Collections.shuffle(shuffleOrder, random);
    }

    /** Builds a playlist from the track arrays, either at once or for the playlist manager. */
    public static class PlaylistExpander {
        /**
         * PENDING until expand runs, RUNNING while items are built, then DONE unless cancel has
         * set CANCELLED in the meantime.
         */
        public enum ExpandState { PENDING, IMMEDIATE, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String name;
        public String title;
        public String description;
        public String subtitle;
        public String summary;
        public String className;
        public String folder;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile because cancel may be called from another thread than the one running expand,
         * and setTracks polls it between items.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        String[] titles;
        String[] descriptions;
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** For the playlist of the given screen: named after its class. */
        public PlaylistExpander(Context context) {
            // No id is set here, so matches is false against this playlist until playlistId is
            // set; className keeps the full name and name the simple one.
            this(null, context.getClass().getSimpleName());
            className = context.getClass().getName();
        }

        /** One item a file; a missing title or description is "", a missing type is a web file. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept by reference, not copied. The files array decides the item
            // count, and shorter titles, descriptions or types arrays fall back per index through
            // at.
            this.titles = titles;
            this.descriptions = descriptions;
            items.clear();
            // A cancel ends the loop early, leaving only the items built so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Source.of(at(types, i))));
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // A cancel during setTracks keeps the state CANCELLED instead of overwriting it with
            // DONE; the partial expander is still returned.
            if (!isCancelled())
                state = ExpandState.DONE;
            return this;
        }

        public Playlist build() { return new Playlist(this); }

        public void cancel() { state = ExpandState.CANCELLED; }

        public boolean isCancelled() { return state == ExpandState.CANCELLED; }
    }

    /** A playlist kept as JSON text in the app's files, with the time it was saved. */
    public static class PlaylistFile {
        public enum FileState { NONE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while load runs; load checks it between
         * reads and before setting READ or FAILED.
         */
        public volatile FileState state = FileState.NONE;
        public long timestamp;
        /**
         * Set only by the one-argument constructor and used only by write; load fills loaded and
         * loadedOrder instead.
         */
        private Playlist playlist;
        PlaylistExpander loaded;
        ArrayList<Integer> loadedOrder;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) { this.playlist = playlist; }

        /** Reads the file; a missing file throws FileNotFoundException, bad data leaves FAILED. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops reading as soon as the state becomes CANCELLED; read returning -1 at the
                // end of the file also ends the loop.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            // A load cancelled while reading returns with loaded still null and the state left as
            // CANCELLED.
            if (isCancelled())
                return;
            try {
                // The required keys are playlistId, the three mode names, items with each item's
                // source, and timestamp. A missing key or bad text throws JSONException, and an
                // unknown enum name throws IllegalArgumentException; both end in FAILED. Other
                // keys are optional and come back as null.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                PlaylistExpander expander = new PlaylistExpander(json.getString("playlistId"), json.optString("name", null));
                expander.title = json.optString("title", null);
                expander.description = json.optString("description", null);
                expander.subtitle = json.optString("subtitle", null);
                expander.summary = json.optString("summary", null);
                expander.className = json.optString("className", null);
                expander.folder = json.optString("folder", null);
                expander.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                expander.titles = strings(json.optJSONArray("titles"));
                expander.descriptions = strings(json.optJSONArray("descriptions"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    expander.items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Source.valueOf(item.getString("source"))));
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loadedOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++)
                        loadedOrder.add(order.getInt(i));
                }
                timestamp = json.getLong("timestamp");
                // loaded is assigned before the cancel check, so a load cancelled at this point
                // keeps the parsed expander even though the state stays CANCELLED.
                loaded = expander;
                if (!isCancelled())
                    state = FileState.READ;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled())
                    state = FileState.FAILED;
            }
        }

        /**
         * Keeps the null of an absent array, so a playlist saved without titles loads without
         * them.
         */
        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null)
                return null;
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.getString(i);
            return values;
        }

        private static JSONArray array(String[] values) {
            return values == null ? null : new JSONArray(Arrays.asList(values));
        }

        /** Writes the playlist as JSON text stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items)
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                // The timestamp is taken before the JSON is built, so it changes even when that
                // step fails.
                timestamp = System.currentTimeMillis();
                // On Android, put with a null value removes the key, so null fields and a null
                // shuffleOrder are left out, and load's optString and optJSONArray fallbacks give
                // null back.
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("playlistId", p.playlistId).put("name", p.name).put("title", p.title)
                        .put("description", p.description).put("subtitle", p.subtitle).put("summary", p.summary)
                        .put("className", p.className).put("folder", p.folder)
                        .put("expandMode", p.expandMode.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("titles", array(p.titles)).put("descriptions", array(p.descriptions))
                        .put("items", items)
                        .put("shuffleOrder", p.shuffleOrder == null ? null : new JSONArray(p.shuffleOrder));
                // The JSON text is written as raw UTF-8 bytes, matching how load decodes the whole
                // file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON errors surface as an IOException, the only checked exception that callers
                // handle.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() { return state == FileState.CANCELLED; }
    }
}
