/*
 * Serves as the static entry point for reaching cards. It offers a scan filter on the card service
 * UUID and keeps one CardClient per device address, creating it on first request and reconnecting
 * it on every request. All clients share one Gson and one internal callback, which forwards state
 * changes to the app callback set at that moment and drops them if none is set.
 */
package ai.dui.sdk.xiaolu;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.HashMap;

public final class XiaoLuSdk {

    public static final String TAG = "XiaoLuSdk";

    public static final String SERVICE_UUID = "0000b3ff-0000-1000-8000-00805f9b34fb";

    public static final int STATE_DISCONNECTED = 0;
    /**
     * Equal to BluetoothProfile.STATE_CONNECTED, so CardClient compares its state directly with
     * this constant; disconnected is 0.
     */
    public static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

    private static final Gson gson = new Gson();
    private static CardStateChangedCallback cardStateChangedCallback;

    private XiaoLuSdk() {
    }

    /**
     * Keyed by device address; entries are never removed, so repeated calls for the same device
     * get back the same client.
     */
    private static final HashMap<String, CardClient> cardClients = new HashMap<>();

    @NonNull
    public static ScanFilter getCardScanFilter() {
        return new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID)).build();
    }

    @NonNull
    public static synchronized CardClient connectCardDevice(Context context, @NonNull BluetoothDevice device) {
        CardClient cardClient = cardClients.get(device.getAddress());
        if (cardClient == null) {
            cardClient = new CardClient(context.getApplicationContext(), device, clientCallback, gson);
            cardClients.put(device.getAddress(), cardClient);
        }
        cardClient.reconnect();
        return cardClient;
    }

    public static void setCardStateChangedCallback(@Nullable CardStateChangedCallback callback) {
        cardStateChangedCallback = callback;
    }

    private static final CardStateChangedCallback clientCallback = new CardStateChangedCallback() {
        @Override
        public void onConnectionStateChange(CardClient client, int state) {
            if (cardStateChangedCallback != null) {
                cardStateChangedCallback.onConnectionStateChange(client, state);
            }
        }
    };
}
