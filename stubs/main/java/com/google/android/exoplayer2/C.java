// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2;

public final class C {

    public static final int WAKE_MODE_LOCAL = 1;

    private C() {
    }
}
