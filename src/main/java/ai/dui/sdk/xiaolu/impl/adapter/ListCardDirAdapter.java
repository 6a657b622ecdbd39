package ai.dui.sdk.xiaolu.impl.adapter;

import ai.dui.sdk.xiaolu.XiaoLuSdk;
import ai.dui.sdk.xiaolu.model.CardDirList;

import android.util.Log;

import com.google.gson.Gson;

/**
 * An adapter for a card dir list response.
 */
public class ListCardDirAdapter implements DataAdapter<CardDirList> {
    private final Gson gson;

    /**
     * Constructor
     *
     * @param gson JSON decoder for the adapter to use
     */
    public ListCardDirAdapter(Gson gson) {
        this.gson = gson;
    }

    /**
     * Bytes are decoded with the platform default charset, UTF-8 on Android. An empty payload
     * makes gson return null.
     */
    @Override
    public CardDirList fromByte(byte[] value) {
        // Response a card dir JSON
        String cardDirJSON = new String(value);
        // Logs the whole payload at debug level before parsing.
        Log.d(XiaoLuSdk.TAG, "card dir list: \n" + cardDirJSON);
        // Treat it as a CardDirList and let gson decode it
        return gson.fromJson(cardDirJSON, CardDirList.class);
    }
}
