package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.widget.Toast;

/**
 * Handles a failure to get information for a new track.
 */
final class Audioplayer_1585225326_9fab5ccbca$19 implements Runnable
{
    Audioplayer_1585225326_9fab5ccbca$19(Audioplayer_1585225326_9fab5ccbca outer) {
        this.owner = outer;
    }
    final Audioplayer_1585225326_9fab5ccbca owner;
    
    @Override
    public final void run() {
        // Dialog 3 is shown while the track information is fetched.
        owner.removeDialog(3);
        // The Toast is created on owner, so owner must be a Context and this must run on the main
        // thread.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
