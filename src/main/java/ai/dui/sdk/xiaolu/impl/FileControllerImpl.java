/*
 * Turns file requests into card commands: each method checks its arguments, builds a payload, and
 * sends it through the TransportEngine with a CallbackHandler whose adapter turns the reply bytes
 * into the result type. Listings are decoded with the shared Gson, deletion reports true for any
 * successful reply, and download streams raw parts into a FileReceiver that writes the local file.
 */
package ai.dui.sdk.xiaolu.impl;

import ai.dui.sdk.xiaolu.Callback;
import ai.dui.sdk.xiaolu.FileController;
import ai.dui.sdk.xiaolu.FileTransport;
import ai.dui.sdk.xiaolu.impl.adapter.ListCardDirAdapter;
import ai.dui.sdk.xiaolu.impl.adapter.ListCardFileAdapter;
import ai.dui.sdk.xiaolu.model.CardDirList;
import ai.dui.sdk.xiaolu.model.CardFileList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileControllerImpl implements FileController {

    private static final int SIZE_PER_PAGE_MIN = 10;

    private final TransportEngine engine;
    private final Gson gson;

    public FileControllerImpl(TransportEngine engine, Gson gson) {
        this.engine = engine;
        this.gson = gson;
    }

    @Override
    public void getDirTree(int page, int sizePerPage, Callback<CardDirList> callback) {
        // Invalid paging fails with 401 before anything is sent; sizePerPage must be at least 10.
        if (page < 0 || sizePerPage < SIZE_PER_PAGE_MIN) {
            callback.onFailure(401, null);
            return;
        }
        // Only the low eight bits of each value are sent: page 300 goes out as 44, and sizePerPage
        // 20 goes out as 0x14.
        byte[] data = new byte[2];
        data[0] = (byte) (page & 0xFF);
        data[1] = (byte) (sizePerPage & 0xFF);
        engine.send(new RequestData.Builder()
                .cmd(OpCode.GET_AUDIO_DIR).payload(data).build(), new CallbackHandler<>(callback, new ListCardDirAdapter(gson)));
    }

    @Override
    public void getCardFiles(String dir, int page, int sizePerPage, Callback<CardFileList> callback) {
        if (page < 0 || sizePerPage < SIZE_PER_PAGE_MIN || dir == null || dir.length() == 0) {
            callback.onFailure(401, null);
            return;
        }
        // The folder name follows the two paging bytes, encoded with the platform default charset;
        // for dir "rec" the payload is page, size, then three name bytes.
        byte[] folder = dir.getBytes();
        byte[] data = new byte[2 + folder.length];
        data[0] = (byte) (page & 0xFF);
        data[1] = (byte) (sizePerPage & 0xFF);
        System.arraycopy(folder, 0, data, 2, folder.length);
        engine.send(new RequestData.Builder()
                .cmd(OpCode.GET_AUDIO_LIST).payload(data).build(), new CallbackHandler<>(callback, new ListCardFileAdapter(gson)));
    }

    @Override
    public void deleteCardFile(String fid, Callback<Boolean> callback) {
        // The adapter ignores the reply bytes, so any reply with status 0 counts as a successful
        // delete; a non-zero status still reaches onFailure.
        engine.send(new RequestData.Builder<Boolean>()
                .cmd(OpCode.SET_DELETE_AUDIO).payload(fid.getBytes()).build(), new CallbackHandler<>(callback, value -> true));
    }

    /**
     * The card answers with a stream of frames on this op code, each the next part of the file,
     * and one with no data at the end.
     */
    @Override
    public void requestCardFileDownload(String fid, String localPath, Callback<FileTransport> callback) {
        // Registered as a stream handler with an identity adapter, so every frame on this op code
        // reaches the same FileReceiver as raw bytes.
        engine.send(new RequestData.Builder<byte[]>()
                .cmd(OpCode.SET_AUDIO_SYNC_START).payload(fid.getBytes()).build(),
                new CallbackHandler<>(new FileReceiver(localPath, callback), value -> value, true));
    }

    /**
     * Writes the parts to localPath and reports the file once it is complete. A failed write
     * fails with 400 and drops the parts after it.
     */
    private static class FileReceiver implements Callback<byte[]> {

        private final String localPath;
        private final Callback<FileTransport> callback;
        private OutputStream out;
        private long length;
        private boolean failed;

        FileReceiver(String localPath, Callback<FileTransport> callback) {
            this.localPath = localPath;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull byte[] part) {
            if (failed) {
                return;
            }
            try {
                // The file is opened on the first frame, even an empty one, so an immediate
                // end-of-data frame still leaves an empty file at localPath.
                if (out == null) {
                    out = new FileOutputStream(localPath);
                }
                // Parts of 100 and 50 bytes followed by an empty frame end with
                // FileTransport(localPath, 150).
                if (part.length > 0) {
                    out.write(part);
                    length += part.length;
                    return;
                }
                out.close();
            } catch (IOException e) {
                onFailure(400, e);
                return;
            }
            callback.onSuccess(new FileTransport(localPath, length));
        }

        @Override
        public void onFailure(int code, @Nullable Exception e) {
            // Setting failed first turns any later frame into a no-op, including frames that
            // follow an error status from the card.
            failed = true;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the failure below is what the caller hears
                }
            }
            callback.onFailure(code, e);
        }
    }
}
