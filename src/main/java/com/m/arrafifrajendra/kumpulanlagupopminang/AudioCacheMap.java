package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by URL, least recently used first. Holding more than its size evicts the
 * least recently used entry and deletes that entry's downloaded file. The loader, saver and
 * updater services read and write it as a text file of one line per entry.
 */
public class AudioCacheMap {

    /** Hears whether the file of an evicted entry could be deleted. */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Placeholder that holds nothing: with a size of 0 every write is evicted at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteCallback deleteCallback;
    volatile AudioCacheInterface.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
        // The third argument puts the map in access order: get and put move an entry to the end,
        // so iteration runs least recently used first.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every insert. With size 3 a fourth URL evicts the eldest; with
                // size 0 every insert is evicted at once.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                // Runs inside put, so the file is gone before put returns.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only an entry marked downloaded with a file name has a file to delete.
        if (item.downloaded && item.fileName.length() > 0) {
            String path = new File(getDirectory(), item.fileName).getPath();
            boolean deleted = new File(path).delete();
            // Read once, so a callback cleared by another thread cannot turn null between the
            // check and the call.
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(key, path, deleted);
            }
        }
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // Adding an entry can evict the eldest one and delete its file.
            items.put(url, item);
        }
        return item;
    }

    /**
     * Folds the other map's entries into this one. An entry of the other map replaces this map's
     * entry for the same URL, unless only this map's entry has its file downloaded.
     */
    public void merge(AudioCacheMap other) {
        // The snapshot takes the other map's lock and releases it before this lock is taken, so
        // merge itself never holds both at once.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    // The other map's CacheItem object itself is stored, so both maps then share
                    // it. Mine downloaded and theirs not keeps mine; every other case takes
                    // theirs.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Even a lookup marks the entry recently used, since the map is in access order. An unknown
     * URL gets a fresh entry that is not stored, so changing it reaches no map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * containsKey leaves the recency order unchanged.
     */
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /** The file's full path, or "" when the entry has no file name. */
    public synchronized String getPath(String url) {
        String fileName = getFileName(url);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The app's temporary folder, which Android sets to its cache folder, holds the downloads. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** The same URL always gets the same name: its hash, with the extension of its last segment. */
    public String createFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // A URL ending in song.mp3 gives eight hex digits of its hash plus ".mp3"; a negative hash
        // prints as its 32-bit two's complement. A segment whose only dot comes first, or a URL
        // without a path, gets no extension.
        return String.format("%08x", url.hashCode()) + (dot > 0 ? segment.substring(dot) : "");
    }

    public synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public synchronized void setCount(String url, int count) {
        item(url).count = count;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    /**
     * Both steps run under one lock, which the nested synchronized calls take again.
     */
    public synchronized void setCountAndStatus(String url, int count, CacheItem.Status status) {
        setCount(url, count);
        setStatus(url, status);
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        // The listener hears only real changes and is called while the map's lock is held.
        if (item.status != status) {
            item.status = status;
            AudioCacheInterface.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    /** Reads a map written by write; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(File file, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Split into at most five fields, so tabs inside the URL stay in the last one.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad cache entry: " + line);
                }
                // Adding lines in file order rebuilds the recency order. A file with more lines
                // than size evicts its earliest entries while loading, deleting their files.
                CacheItem item = map.item(fields[4]);
                item.count = Integer.parseInt(fields[0]);
                item.status = CacheItem.Status.valueOf(fields[1]);
                // parseBoolean never throws: anything but "true", ignoring case, reads as false.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.fileName = fields[3];
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache entry in " + file, e);
        } finally {
            reader.close();
        }
        return map;
    }

    /** Writes one line per entry, least recently used first, so that read keeps the order. */
    synchronized void write(File file) throws IOException {
        // The file is overwritten from the start. Iterating entrySet leaves the recency order
        // unchanged.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.count + "\t" + item.status + "\t" + item.downloaded + "\t"
                        + item.fileName + "\t" + entry.getKey() + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
