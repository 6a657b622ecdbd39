/*
 * Listens for Bluetooth broadcasts and turns adapter on/off changes into a "BlueToothEnable" call
 * to Flutter that carries mBluetoothAdapter.isEnabled. The in-between states and ACL
 * connect/disconnect events only log and show a short Toast. For connect and disconnect, the
 * device in the intent extra goes through parseDevice2Map only so its "name" entry can be logged.
 * Any exception thrown inside onReceive is caught and logged.
 */
package com.selnetec.flutter_xiaolu_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.TAG
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.invokeMethodUIThread
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.mBluetoothAdapter
import com.selnetec.flutter_xiaolu_plugin.FlutterXiaoluPlugin.Companion.parseDevice2Map

class BOperationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra defaults to 0, which matches none of the four adapter state
                    // constants below, so the else branch ignores it.
                    val blueNewState: Int =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    val previousState: Int =
                        intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0)
                    when (blueNewState) {
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(TAG, "蓝牙已关闭")
                            // The value sent is read from the adapter at the moment of the
                            // broadcast rather than taken from the intent, so OFF and ON both
                            // report whatever isEnabled returns then.
                            invokeMethodUIThread("BlueToothEnable", mBluetoothAdapter.isEnabled)
                        }
                        BluetoothAdapter.STATE_ON -> {
                            Log.d(TAG, "蓝牙已开启")
                            invokeMethodUIThread("BlueToothEnable", mBluetoothAdapter.isEnabled)
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            Log.d(TAG, "正在开启蓝牙...")
                            Toast.makeText(context, "STATE_TURNING_ON", Toast.LENGTH_SHORT).show()
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            Log.d(TAG, "正在关闭蓝牙...")
                            Toast.makeText(context, "STATE_TURNING_OFF", Toast.LENGTH_SHORT).show()
                        }
                        else -> {}
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    // The extra may be null; it is passed to parseDevice2Map unchanged, and the
                    // map is used only for logging.
                    val parcelableExtra: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val deviceFound: Map<String, Any?> = parseDevice2Map(parcelableExtra)
                    Log.d(TAG, "设备已连接, ${deviceFound["name"]}")
                    Toast.makeText(context, "ACTION_ACL_CONNECTED", Toast.LENGTH_SHORT).show()
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val parcelableExtra: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    val deviceFound: Map<String, Any?> = parseDevice2Map(parcelableExtra)
                    Log.d(TAG, "设备连接已断开, ${deviceFound["name"]}")
                    Toast.makeText(context, "ACTION_ACL_DISCONNECTED", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable means a failure anywhere in the branches above, whether in
            // parseDevice2Map, the adapter read or a Toast, goes only to the error log and does
            // not propagate out of the receiver.
            Log.e(TAG, "接收蓝牙状态广播失败---$e")
        }
    }
}
