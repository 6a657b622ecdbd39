// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * The media a player plays.
 */
public interface MediaSource {

    InputStream open() throws IOException;
}
