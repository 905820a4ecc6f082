package com.m.arrafifrajendra.kumpulanlagupopminang;

/** Shows a new track without any track information. */
final class Audioplayer_1585225326_9fab5ccbca$18 implements Runnable
{
    Audioplayer_1585225326_9fab5ccbca$18(Audioplayer_1585225326_9fab5ccbca outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }
    final Audioplayer_1585225326_9fab5ccbca owner;
    /** Track to play. */
    final AudioItem item;
    
    @Override
    public final void run() {
        // Dialog 3 is shown while the track information is fetched.
        owner.removeDialog(3);
        // Same steps as the info listener, but connecting to the service comes before the fields
        // are set here.
        owner.onTrackChanged();
        owner.connectToAudioService();
        owner.newTrackPath = item.path;
        // No track information is available on this path, so every text field is left empty.
        owner.newTrackTitle = "";
        owner.newTrackArtist = "";
        owner.newTrackAlbum = "";
        owner.newTrackComment = "";
        owner.newTrackDescription = item.description;
        owner.onReceivedNewTrack();
        owner.newTrackPending = true;
        // Dialog 2 offers the new track.
        owner.showDialog(2);

    }
}
