// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2.trackselection;

/**
 * The stand-in player has one track to play, so there is nothing to select.
 */
public class DefaultTrackSelector {
}
