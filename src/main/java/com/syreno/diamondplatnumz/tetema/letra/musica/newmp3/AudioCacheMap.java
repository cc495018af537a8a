package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the source URI. All methods are thread-safe: the
 * screens' sync tasks and the helper services use a map while the main thread changes it.
 * Setters create a missing item. Every change to an item is reported to statusListener with the
 * item's status, which is what marks the owning cache for saving. Listeners are called outside
 * the lock.
 */
public class AudioCacheMap {

    /**
     * Shared placeholder map. It never gets listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so that a listener set on one thread is seen by the threads that change items.
     * reportChange reads it once into a local.
     */
    public volatile CacheStatusListener.Listener statusListener;
    /**
     * Told the result of a file delete the map starts itself, when an item stops being kept.
     */
    public volatile DeleteListener deleteListener;
    /**
     * This map is guarded by the map's own lock.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();

    public interface DeleteListener {
        void onDeleteResult(String id, String path, boolean success);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a map written by save from the app's private file fileName. The new map has no
     * listeners. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException for a name that is not a Status. It is
                // turned into an IOException below, so callers see one failure type.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // If a key repeats, the last item read wins.
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + fileName, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file fileName through a temporary file, so a reader
     * never sees a partly written file: a count, then per item its key, file name, status name,
     * pinned flag and progress.
     */
    final void save(Context context, String fileName) throws IOException {
        // The temporary file is created in the target's own directory, so the rename stays within
        // one file system.
        File temp = File.createTempFile(fileName, ".tmp", context.getFilesDir());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                // The lock covers only the item writes. The stream is opened before it and closed
                // after it.
                synchronized (this) {
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        // writeUTF limits each string to 65535 encoded bytes. A longer key or file
                        // name fails the save with an IOException, and the old file stays.
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.fileName);
                        out.writeUTF(item.status.name());
                        out.writeBoolean(item.pinned);
                        out.writeInt(item.progress);
                    }
                }
            }
            // If the rename fails, the previous file is left as it was and the temporary file is
            // deleted below.
            if (!temp.renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to replace " + fileName);
            }
        } catch (IOException e) {
            // The partial temporary file is removed on any write or rename failure, then the error
            // is rethrown.
            temp.delete();
            throw e;
        }
    }

    /**
     * Copies the items of other into this map. Where both have a key, the item of other wins.
     */
    public void merge(AudioCacheMap other) {
        HashMap<String, CacheItem> copies = new HashMap<>();
        // Copies are made under other's lock and stored under this lock, and the two locks are
        // never held together. This is why two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Items are copied so the two maps never share a mutable item.
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Merged items are not reported to statusListener.
            items.putAll(copies);
        }
    }

    /**
     * Returns the item for key, creating it when absent. Callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void reportChange(String key, CacheItem.Status status) {
        CacheStatusListener.Listener listener = statusListener;
        if (listener != null) {
            // The listener is called outside the lock, so it can call back into the map.
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Stores the playback position of the item.
     */
    public void setProgress(String key, int percent) {
        // Null means nothing changed. The status is captured under the lock for the report.
        CacheItem.Status status = null;
        synchronized (this) {
            CacheItem item = item(key);
            // Writing the same percent is not reported. The item is still created if it was
            // missing.
            if (item.progress != percent) {
                item.progress = percent;
                status = item.status;
            }
        }
        if (status != null) {
            reportChange(key, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // An unknown key gets a new item, which is reported only when its status differs from
            // the one given.
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            reportChange(key, status);
        }
    }

    /**
     * Sets whether the item's file is kept. When an item stops being kept and its file is still
     * there, the file is deleted and the result goes to deleteListener.
     */
    public void setDownloaded(final String key, boolean downloaded) {
        CacheItem.Status status = null;
        // An empty path means there is no file to delete.
        String path = "";
        synchronized (this) {
            CacheItem item = item(key);
            if (item.pinned != downloaded) {
                item.pinned = downloaded;
                status = item.status;
                if (!downloaded) {
                    // Only turning pinning off deletes the file. Turning it on keeps the path.
                    path = item.fileName;
                }
            }
        }
        if (status != null) {
            reportChange(key, status);
        }
        // This check runs outside the lock. An item with no file name, or whose file is already
        // gone, skips the delete and deleteListener.
        if ((path.length() > 0) && new File(path).exists()) {
            final String deletePath = path;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onComplete(boolean success) {
                    // The listener is read when the delete finishes, so the listener in place at
                    // that moment is the one told.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, deletePath, success);
                    }
                }
            }).execute(deletePath);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * The item's file path, or "" for an unknown key. Never null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public void setPath(String key, String path) {
        CacheItem.Status status = null;
        synchronized (this) {
            CacheItem item = item(key);
            // path must be non-null, since equals is called on it. Setting the same path is not
            // reported.
            if (!path.equals(item.fileName)) {
                item.fileName = path;
                status = item.status;
            }
        }
        if (status != null) {
            reportChange(key, status);
        }
    }

    /**
     * The download directory from CacheSettings, or "" while it is unknown.
     */
    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /**
     * Builds the download path for fromUri inside getDirectory(): a hash of the URI, so different
     * URIs get different files, then the URI's last path segment with unsafe characters replaced,
     * which keeps the extension and gives the notification a readable name.
     */
    public String createPath(String fromUri) {
        String name = fromUri.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 100 characters are kept, so the extension survives a long name.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // toHexString gives up to 8 digits, and a negative hash appears in two's-complement form,
        // so no minus sign reaches the name. Example: "1a2b3c_My_Song.mp3".
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * NONE for an unknown key.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * A copy of the item, or CacheItem.empty() for an unknown key. Never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy is returned, so callers cannot change the stored item outside the lock.
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * True when the map has an item for key, whatever its status.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }
}
