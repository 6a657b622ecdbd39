// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2.upstream;

import java.net.URL;

/**
 * Opens a URI with Java's URL handlers: http and https, and file URIs or plain paths on this
 * machine.
 */
public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent) {
    }

    @Override
    public DataSource createDataSource() {
        return uri -> uri.getScheme() == null ? new java.io.FileInputStream(uri.getPath())
                : new URL(uri.toString()).openStream();
    }
}
