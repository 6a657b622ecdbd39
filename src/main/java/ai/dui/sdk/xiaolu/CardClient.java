/*
 * Manages one Bluetooth LE GATT link to a card and passes its traffic to a TransportEngine.
 * reconnect opens the link and builds the engine. The connect callback starts service discovery,
 * and discovery gives the engine the write characteristic and enables notifications on the notify
 * characteristic. Each finished descriptor write sends the engine verify bytes derived from the
 * device address, and notifications go to the engine from then on. Connection results reach the
 * callback given at construction, and the controllers wrap whichever engine exists when they are
 * requested.
 */
package ai.dui.sdk.xiaolu;

import ai.dui.sdk.xiaolu.impl.FileControllerImpl;
import ai.dui.sdk.xiaolu.impl.SettingsControllerImpl;
import ai.dui.sdk.xiaolu.impl.TransportEngine;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.UUID;

public class CardClient {

    /**
     * Both UUIDs are matched exactly against the characteristics of the XiaoLuSdk.SERVICE_UUID
     * service; any other characteristic of that service is ignored.
     */
    private static final UUID WRITE_UUID = UUID.fromString("0000d6c9-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000d1c9-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final CardStateChangedCallback callback;
    private final Gson gson;
    private final Context context;

    /**
     * gatt and engine are replaced together: the engine is built around the gatt it was created
     * with, and once clearGatt nulls gatt the next reconnect builds both anew.
     */
    private BluetoothGatt gatt;
    private TransportEngine engine;
    /**
     * Holds XiaoLuSdk.STATE_DISCONNECTED, which is 0 and so also the starting value, or
     * XiaoLuSdk.STATE_CONNECTED.
     */
    private int connectionState;

    CardClient(Context context, BluetoothDevice device, CardStateChangedCallback callback, Gson gson) {
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.gson = gson;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * If already connected, this re-reports the state and returns true, including in the gap
     * between link-up and the end of service discovery. With no gatt it opens one with autoConnect
     * false and builds a fresh engine, returning true without waiting for the outcome. Otherwise
     * it returns what gatt.connect() returns for the existing link.
     */
    public boolean reconnect() {
        if (connectionState == XiaoLuSdk.STATE_CONNECTED) {
            callback.onConnectionStateChange(this, connectionState);
            Log.d(XiaoLuSdk.TAG, "reconnect ignore, had connected");
            return true;
        }
        if (gatt == null) {
            Log.d(XiaoLuSdk.TAG, "connect gatt");
            gatt = device.connectGatt(context, false, gattCallback);
            engine = new TransportEngine(gatt);
            return true;
        } else {
            boolean ok = gatt.connect();
            Log.d(XiaoLuSdk.TAG, "reconnect gatt: " + ok);
            return ok;
        }
    }

    /**
     * The state is set before the link is closed; the engine is then dropped, so the next
     * reconnect builds a new gatt and engine.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        connectionState = XiaoLuSdk.STATE_DISCONNECTED;
        clearGatt();
        engine = null;
        callback.onConnectionStateChange(this, connectionState);
    }

    /**
     * Each call wraps the current engine, so call these after reconnect; before the first
     * reconnect and after disconnect the engine passed in is null.
     */
    public SettingsController getSettingsController() {
        return new SettingsControllerImpl(engine);
    }

    public FileController getFileController() {
        return new FileControllerImpl(engine, gson);
    }

    /**
     * Nulling gatt makes the next reconnect take the connectGatt path instead of gatt.connect().
     */
    private void clearGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(@NonNull BluetoothGatt gatt, int status, int newState) {
            Log.d(XiaoLuSdk.TAG, "onConnectionStateChange: " + newState + ", " + status);
            // Link-up sets the state but reports nothing; the report comes from
            // onServicesDiscovered, once it is known whether the card offers the service.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = XiaoLuSdk.STATE_CONNECTED;
                // Attempts to discover services after successful connection.
                Log.i(XiaoLuSdk.TAG, "Connected to GATT server.");
                Log.i(XiaoLuSdk.TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                clearGatt();
                connectionState = XiaoLuSdk.STATE_DISCONNECTED;
                Log.i(XiaoLuSdk.TAG, "Disconnected from GATT server.");
                callback.onConnectionStateChange(CardClient.this, connectionState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService gattService = gatt.getService(UUID.fromString(XiaoLuSdk.SERVICE_UUID));
                Log.d(XiaoLuSdk.TAG, "Discovered service: " + (gattService != null));
                if (gattService != null) {
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        Log.d(XiaoLuSdk.TAG, "Characteristic uuid: " + characteristic.getUuid());
                        if (characteristic.getUuid().equals(WRITE_UUID)) {
                            engine.setWriteCharacteristic(characteristic);
                        } else if (characteristic.getUuid().equals(NOTIFY_UUID)) {
                            boolean result = gatt.setCharacteristicNotification(characteristic, true);
                            if (result) {
                                // Every non-null descriptor is written: with the notification
                                // value if the characteristic supports notify, otherwise with the
                                // indication value if it supports indicate, otherwise with the
                                // value it already holds.
                                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                    if (descriptor != null) {
                                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        }
                                        gatt.writeDescriptor(descriptor);
                                    }
                                }
                            }
                        }
                    }
                    // Connected is reported once the service is found, whether or not both
                    // characteristics were present.
                    connectionState = XiaoLuSdk.STATE_CONNECTED;
                } else {
                    Log.e(XiaoLuSdk.TAG, "device not support service");
                    clearGatt();
                    connectionState = XiaoLuSdk.STATE_DISCONNECTED;
                }
                callback.onConnectionStateChange(CardClient.this, connectionState);
            } else {
                Log.e(XiaoLuSdk.TAG, "onServicesDiscovered received: " + status);
                clearGatt();
                connectionState = XiaoLuSdk.STATE_DISCONNECTED;
                callback.onConnectionStateChange(CardClient.this, connectionState);
            }
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(XiaoLuSdk.TAG, "onCharacteristicWrite: " + characteristic.getUuid().toString() + ", " + status);
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            engine.onReceiveData(data);
        }

        @Override
        public void onDescriptorRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(XiaoLuSdk.TAG, "onDescriptorWrite: " + status);
            // Runs once per descriptor written, whatever the status, so the engine gets verify
            // bytes after each write. For six address parts, result[0] comes from the sixth; a
            // part that ByteUtil.stringToHex turns into 0x01 becomes 0xA4.
            String address = device.getAddress();
            String[] split = address.split(":");
            byte[] result = new byte[split.length];
            int index = 0;
            // Address bytes in reverse order, each XOR-ed with 0xA5
            for (int i = split.length - 1; i >= 0; i--) {
                result[index++] = (byte) (ByteUtil.stringToHex(split[i]) ^ 0xA5);
            }
            engine.verify(result);
        }

        @Override
        public void onReliableWriteCompleted(@NonNull BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(@NonNull BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(@NonNull BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };
}
