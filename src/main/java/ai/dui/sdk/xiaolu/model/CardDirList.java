package ai.dui.sdk.xiaolu.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the card's folders, as the card's JSON gives it: {"list":[{"name":…}]}.
 */
public class CardDirList {

    private List<CardDir> list = new ArrayList<>();

    public List<CardDir> getList() {
        return list;
    }

    public static class CardDir {

        private String name;

        public String getName() {
            return name;
        }
    }
}
