package ai.dui.sdk.xiaolu.impl.adapter;

import ai.dui.sdk.xiaolu.XiaoLuSdk;
import ai.dui.sdk.xiaolu.model.CardFileList;

import android.util.Log;

import com.google.gson.Gson;

/**
 * An adapter for a card file list response.
 */
public class ListCardFileAdapter implements DataAdapter<CardFileList> {
    private final Gson gson;

    /**
     * Constructor
     *
     * @param gson JSON decoder for the adapter to use
     */
    public ListCardFileAdapter(Gson gson) {
        this.gson = gson;
    }

    /**
     * Bytes are decoded with the platform default charset, UTF-8 on Android. An empty payload
     * makes gson return null.
     */
    @Override
    public CardFileList fromByte(byte[] value) {
        // Response a card file JSON
        String cardFileList = new String(value);
        // Logs the whole payload at debug level before parsing.
        Log.d(XiaoLuSdk.TAG, "card file list: \n" + cardFileList);
        // Treat it as a CardFileList and let gson decode it
        return gson.fromJson(cardFileList, CardFileList.class);
    }
}
