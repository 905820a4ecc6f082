/*
 * Holds a playlist's header fields and its ordered AudioItem tracks, along with two workers that
 * produce one. PlaylistLoader reads a playlist from a JSON file in the app's private storage, or
 * writes one back. It tracks its progress in a volatile State that another thread can poll, and it
 * stops a load between tracks once cancelMode is set. PlaylistExpander builds a new playlist from
 * parallel arrays of track fields and copies its header fields in build. Both workers answer
 * isPending, isRunning and isCancelled, so callers can watch either one the same way.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its header and its tracks. */
public class Playlist {
    /**
     * id and name are fixed at construction; the other header fields are filled in afterwards by
     * the loader or the expander.
     */
    final String id;
    final String name;
    String title;
    String description;
    String author;
    String category;
    String artwork;
    int version;
    /**
     * List order is track order; both workers only append to it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder. The two
     * playlist managers signal it under two sets of names: cancelMode or state to cancel, and
     * isLoading / isSaving / isInterrupted or isRunning / isPending / hasFailed to ask.
     */
    static final class PlaylistLoader {
        enum CancelMode { NONE, CANCEL }

        enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel set on another thread is seen by load's track loop. save never
         * reads it.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * Volatile, so a thread polling isLoading or hasFailed sees the worker's latest state.
         */
        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds. */
        long timestamp;
        /**
         * Stays null after a load that fails or is cancelled, unless a playlist was given to the
         * constructor.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when the file is absent, IOException when it can't be read. */
        void load(Context context, String filename) throws IOException {
            // Set before the file is opened, so a FileNotFoundException still passes through the
            // finally block below and ends as FAILED.
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing key yields the null fallback. save writes null fields with put, which
                // removes the key instead of storing a value, so a null field comes back as null
                // here.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                // A missing version reads as 0.
                loaded.version = json.optInt("version");
                // Unlike the header fields, "tracks" and "timestamp" are required; a missing one
                // throws a JSONException that is rethrown as an IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track. A cancelled load leaves playlist and timestamp as
                    // they were, and CANCELLED keeps the finally block from marking it FAILED.
                    if (isCancelled()) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // Read after the tracks, so a file without a timestamp fails only once all tracks
                // have been parsed.
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only when the whole file has been read.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist " + filename, e);
            } finally {
                // Still loading here means the load threw.
                if (state == State.LOADING) {
                    state = State.FAILED;
                }
            }
        }

        /** Writes the playlist, recording the time of saving. */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                // The time is recorded before anything is written, so it changes even when the
                // save then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or from an earlier successful load.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("version", playlist.version).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier contents of the file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + filename, e);
            } finally {
                if (state == State.SAVING) {
                    // Still SAVING here means the save threw.
                    state = State.FAILED;
                }
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            // True as soon as a cancel is requested, even before load reaches its check, and also
            // after a load has stopped.
            return cancelMode == CancelMode.CANCEL || state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isInterrupted() {
            // Only FAILED counts; a cancelled load is not reported as interrupted.
            return hasFailed();
        }
    }

    /** Builds a playlist with one track for each index of its string arrays. */
    static final class PlaylistExpander {
        /**
         * The header fields are set by the caller and copied into the playlist by build.
         */
        String title;
        String description;
        String author;
        String category;
        String artwork;
        int version;
        private final Playlist playlist;
        /**
         * The three flags are volatile so another thread can cancel the expansion and poll it
         * while it runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            // Only complete rows are used. With array lengths 3, 3, 2 and 3, two tracks are added
            // and each array's third entry is ignored.
            int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
            // A cancel stops the loop at the next index; tracks already added stay in the
            // playlist.
            for (int i = 0; i < count && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Cleared whether the loop finished or was cancelled; isCancelled tells the two apart.
            running = false;
            // Returns itself so the call can chain into build.
            return this;
        }

        /**
         * Each call copies the current header fields into the same playlist object; a second
         * expand appends more tracks to it.
         */
        Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
