/*
 * Declares the card's file operations: paged directory and file listings, deletion by file id, and
 * download to a local path, each answered through a Callback.
 */
package ai.dui.sdk.xiaolu;

import ai.dui.sdk.xiaolu.model.CardDirList;
import ai.dui.sdk.xiaolu.model.CardFileList;

public interface FileController {

    void getDirTree(int page, int sizePerPage, Callback<CardDirList> callback);

    void getCardFiles(String dir, int page, int sizePerPage, Callback<CardFileList> callback);

    void deleteCardFile(String fid, Callback<Boolean> callback);

    void requestCardFileDownload(String fid, String localPath, Callback<FileTransport> callback);
}
