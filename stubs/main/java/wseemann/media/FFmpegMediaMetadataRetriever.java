// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media), which no registry here serves: it reads
// a media file's length from the file's own header, through javax.sound.
package wseemann.media;

import java.io.File;
import java.net.URI;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class FFmpegMediaMetadataRetriever {

    private AudioFileFormat format;

    /**
     * A local path or file URI of a file whose header javax.sound reads (WAV, AU, AIFF).
     *
     * @throws IllegalArgumentException when the file can't be read
     */
    public void setDataSource(String path) {
        try {
            File file = path.startsWith("file:") ? new File(URI.create(path)) : new File(path);
            format = AudioSystem.getAudioFileFormat(file);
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
