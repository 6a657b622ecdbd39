package ai.dui.sdk.xiaolu;

/**
 * Hears every connection change of a card, with XiaoLuSdk.STATE_CONNECTED or STATE_DISCONNECTED.
 */
public interface CardStateChangedCallback {

    void onConnectionStateChange(CardClient client, int state);
}
