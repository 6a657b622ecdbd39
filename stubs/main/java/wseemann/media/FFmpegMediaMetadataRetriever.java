// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media): the registry serves it as an aar, but
// its class reads media through FFmpeg's native libraries, built for Android (they need liblog,
// libandroid and libjnigraphics), which can't load on the JVM under Robolectric. This one reads a
// media file's length from the file's own header, through javax.sound.
package wseemann.media;

import android.net.Uri;

import java.io.File;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class FFmpegMediaMetadataRetriever {

    private AudioFileFormat format;

    /**
     * A local path, a file URI or a URL (http, https) of a file whose header javax.sound reads
     * (WAV, AU, AIFF).
     *
     * @throws IllegalArgumentException when the file can't be read
     */
    public void setDataSource(String path) {
        try {
            // as the player's data source reads it: a path as a file, a URI through its URL
            format = Uri.parse(path).getScheme() == null ? AudioSystem.getAudioFileFormat(new File(path))
                    : AudioSystem.getAudioFileFormat(new URL(path));
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read " + path, e);
        }
    }

    /**
     * "duration" gives the length in milliseconds, as text; other keys give null.
     */
    public String extractMetadata(String key) {
        if (!"duration".equals(key) || format == null) {
            return null;
        }
        return String.valueOf((long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate()));
    }

    public void release() {
        format = null;
    }
}
