package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.media.MediaPlayer;

/** The MediaPlayer of one track. */
public class TrackPlayer extends MediaPlayer {
}
