/*
 * Keeps a ConcurrentHashMap from track URL to CacheItem. Entries are created lazily on the first
 * write, while a read of an unknown key returns CacheItem.empty() and creates nothing. Every
 * setter compares before writing, so statusListener is called only on a real change. merge folds
 * in another map and deletes a superseded download in the background. save and load move the map
 * to and from a private binary file in one fixed field order.
 */
package com.renvafen.ufashifa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Maps track URLs to their cache entries. A change of an entry's state, cached flag, path or
 * position (what save writes) is reported to statusListener; download progress is not kept.
 */
public class AudioCacheMap {
    public interface DeleteListener { void onDeleted(String key, String path, boolean success); }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * load leaves this null, so a loaded map reports nothing until its owner sets a listener.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener listener) { deleteListener = listener; }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);

        // An unknown key gets the shared empty item, so callers can read defaults without adding
        // an entry.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    private CacheItem entry(String key) {
        // computeIfAbsent makes the check-and-insert atomic, so two threads writing a new key end
        // up sharing one CacheItem.
        return items.computeIfAbsent(key, new Function<String, CacheItem>() {
            @Override
            public CacheItem apply(String k) {
                return new CacheItem();
            }
        });
    }

    private void changed(String key, CacheItem item) {
        // The listener is read once into a local, so a concurrent reset to null cannot slip in
        // between the check and the call.
        AudioCacheManager.StatusListener listener = statusListener;

        if (listener != null)
            listener.onStatusChanged(key, item.state);
    }

    public void setStatus(String key, CacheItem.State state) {
        CacheItem item = entry(key);

        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public void setCached(String key, boolean cached) {
        CacheItem item = entry(key);

        if (item.cached != cached) {
            item.cached = cached;
            changed(key, item);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    public void setPosition(String key, int position) {
        CacheItem item = entry(key);

        if (item.position != position) {
            item.position = position;
            changed(key, item);
        }
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        CacheItem item = entry(key);

        // This calls equals on the stored path, so it relies on an entry's path never being null;
        // save needs the same, since writeUTF cannot take null.
        if (!item.path.equals(path)) {
            item.path = path;
            changed(key, item);
        }
    }

    /** The app's download folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvafen.ufashifa/files/audio_cache").getPath();
    }

    /** A path in getDirectory() named after the URL's last segment, prefixed by the URL's hash so each URL gets its own file. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();

        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * Folds the other map's entries into this one. For a URL in both, the other map's entry (the
     * one in use) wins unless only this map's entry has a downloaded file. When both have files at
     * different paths, the replaced entry's file is deleted and deleteListener told.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final String key = e.getKey();
            final CacheItem mine = items.get(key), theirs = e.getValue();

            // Their entry wins when this map has none, when theirs is cached, or when neither is
            // cached; mine is kept only when it alone is cached. For example, mine cached at /a
            // and theirs uncached keeps mine, while both cached at /a and /b takes theirs and
            // deletes /a.
            if (mine == null || theirs.cached || !mine.cached) {
                items.put(key, theirs);

                // Equal paths mean both entries name the same file, which the winning entry now
                // owns, so that file must not be deleted.
                if (mine != null && mine.cached && !mine.path.equals(theirs.path)) {
                    // key and mine are final so the callback can still use them after the loop has
                    // moved on. The path reported is always the replaced entry's path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            DeleteListener listener = deleteListener;

                            if (listener != null)
                                listener.onDeleted(key, mine.path, success);
                        }
                    }).execute(mine.path);
                }
            }
        }
    }

    /** Writes the entries, in URL order, to the app's private file f. */
    void save(Context context, String f) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(f, Context.MODE_PRIVATE)))) {
            // The TreeMap copy sorts entries by URL and freezes the count, so the size written
            // matches the entries written even while other threads change the live map.
            Map<String, CacheItem> snapshot = new TreeMap<>(items);

            // After the count, each entry is written as URL, cached flag, path, state name and
            // position; load must read the same fields in the same order.
            out.writeInt(snapshot.size());

            for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                CacheItem item = e.getValue();

                out.writeUTF(e.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.path);
                // The state is stored by its name, so renaming or removing a State constant makes
                // valueOf throw when an older file is read.
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String f) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(f)))) {
            // A count of zero or less reads no entries. A file that is cut short throws
            // EOFException, which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();

                item.cached = in.readBoolean();
                item.path = in.readUTF();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.position = in.readInt();
                map.items.put(key, item);
            }
        }

        return map;
    }
}
