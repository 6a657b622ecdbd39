// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2;

/**
 * The playback speed: 1 is normal, 2 twice as fast.
 */
public class PlaybackParameters {

    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
