/*
 * Keeps one entry per audio URI (file name, download state, pinned flag and progress) in
 * first-insertion order, and maps those entries to files under one external-storage folder.
 * Setters create a missing entry, except setProgress, and readers get copies, so no caller ever
 * holds the map's own items. The status listener and the delete callback are called after the
 * instance lock is released, so a callback runs without the lock held. writeTo and readFrom store
 * and restore the whole map as a versioned binary index. mergeFrom copies another map's entries
 * in, and on a URI both maps hold the incoming entry replaces the local one.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.os.Environment;

import com.dalvitix.dev27.yorubabibleaudio.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a URI → {@link CacheItem} map plus the folder the downloaded files are kept in.
 * AudioCacheService works on it from the main thread, the activities' sync tasks and the saver and
 * updater services from their own threads, so every access is synchronized. Items handed out are
 * copies.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a cached file itself (an entry unpinned while its file exists).
     */
    public interface DeleteCallback {
        /**
         * path is absolute, and success is the result of File.delete; the callback is called only
         * when the file existed before the delete.
         */
        void onDeleted(String uri, String path, boolean success);
    }

    /** A shared placeholder; it is never a service's working map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the cached audio under external storage (the app's own external files folder). */
    private static final String DIRECTORY = "Android/data/com.dalvitix.dev27.yorubabibleaudio/files/audio_cache";
    /**
     * First int of the index file; readFrom rejects any other value, so changing the record layout
     * of writeTo needs a new number here.
     */
    private static final int FILE_VERSION = 1;
    /** Orders the writes of the cache index files, so the last writer has the latest snapshot. */
    private static final Object FILE_LOCK = new Object();

    /**
     * Volatile so a callback set on one thread is seen by the threads that call setDownloaded,
     * which reads it once into a local without taking the lock.
     */
    public volatile DeleteCallback deleteCallback;
    /**
     * Read once into a local in setStatus, so it can be cleared concurrently between the null
     * check and the call without causing a NullPointerException.
     */
    public volatile StatusListener statusListener;
    /**
     * Guarded by this; the insertion order means snapshot and writeTo list entries in the order
     * their URIs were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the entry has a downloaded file kept in the cache.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry that exists but is not pinned (queued, downloading or failed) counts as not
        // cached.
        return item != null && item.pinned;
    }

    /**
     * A copy of the entry, or {@link CacheItem#empty()} when the URI has none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The copy can be changed freely; only the setters below reach the map's own item.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        // A URI without an entry reports NONE rather than null.
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Creates the entry if missing, then tells the status listener (outside the lock).
     */
    public void setStatus(String uri, CacheState state) {
        synchronized (this) {
            // The entry is created if missing and its state is changed under the lock; the
            // listener call below happens after the lock is released.
            obtain(uri).state = state;
        }
        StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Sets the pinned flag, creating the entry if missing. Unpinning an entry whose file still
     * exists deletes the file and reports it to the delete callback.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        // An empty name means there is nothing to delete, which is the case unless a pinned entry
        // is being unpinned.
        String fileName = "";
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Only a change from pinned to unpinned captures the name; unpinning an entry that was
            // not pinned deletes nothing, even when a file with its name exists.
            if (item.pinned && !downloaded) {
                fileName = item.fileName;
            }
            item.pinned = downloaded;
        }
        // File deletion and the callback run after the lock is released, so disk work does not
        // block other threads reading the map.
        if (fileName.length() > 0) {
            File file = new File(getDirectory(), fileName);
            if (file.exists()) {
                boolean success = file.delete();
                DeleteCallback callback = this.deleteCallback;
                if (callback != null) {
                    callback.onDeleted(uri, file.getAbsolutePath(), success);
                }
            }
        }
    }

    public synchronized void setFileName(String uri, String fileName) {
        // Null is stored as "" so getFilePath sees a string, and so writeTo's writeUTF, which
        // throws on null, never receives one.
        obtain(uri).fileName = fileName != null ? fileName : "";
    }

    /**
     * Stores a position with an existing entry; a URI without an entry is left out of the cache.
     */
    public synchronized void setProgress(String uri, int progress) {
        // No obtain here, so a progress update alone never creates an entry.
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * A file name for the URI's download: a hash of the whole URI, then the last path segment
     * with anything but letters, digits, '.', '_' and '-' replaced by '_'. For example,
     * "http://host/audio/Genesis 1.mp3?x=1" gives "&lt;hash&gt;_Genesis_1.mp3".
     */
    public String createFileName(String uri) {
        String name = uri;
        int end = name.length();
        // The name is cut at whichever of '?' and '#' comes first; for example "a/b.mp3#t?x" ends
        // at the '#' and gives "b.mp3".
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        // lastIndexOf returns -1 when there is no '/', so adding 1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 64 characters are kept so the extension survives; for example a 100-character
        // name loses its first 36 characters.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // A URI ending in '/' leaves an empty segment, which becomes "audio".
        if (name.length() == 0) {
            name = "audio";
        }
        // The hash is of the full URI, query included, so two URIs with the same last segment get
        // different prefixes; a negative hashCode gives eight hex digits, because toHexString
        // treats the int as unsigned.
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String getDirectory() {
        // Resolved again on each call; nothing about the folder is cached.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * The full path of the entry's file, or "" when the entry has no file name. An argument that
     * is not a key is taken as a file name in the cache directory.
     */
    public String getFilePath(String uri) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(uri);
            // When the argument is not a key, the argument itself is used as the file name.
            fileName = item != null ? item.fileName : uri;
        }
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return getDirectory() + File.separator + fileName;
    }

    /**
     * Copies every entry of the other map into this one; on a URI both hold, the other map's entry
     * wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's lock is taken inside snapshot and released before this map's lock is
        // taken, so the two locks are never held at the same time.
        Map<String, CacheItem> incoming = other.snapshot();
        synchronized (this) {
            // putAll replaces entries for the same keys; because the incoming items are copies,
            // the two maps never share a CacheItem.
            items.putAll(incoming);
        }
    }

    /**
     * A deep copy: each item goes through the CacheItem copy constructor, so the result can be
     * read without any lock held.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Not synchronized itself; every caller already holds this map's lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Writes the map to the file: to a temporary file first, renamed over the old one when
     * complete, so a failed write leaves the previous file as it was.
     */
    public void writeTo(File file) throws IOException {
        // FILE_LOCK is static, so writes from every map instance are serialized, even writes to
        // different files.
        synchronized (FILE_LOCK) {
            // The file reflects the map at this moment; later changes to the map need another
            // writeTo.
            Map<String, CacheItem> entries = snapshot();
            // The temporary file sits beside the target, so the rename stays within one folder.
            File temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                // Record layout: version, entry count, then for each entry the key, file name,
                // state name, pinned flag and progress; readFrom reads the fields in exactly this
                // order.
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    // The state is stored by its enum name, so renaming a CacheState constant
                    // makes older files fail to read.
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.pinned);
                    out.writeInt(item.progress);
                }
            } catch (IOException e) {
                // On a failed write the stream is closed and the partial temporary file is removed
                // before the exception is rethrown; the target file is not touched.
                out.close();
                temp.delete();
                throw e;
            }
            out.close();
            // renameTo reports failure through its return value rather than by throwing, so the
            // check is needed to turn a failure into an IOException.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    /**
     * Reads a map written by {@link #writeTo(File)}. The new map has no callback or listener.
     * An entry saved while its download was running is read back as QUEUED: that download ended
     * with the process that saved it.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        // The map starts with no callback; the caller sets the callback and the listener
        // afterwards if it needs them.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int version = in.readInt();
            // Any other version aborts the whole read, and the caller gets an IOException instead
            // of a partial map.
            if (version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version);
            }
            int count = in.readInt();
            // The count comes from the file; a truncated file makes readUTF or readInt throw
            // EOFException, which is an IOException.
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                try {
                    // valueOf throws IllegalArgumentException for an unknown name; it is turned
                    // into an IOException so callers handle only one kind of failure.
                    item.state = CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache state in " + file.getPath());
                }
                if (item.state == CacheState.DOWNLOADING) {
                    item.state = CacheState.QUEUED;
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // The entry is put directly, without obtain; if a key appears twice in the file,
                // the later record wins.
                map.items.put(uri, item);
            }
        } finally {
            // The stream is closed on every path, including a version or state error.
            in.close();
        }
        return map;
    }
}
