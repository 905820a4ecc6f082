/*
 * Drives the launcher screen under Robolectric. It binds AudioService through the shadow
 * application, records every MediaPlayer created, and waits until the three-track list is shown
 * and its playlist status is SAVED. Tests tap rows to get a progress dialog while the tags are
 * read, followed by an offer dialog. They check the offered title and artist, the handoff from one
 * player to the next, and the id recorded for tracks that cannot be opened or prepared.
 * ShadowMediaMetadataRetriever and ShadowMediaPlayer supply the tags, media info and errors.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The launcher screen lists the songs, offers a chosen one and plays it. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Host host = new Host();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<Audioplayer_1585225326_9fab5ccbca> screen;
    private Audioplayer_1585225326_9fab5ccbca activity;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        // The device binds AudioService for the screen, and makes the players it prepares.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host.context, AudioService.class), host.service(AudioService.class).get().onBind(null));
        // Players are recorded in the order they are created, so players.get(i) is the i-th one
        // the screen made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        screen = Robolectric.buildActivity(Audioplayer_1585225326_9fab5ccbca.class).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.track_list);
        // On a first run the songs are expanded and saved, so setup waits for SAVED as well as
        // three rows.
        host.await(() -> list.getChildCount() == 3
                && Audioplayer_1585225326_9fab5ccbca_PlaylistManager.loadStatus(activity) == PlaylistStatus.SAVED);
    }

    @After
    public void close() {
        screen.destroy();
        host.close();
    }

    /** Taps a track and returns dialog 2, which offers it once dialog 3 has shown its tags being read. */
    private AlertDialog offer(int index) throws Exception {
        list.getChildAt(index).performClick();
        final Dialog reading = ShadowDialog.getLatestDialog();
        assertTrue(reading instanceof ProgressDialog);
        // Waits until a dialog other than the progress dialog is showing.
        host.await(() -> ShadowDialog.getLatestDialog() != reading);
        assertTrue(activity.newTrackPending);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void play(int index) throws Exception {
        offer(index).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Play ends when the pending track has been taken up, or when a failure has been recorded.
        host.await(() -> !activity.newTrackPending || activity.failedTrackId != null);
    }

    @Test
    public void listsTheExpandedSongsAndLoadsTheSavedListNextTime() throws Exception {
        assertEquals("Lagu Minang 2", ((TextView) list.getChildAt(1).findViewById(R.id.track_title)).getText());
        screen.destroy();
        screen = Robolectric.buildActivity(Audioplayer_1585225326_9fab5ccbca.class).setup();
        final RecyclerView again = screen.get().findViewById(R.id.track_list);
        host.await(() -> again.getChildCount() == 3);
        // The second launch reads the saved playlist, so the status becomes FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585225326_9fab5ccbca_PlaylistManager.loadStatus(activity));
    }

    @Test
    public void choosingATrackOffersItByItsTagAndEachOfferShowsItsOwnTrack() throws Exception {
        // The tags are keyed by the track's path.
        ShadowMediaMetadataRetriever.addMetadata("lagu_01.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Ayam Den Lapeh");
        ShadowMediaMetadataRetriever.addMetadata("lagu_01.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elly Kasim");
        AlertDialog dialog = offer(0);
        assertTrue(dialog.isShowing());
        assertEquals("Ayam Den Lapeh", shadowOf(dialog).getMessage());
        assertEquals("Elly Kasim", activity.newTrackArtist);
        assertEquals("lagu_01.mp3", activity.newTrackPath);

        // Declining clears the first offer; the next offer must show its own track.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog next = offer(1);
        assertTrue(next.isShowing());
        assertEquals("Lagu Minang 2", ((TextView) next.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTrackWithoutTagsGoesByItsPlaylistTitleAndAnUnreadableOneIsReported() throws Exception {
        // lagu_02.mp3 has no title tag, so the offer shows the playlist's title and newTrackTitle
        // stays empty.
        assertEquals("Lagu Minang 2", shadowOf(offer(1)).getMessage());
        assertEquals("", activity.newTrackTitle);

        // Reading the tags of lagu_03.mp3 throws, which should end in a toast instead of an offer.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("lagu_03.mp3"), new IllegalArgumentException());
        list.getChildAt(2).performClick();
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptingPlaysTheTrackAndReleasesTheOneBefore() throws Exception {
        // Each track lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("lagu_01.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("lagu_02.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        play(0);
        assertTrue(players.get(0).isPlaying());
        play(1);
        assertTrue(players.get(1).isPlaying());
        // Starting the second track released the first player, which is now in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void tracksThatCannotBeOpenedOrPreparedAreRecorded() throws Exception {
        // lagu_03.mp3 has no media info registered, and its path is expected as the failed id.
        play(2);
        assertEquals("lagu_03.mp3", activity.failedTrackId);

        // A preparation delay of -1 means the player never prepares by itself, so the test fires
        // its error listener by hand.
        ShadowMediaPlayer.MediaInfo neverPrepared = new ShadowMediaPlayer.MediaInfo(1000, -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("lagu_02.mp3"), neverPrepared);
        final int made = players.size();
        offer(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the new player to exist before raising its error, which should record its path
        // as failed.
        host.await(() -> players.size() > made);
        shadowOf(players.get(made)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("lagu_02.mp3", activity.failedTrackId);
    }
}
