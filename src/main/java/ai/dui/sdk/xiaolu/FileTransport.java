package ai.dui.sdk.xiaolu;

/**
 * A finished download: the card's file stands complete at localPath.
 */
public class FileTransport {

    private final String localPath;
    private final long length;

    public FileTransport(String localPath, long length) {
        this.localPath = localPath;
        this.length = length;
    }

    public String getLocalPath() {
        return localPath;
    }

    public long getLength() {
        return length;
    }
}
