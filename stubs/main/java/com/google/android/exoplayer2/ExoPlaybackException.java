// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
