// Stand-in for ExoPlayer (com.google.android.exoplayer2), which no registry here serves: only the
// types and members the player plugin uses.
package com.google.android.exoplayer2.upstream;

import java.io.FileInputStream;

/**
 * Reads a local file, named by a plain path or a file URI.
 */
public class FileDataSource {

    public static class Factory implements DataSource.Factory {

        @Override
        public DataSource createDataSource() {
            return uri -> new FileInputStream(uri.getPath());
        }
    }
}
