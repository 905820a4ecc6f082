/*
 * Runs one set of playlist cases against two manager services, one test instance per row of
 * managers(), where each row gives the service class, its action prefix and a Manager adapter over
 * that manager's static calls. Each instance owns a Host whose listener, registered in the
 * constructor, records the five result broadcasts under the prefix. send starts an intent on the
 * service under test and drives the Host until a new broadcast arrives, and the cases then check
 * that broadcast, the stored status and the static playlist. The Host is closed after every case.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** The same cases for the playlist managers of both players. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Both managers are read with this one extra key prefix, unlike actions and broadcasts, which
     * take the row's own prefix.
     */
    private static final String EXTRA = "com.m.sampledev.kumpulanlagupopminang.PlaylistManager.extra.";

    /** The static calls in which the two managers differ. */
    interface Manager {
        Intent createLoadIntent(Context context, String filename);

        /**
         * The first manager answers this with loadStatus, the second with getStatus.
         */
        PlaylistStatus status(ContextWrapper context);

        /** isLoading, isSaving and isExpanding, under the manager's own names. */
        boolean[] queries(ContextWrapper context);

        void setPlaylist(Playlist playlist);

        Playlist playlist();
    }

    /**
     * The name pattern {0} labels each run with its row's first element, the service class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1585225326_9fab5ccbca_PlaylistManager.class,
                Audioplayer_1585225326_9fab5ccbca_PlaylistManager.getActionPrefix(), new Manager() {
                    public Intent createLoadIntent(Context context, String filename) {
                        return Audioplayer_1585225326_9fab5ccbca_PlaylistManager.createLoadIntent(context, filename);
                    }

                    public PlaylistStatus status(ContextWrapper context) {
                        return Audioplayer_1585225326_9fab5ccbca_PlaylistManager.loadStatus(context);
                    }

                    public boolean[] queries(ContextWrapper context) {
                        return new boolean[] {Audioplayer_1585225326_9fab5ccbca_PlaylistManager.isLoading(context),
                            Audioplayer_1585225326_9fab5ccbca_PlaylistManager.isSaving(context),
                            Audioplayer_1585225326_9fab5ccbca_PlaylistManager.isExpanding(context)};
                    }

                    public void setPlaylist(Playlist playlist) {
                        Audioplayer_1585225326_9fab5ccbca_PlaylistManager.setLoadedPlaylist(playlist);
                    }

                    public Playlist playlist() {
                        return Audioplayer_1585225326_9fab5ccbca_PlaylistManager.getLoadedPlaylist();
                    }
                }},
            {Audioplayer_1585144688_4422c2846f_PlaylistManager.class,
                Audioplayer_1585144688_4422c2846f_PlaylistManager.getActionPrefix(), new Manager() {
                    public Intent createLoadIntent(Context context, String filename) {
                        return Audioplayer_1585144688_4422c2846f_PlaylistManager.createLoadIntent(context, filename);
                    }

                    public PlaylistStatus status(ContextWrapper context) {
                        return Audioplayer_1585144688_4422c2846f_PlaylistManager.getStatus(context);
                    }

                    // The second manager has no plain isLoading or isSaving, so its combined
                    // OrExpanding queries stand in; expandingCountsAsLoadingAndSaving expects the
                    // same three booleans from both.
                    public boolean[] queries(ContextWrapper context) {
                        return new boolean[] {Audioplayer_1585144688_4422c2846f_PlaylistManager.isLoadingOrExpanding(context),
                            Audioplayer_1585144688_4422c2846f_PlaylistManager.isSavingOrExpanding(context),
                            Audioplayer_1585144688_4422c2846f_PlaylistManager.isExpanding(context)};
                    }

                    public void setPlaylist(Playlist playlist) {
                        Audioplayer_1585144688_4422c2846f_PlaylistManager.setCurrentPlaylist(playlist);
                    }

                    public Playlist playlist() {
                        return Audioplayer_1585144688_4422c2846f_PlaylistManager.getCurrentPlaylist();
                    }
                }},
        });
    }

    private final Class<? extends Service> type;
    private final String prefix;
    private final Manager manager;
    private final Host host = new Host();
    /**
     * The cast gives the ContextWrapper that status and queries take; host.context is the
     * Robolectric application.
     */
    private final ContextWrapper context = (ContextWrapper) host.context;
    private final List<Intent> heard;

    public PlaylistManagersTest(Class<? extends Service> type, String prefix, Manager manager) {
        this.type = type;
        this.prefix = prefix;
        this.manager = manager;
        // Listening starts before any case sends, so heard counts from zero, which the wait for
        // exactly two broadcasts in the expand case depends on.
        heard = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void close() {
        host.close();
    }

    /** Starts the intent and returns the broadcast that answers it. */
    private Intent send(Intent intent) throws Exception {
        // The count is taken before starting, so that a broadcast already heard is not taken as
        // the answer.
        final int before = heard.size();
        // setClass routes the intent to the service under test whatever its action says.
        context.startService(intent.setClass(context, type));
        host.await(() -> heard.size() > before);
        // Only the first new broadcast is returned; any later ones from the same intent stay in
        // heard at later indices.
        return heard.get(before);
    }

    private Intent action(String action) {
        // An action "LOAD" under prefix p becomes p + "action.LOAD", matching the p + "broadcast."
        // names heard.
        return new Intent(prefix + "action." + action);
    }

    private void writePlaylist(String filename, long timestamp) throws Exception {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        // One track titled A in a playlist with id p7, the values the load case checks.
        out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"p7\",\"name\":\"Seven\",\"tracks\":"
                + "[{\"path\":\"a.mp3\",\"title\":\"A\",\"description\":\"first\",\"type\":\"mp3\"}]}").getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void loadsFreshAndReportsStaleOrMissingFiles() throws Exception {
        writePlaylist("fresh.playlist", System.currentTimeMillis());
        Intent loaded = send(manager.createLoadIntent(context, "fresh.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p7", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, manager.status(context));
        assertEquals("A", manager.playlist().tracks.get(0).title);
        // The manager and AudioService hold the very same loaded playlist object.
        assertSame(manager.playlist(), AudioService.playlist);

        // Without a max age the default of one day applies.
        writePlaylist("stale.playlist", System.currentTimeMillis() - 86400001L - 60000L);
        // Built by hand with no max age extra; the file is 86400001 + 60000 = 86460001 ms old,
        // over one day.
        Intent stale = send(action("LOAD").putExtra(EXTRA + "FILENAME", "stale.playlist"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A missing file shows as NOT_FOUND in both the broadcast and the status read back
        // afterwards.
        Intent missing = send(manager.createLoadIntent(context, "missing.playlist"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status(context));
    }

    @Test
    public void expandsFromStringArraysSavesAndLoadsTheSameTracksBack() throws Exception {
        // The playlist expanded starts as id p9, which must still be there after saving and
        // loading it again.
        manager.setPlaylist(new Playlist("p9", "Nine"));
        Intent expanded = send(action("EXPAND")
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertSame(manager.playlist(), AudioService.playlist);
        // SAVE_AFTER_EXPANDING brings a second broadcast, but send returned at the first, so the
        // case waits for two.
        host.await(() -> heard.size() == 2);
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, manager.status(context));

        // Clearing the playlist means the titles below can only come from loading the saved file.
        manager.setPlaylist(null);
        send(manager.createLoadIntent(context, "expanded.playlist"));
        String[] titles = new String[3];
        // Exactly three titles are read, so the comparison below passes only if the titles array
        // has three entries.
        for (int i = 0; i < 3; i++) {
            titles[i] = manager.playlist().tracks.get(i).title;
        }
        assertArrayEquals(context.getResources().getStringArray(R.array.playlist_titles), titles);
        assertEquals("p9", manager.playlist().id);
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() throws Exception {
        manager.setPlaylist(null);
        // SAVE with no playlist set is answered with the ERROR broadcast and status ERROR_SAVING.
        Intent error = send(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        assertEquals(prefix + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionQueuedBehindIt() throws Exception {
        writePlaylist("queued.playlist", System.currentTimeMillis());
        manager.setPlaylist(new Playlist("p9", "Nine"));
        // CANCEL is started without waiting on an answer; it is queued ahead of the load and the
        // expand, each of which is then answered with a cancelled status.
        context.startService(action("CANCEL").setClass(context, type));
        assertEquals("CANCELLED_LOADING", send(manager.createLoadIntent(context, "queued.playlist")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status(context));
        // This EXPAND carries no extras; only the cancelled status is expected.
        assertEquals("CANCELLED_EXPANDING", send(action("EXPAND")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // The preferences file is named by the prefix minus its last character, so a prefix "a.b."
        // gives "a.b".
        String prefs = prefix.substring(0, prefix.length() - 1);
        // commit writes synchronously, so the queries below see the new STATUS.
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertArrayEquals(new boolean[] {true, true, true}, manager.queries(context));
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        // LOADING makes only the first query true, while EXPANDING above made all three true.
        assertArrayEquals(new boolean[] {true, false, false}, manager.queries(context));
    }
}
