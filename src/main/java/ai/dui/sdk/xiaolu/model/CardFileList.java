package ai.dui.sdk.xiaolu.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a card folder's files, as the card's JSON gives it: {"list":[{"name":…,"fid":…}]}.
 */
public class CardFileList {

    private List<CardFile> list = new ArrayList<>();

    public List<CardFile> getList() {
        return list;
    }

    public static class CardFile {

        private String name;
        /**
         * The id that deleteCardFile and requestCardFileDownload take.
         */
        private String fid;

        public String getName() {
            return name;
        }

        public String getFid() {
            return fid;
        }
    }
}
