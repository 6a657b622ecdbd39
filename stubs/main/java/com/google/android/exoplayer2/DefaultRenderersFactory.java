// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Renders nothing: the stand-in player only keeps time.
 */
public class DefaultRenderersFactory {

    public DefaultRenderersFactory(Context context) {
    }
}
