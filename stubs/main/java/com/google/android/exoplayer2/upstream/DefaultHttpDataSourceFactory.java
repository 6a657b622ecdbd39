// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens http and https URIs; any other URI fails to open.
 */
public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent) {
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            URLConnection connection = new URL(uri.toString()).openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Unsupported protocol: " + uri);
            }
            return connection.getInputStream();
        };
    }
}
