// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media): the registry serves it as an aar, but
// its class reads media through FFmpeg's native libraries, built for Android (they need liblog,
// libandroid and libjnigraphics), which can't load on the JVM under Robolectric. This one reads a
// media file's length from the file's own header, through javax.sound.
package wseemann.media;

import java.io.File;
import java.net.URI;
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
            if (path.startsWith("file:")) {
                format = AudioSystem.getAudioFileFormat(new File(URI.create(path)));
            } else if (path.contains("://")) {
                format = AudioSystem.getAudioFileFormat(new URL(path));
            } else {
                format = AudioSystem.getAudioFileFormat(new File(path));
            }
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
