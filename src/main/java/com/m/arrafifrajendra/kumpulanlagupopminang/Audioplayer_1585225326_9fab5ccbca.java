/*
 * Shows the tracks of the playlist that the playlist manager loads, or asks the manager to expand
 * one from the app's string arrays when it reports none loaded. Tapping a track reads its tags on
 * a background thread behind a reading dialog, then offers it in a new-track dialog. Play asks
 * TrackPlayerLoader to prepare a player, and the result comes back through TrackPlayerListener.
 * The prepared player waits in waitingPlayer until AudioService is bound, and whichever of the two
 * arrives second starts it. The newTrack fields, newTrackPending and chosenTrack are shared, and
 * the main thread alone writes them.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the tracks of its playlist, reads the tags of a chosen track, offers
 * it in a dialog and has AudioService play it.
 */
public class Audioplayer_1585225326_9fab5ccbca extends Activity {
    /**
     * Id of the header playlist built in expandPlaylist.
     */
    static final String PLAYLIST_ID = "1585225326";
    /**
     * The load request in onCreate and the expand request both name this file.
     */
    static final String PLAYLIST_FILENAME = "Audioplayer_1585225326_9fab5ccbca.playlist";
    /**
     * Keys for showDialog and removeDialog, matched again in onCreateDialog.
     */
    private static final int DIALOG_NEW_TRACK = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;
    private static final int COLUMN_COUNT = 1;

    /** The path of the last track that could not be opened or prepared. */
    String failedTrackId;
    /**
     * Filled together by the info runnables for the offered track; an empty string stands for a
     * missing tag.
     */
    String newTrackPath;
    String newTrackTitle;
    String newTrackArtist;
    String newTrackAlbum;
    String newTrackComment;
    String newTrackDescription;
    /** Set once every newTrack field is filled; cleared when the track plays or another is chosen. */
    boolean newTrackPending;

    /**
     * The adapter reads this list by position, so each change is followed by notifyDataSetChanged.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<TrackHolder> adapter;
    private AudioItem chosenTrack;
    private String newTrackLabel;
    /**
     * Null until the service connection arrives and again after it is lost.
     */
    private AudioService audioService;
    /**
     * A player that was prepared before the service was connected; it is cleared once it is handed
     * to the service.
     */
    private TrackPlayer waitingPlayer;
    /**
     * True only when bindService succeeded, so the activity binds at most once and onDestroy
     * unbinds only a binding that exists.
     */
    private boolean bound;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts an expansion, while LOADED and EXPANDED both replace the list with
            // the tracks of the loaded playlist.
            if (Audioplayer_1585225326_9fab5ccbca_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Clearing before copying keeps repeated broadcasts from doubling the list.
                tracks.clear();
                tracks.addAll(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because AudioService.onBind wraps the service itself in an
            // AudioCacheBinder.
            audioService = ((AudioCacheBinder<AudioService>) binder).getService();
            // A player prepared while the binding was still pending is started now.
            playWaitingPlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A player prepared after this waits in waitingPlayer until the service connects
            // again.
            audioService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request starts, so it is already listening
        // when the manager answers.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    /** No saved playlist: expand this player's playlist from the app's string arrays and save it. */
    private void expandPlaylist() {
        // The header, with this player's id and the app name as its title, is registered as the
        // loaded playlist before the manager is started.
        Playlist header = new Playlist(PLAYLIST_ID, getString(R.string.app_name));
        header.title = getString(R.string.app_name);
        Audioplayer_1585225326_9fab5ccbca_PlaylistManager.setLoadedPlaylist(header);
        Intent intent = new Intent(this, Audioplayer_1585225326_9fab5ccbca_PlaylistManager.class)
                .setAction(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.ACTION_EXPAND_PLAYLIST)
                .putExtra(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1585225326_9fab5ccbca_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** Shows the reading dialog while the track's tags are read off the main thread. */
    void chooseTrack(final AudioItem item) {
        // Kept for the dialog label and for the Play button, which load this track.
        chosenTrack = item;
        showDialog(DIALOG_READING_TRACK_INFO);
        final TrackInfoListener listener = new NewTrackInfoListener(this, item);
        final Runnable noInfo = new NewTrackWithoutInfo(this, item);
        final Runnable failure = new TrackInfoFailure(this);
        // Reading tags opens the track's file, so the work runs off the main thread. Each outcome
        // goes back through runOnUiThread because dialogs and the owner's fields belong to the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(item.path);
                    final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    // tag turns missing tags into "", so three missing tags give "" + "" + "" of
                    // length 0 and choose noInfo. Any non-empty tag, for example an artist "X",
                    // gives length 1 and the listener path.
                    boolean none = (info.title + info.artist + info.album).length() == 0;
                    runOnUiThread(none ? noInfo : new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // setDataSource throws an unchecked exception for a path it cannot open; the
                    // failure runnable closes the reading dialog, and finally still releases the
                    // retriever.
                    runOnUiThread(failure);
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // Nothing is left to read from it.
                    }
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // Without this, concatenating three missing tags would give "nullnullnull" of length 12,
        // and the no-info case would never be chosen.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** A newly chosen track replaces the one still offered. */
    void onTrackChanged() {
        // Play does nothing from here until the new fields are complete and newTrackPending is set
        // again.
        newTrackPending = false;
    }

    /** The new-track dialog names the track by its tag, or by its playlist title when it has none; it is built anew for each offer. */
    void onReceivedNewTrack() {
        // With an empty tag title, for example, the label falls back to the playlist title of
        // chosenTrack. removeDialog drops the cached dialog so that the next showDialog rebuilds
        // it with this label.
        newTrackLabel = newTrackTitle.length() > 0 ? newTrackTitle : chosenTrack.title;
        removeDialog(DIALOG_NEW_TRACK);
    }

    void connectToAudioService() {
        if (!bound) {
            // BIND_AUTO_CREATE creates AudioService if it is not running; the connection callback
            // arrives later on the main thread.
            bound = bindService(new Intent(this, AudioService.class), connection, BIND_AUTO_CREATE);
        }
    }

    /** Plays the prepared track through AudioService, as soon as the service is connected. */
    void handleAudioFocusGained(AudioItem item, TrackPlayer player) {
        // Cleared so that pressing Play again on the same offer does not prepare a second player.
        newTrackPending = false;
        waitingPlayer = player;
        playWaitingPlayer();
    }

    private void playWaitingPlayer() {
        // When the player is prepared before the service connects, this does nothing and
        // onServiceConnected plays it later. When the service connected first, the player plays
        // here at once.
        if (audioService != null && waitingPlayer != null) {
            audioService.play(waitingPlayer);
            // Cleared so that a later connection does not restart the same player.
            waitingPlayer = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING_TRACK_INFO) {
            // Indeterminate, because reading tags reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_NEW_TRACK) {
            // The message is read only when the dialog is built, which is why onReceivedNewTrack
            // removes the old one first.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.new_track)
                    .setMessage(newTrackLabel)
                    .setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The guard stops a stale dialog from loading after the offer was
                            // played or replaced.
                            if (newTrackPending) {
                                // The prepared player, or an error, comes back through
                                // TrackPlayerListener, which carries this track.
                                TrackPlayerLoader.load(chosenTrack,
                                        new TrackPlayerListener(Audioplayer_1585225326_9fab5ccbca.this, chosenTrack));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Listener for the result of preparing a player for a track. */
    static final class TrackPlayerListener implements TrackPlayerLoader.Listener {
        TrackPlayerListener(Audioplayer_1585225326_9fab5ccbca outer, AudioItem item) {
            this.owner = outer;
            this.item = item;
        }
        final Audioplayer_1585225326_9fab5ccbca owner;
        /** Track to play. */
        final AudioItem item;

        @Override
        public final void onLoaded(TrackPlayer player) {
            // This passes the prepared player on to be played as soon as the service is connected.
            owner.handleAudioFocusGained(item, player);
        }

        @Override
        public final void onError(String id, int errorType) {
            // Only ERROR_PREPARE and ERROR_OPEN record the failing id.
            if (errorType == TrackPlayerLoader.ERROR_PREPARE || errorType == TrackPlayerLoader.ERROR_OPEN) {
                // The loader's reported id is stored as is.
                owner.failedTrackId = id;
            }
        }
    }

    /** Listener for track information events. */
    static final class NewTrackInfoListener implements TrackInfoListener {
        NewTrackInfoListener(Audioplayer_1585225326_9fab5ccbca outer, AudioItem item) {
            this.owner = outer;
            this.item = item;
        }
        final Audioplayer_1585225326_9fab5ccbca owner;
        /** Track to play. */
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The reading dialog is shown while the track information is fetched.
            owner.removeDialog(DIALOG_READING_TRACK_INFO);
            // Clearing first keeps Play inert while the fields below are overwritten.
            owner.onTrackChanged();
            // These fields are filled from the tags of the track that was read, which is held in
            // item.
            owner.newTrackPath = item.path;
            if (info != null) {
                owner.newTrackTitle = info.title;
                owner.newTrackArtist = info.artist;
                owner.newTrackAlbum = info.album;
            } else {
                owner.newTrackTitle = "";
                owner.newTrackArtist = "";
                owner.newTrackAlbum = "";
            }
            owner.newTrackComment = "";
            owner.newTrackDescription = item.description;
            // The label is built from the new title, and the old dialog is dropped, before
            // newTrackPending enables Play.
            owner.onReceivedNewTrack();
            owner.newTrackPending = true;
            // Binding starts now, so the service is likely connected by the time a player is
            // prepared.
            owner.connectToAudioService();
            // The new-track dialog offers it.
            owner.showDialog(DIALOG_NEW_TRACK);
        }
    }

    /** Shows a new track without any track information. */
    static final class NewTrackWithoutInfo implements Runnable {
        NewTrackWithoutInfo(Audioplayer_1585225326_9fab5ccbca outer, AudioItem item) {
            this.owner = outer;
            this.item = item;
        }
        final Audioplayer_1585225326_9fab5ccbca owner;
        /** Track to play. */
        final AudioItem item;

        @Override
        public final void run() {
            // The reading dialog is shown while the track information is fetched.
            owner.removeDialog(DIALOG_READING_TRACK_INFO);
            owner.onTrackChanged();
            // Same steps as NewTrackInfoListener but with every tag empty, so the label always
            // falls back to the playlist title.
            owner.connectToAudioService();
            owner.newTrackPath = item.path;
            owner.newTrackTitle = "";
            owner.newTrackArtist = "";
            owner.newTrackAlbum = "";
            owner.newTrackComment = "";
            owner.newTrackDescription = item.description;
            owner.onReceivedNewTrack();
            // Set last, after the label is built, so Play works only on a complete offer.
            owner.newTrackPending = true;
            // The new-track dialog offers it.
            owner.showDialog(DIALOG_NEW_TRACK);

        }
    }

    /**
     * Handles a failure to get information for a new track.
     */
    static final class TrackInfoFailure implements Runnable {
        TrackInfoFailure(Audioplayer_1585225326_9fab5ccbca outer) {
            this.owner = outer;
        }
        final Audioplayer_1585225326_9fab5ccbca owner;

        @Override
        public final void run() {
            // The reading dialog is shown while the track information is fetched.
            owner.removeDialog(DIALOG_READING_TRACK_INFO);
            // Only a toast is shown; newTrackPending and the newTrack fields keep whatever the
            // previous offer left.
            Toast.makeText(owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            // The views are looked up once per holder and reused on every bind.
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TrackHolder holder = new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the holder was
                    // created, because holders are reused for other rows.
                    chooseTrack(tracks.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Rows show the playlist title and description, not the tags, which are read only when
            // a track is chosen.
            holder.title.setText(tracks.get(position).title);
            holder.description.setText(tracks.get(position).description);
        }

        @Override
        public int getItemCount() {
            // Zero until a playlist broadcast fills the list.
            return tracks.size();
        }
    }
}
