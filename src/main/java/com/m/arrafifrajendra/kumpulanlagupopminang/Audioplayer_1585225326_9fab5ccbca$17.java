package com.m.arrafifrajendra.kumpulanlagupopminang;

/** Listener for track information events. */
final class Audioplayer_1585225326_9fab5ccbca$17 implements TrackInfoListener
{
     Audioplayer_1585225326_9fab5ccbca$17(Audioplayer_1585225326_9fab5ccbca outer, AudioItem item) {
         this.owner = outer;
         this.item = item;
     }
    final Audioplayer_1585225326_9fab5ccbca owner;
    /** Track to play. */
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is shown while the track information is fetched.
        owner.removeDialog(3);
        // Runs before the new track fields are set, so it sees the previous track's values.
        owner.onTrackChanged();
        owner.newTrackPath = item.path;
        if (info != null) {
            owner.newTrackTitle = info.title;
            owner.newTrackArtist = info.artist;
            owner.newTrackAlbum = info.album;
        } else {
            // Empty strings rather than null, so code reading these fields need not check for null
            // when no information came back.
            owner.newTrackTitle = "";
            owner.newTrackArtist = "";
            owner.newTrackAlbum = "";
        }
        owner.newTrackComment = "";
        owner.newTrackDescription = item.description;
        owner.onReceivedNewTrack();
        // The pending flag is set only after every newTrack field is filled, so whatever reads it
        // sees a complete track.
        owner.newTrackPending = true;
        owner.connectToAudioService();
        // Dialog 2 offers the new track.
        owner.showDialog(2);
    }
}
