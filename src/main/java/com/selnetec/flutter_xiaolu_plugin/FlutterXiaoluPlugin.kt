/*
 * Bridges a Flutter app to a Bluetooth LE card device and its SDK, with a method channel for
 * requests and an event channel for state. onMethodCall either answers at once or starts a
 * main-thread coroutine. That coroutine asks the card's SDK controllers and replies later, either
 * through the held Result or by calling a Dart method through invokeMethodUIThread. Scanning fills
 * the shared scanStateList and its LiveData. Connecting looks a device up there by the last four
 * characters of its serial, or starts a scan and waits for a match in autoConnect. The activity,
 * channels, scan list, flags and controller channels live in the companion, so all instances share
 * them, and scanning, permission checks and UI-thread callbacks need an attached activity.
 */
package com.selnetec.flutter_xiaolu_plugin

import ai.dui.sdk.xiaolu.Callback
import ai.dui.sdk.xiaolu.CardClient
import ai.dui.sdk.xiaolu.CardStateChangedCallback
import ai.dui.sdk.xiaolu.FileController
import ai.dui.sdk.xiaolu.SettingsController
import ai.dui.sdk.xiaolu.XiaoLuSdk
import ai.dui.sdk.xiaolu.model.CardFileList

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.selnetec.flutter_xiaolu_plugin.models.BleCardDevice
import com.selnetec.flutter_xiaolu_plugin.models.CardConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.CardInfo
import com.selnetec.flutter_xiaolu_plugin.models.ConnectionState
import com.selnetec.flutter_xiaolu_plugin.models.Event
import com.selnetec.flutter_xiaolu_plugin.models.MyBluetoothDevice
import com.selnetec.flutter_xiaolu_plugin.models.MyScanStateResult
import com.selnetec.flutter_xiaolu_plugin.models.ScanStateResult
import com.selnetec.flutter_xiaolu_plugin.models.SdkResult
import com.selnetec.flutter_xiaolu_plugin.models.XiaoluConnectState
import com.selnetec.flutter_xiaolu_plugin.utils.JsonUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.sendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import java.util.ArrayList
import java.util.HashMap

/** FlutterXiaoluPlugin */
class FlutterXiaoluPlugin: FlutterPlugin, MethodCallHandler,Application.ActivityLifecycleCallbacks, ActivityAware {

  /**
   * Passed to MyLifecycleOwner.setStart and setStop in autoConnect, so it brackets the time the
   * scan results are observed.
   */
  private val observer = PluginLifecycleObserver()

  /**
   * Set only when connect reaches CONNECTED. disconnect reads it and reports error "-1" to Dart
   * while it is null.
   */
  private var client : CardClient?= null

  /**
   * Both channel names are built from NAMESPACE, so the Dart side must use the same "/method" and
   * "/state" suffixes. channel and stateChannel are companion fields, so each attach overwrites
   * what an earlier engine set.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    oldPlugin = false
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, NAMESPACE + "/method")
    channel.setMethodCallHandler(this)
    stateChannel = EventChannel(flutterPluginBinding.binaryMessenger, NAMESPACE + "/state")
    stateChannel.setStreamHandler(stateHandler)
  }

  /**
   * Some branches answer at once with a placeholder and deliver the real value later as a separate
   * Dart method call, such as CardTime, AutoRecordEnabled, ScanResult or connectResult. Others
   * hand result to a coroutine, which answers when the card replies or a timeout ends the wait.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if (call.method == "getBlueTooth") {
      result.success(mBluetoothAdapter.isEnabled)
    } else if (call.method == "openBlueToothListener") { //监听蓝牙状态
      try {
        // Does nothing while a receiver is already held, so repeated calls still answer true.
        registerBOperationReceiver()
        result.success(true)
      } catch (e: Throwable) {
        result.success(false)
      }
    } else if (call.method == "removeBlueToothListener") {
      try {
        // Clearing the field lets a later openBlueToothListener register a fresh receiver. Without
        // an attached activity, the field is still cleared.
        if (FlutterXiaoluPlugin.btOperationReceiver != null) {
          activity?.unregisterReceiver(FlutterXiaoluPlugin.btOperationReceiver)
          FlutterXiaoluPlugin.btOperationReceiver = null
        }
        result.success(true)
      } catch (e: Throwable) {
        result.success(false)
      }
    } else if (call.method == "openBlueTooth") {
      Log.d(TAG, "--------请求打开蓝牙------------")
      val enabler = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
      // Needs an attached activity. Request code 102 reaches ActivityResultHandler, which returns
      // false for every code.
      ActivityCompat.startActivityForResult(activity!!, enabler, REQUEST_CODE_OPEN_BLUETOOTH, null)
      // The adapter's state arrives later through "BlueToothEnable", as the scan results do.
      result.success(null)
    } else if (call.method == "startScan") {
      Log.d(TAG, "--------------------开始扫描------------------------")
      // Set before the scan starts, so its timeout is 30 s even after a connect set 10000.
      SCAN_TIME = 30000
      // startScan may instead request the location permission or raise the openBluetooth event and
      // return without scanning. Dart gets null either way.
      startScan()
      result.success(null)
    } else if (call.method == "stopScan") {
      Log.d(TAG, "--------------------停止扫描------------------------")
      stopScan()
      result.success(null)
    } else if (call.method == "connect") {
      // The argument must be a String, or the cast throws before any reply is sent.
      val sn = call.arguments as String
      Log.d(TAG, "--------------------开始连接----------($sn)--------------")
      // Shortens the scan window for the case where beginConnect has to scan first: startScan
      // reads SCAN_TIME, so that scan times out after 10 s.
      SCAN_TIME = 10000
      beginConnect(sn)
      result.success(null)
    } else if (call.method == "disconnect") {
      // disconnect answers result itself.
      disconnect(result)
    } else if (call.method == "currentState") {
      // connecting takes priority over the last conflated connection state, so a connect in
      // progress reports STATE_CONNECTING even while an earlier CONNECTED value is still held.
      // valueOrNull is null until some state has been sent, which gives DISCONNECTED.
      val state = when {
        connecting -> XiaoluConnectState.STATE_CONNECTING
        connectionStateChannel.valueOrNull?.state == ConnectionState.CONNECTED -> XiaoluConnectState.STATE_CONNECTED
        else -> XiaoluConnectState.STATE_DISCONNECTED
      }
      // Dart receives the enum constant's name, for example "STATE_CONNECTED".
      result.success(state.name)
    } else if (call.method == "getRecordState") {
      getRecordState(result)
    } else if (call.method == "stopRecord") {
      stopRecord(result)
    } else if (call.method == "startRecord") {
      startRecord(result)
    } else if (call.method == "getCardInfo") {
      val sn = call.arguments as String
      Log.d(TAG, "------------getCardInfo-----------$sn")
      // Once set, a later successful connect also calls getCardInfo(null), so the info is fetched
      // again after each reconnect.
      cardInfoGet = true
      getCardInfo(sn)
      result.success(null)
    } else if (call.method == "getNewestFileName") {
      Log.d(TAG, "------------getNewestFileName-----------")
      // Dart always gets "" here. The actual work runs later in showNewestFileName.
      getNewestFile()
      result.success("")
    } else if (call.method == "getCardTime") {
      val sn = call.arguments as String
      Log.d(TAG, "------------getCardTime-----------$sn")
      getCardTime()
      // The 0 is a placeholder. The real value comes through the CardTime method call, as 0 if the
      // query times out.
      result.success(0)
    } else if (call.method == "isAutoRecordEnabled") {
      val sn = call.arguments as String
      Log.d(TAG, "------------isAutoRecordEnabled-----------$sn")
      isAutoRecordEnabled()
      // The true is a placeholder. The real value comes through the AutoRecordEnabled method call.
      result.success(true)
    } else if (call.method == "setCardTime") {
      // Here the argument is an Int, and setCardTimeCoroutine receives result to answer.
      val sn = call.arguments as Int
      Log.d(TAG, "------------setCardTime-----------$sn")
      setCardTime(sn, result)
    } else if (call.method == "setAutoRecordEnabled") {
      // Here the argument must be a Boolean.
      val sn = call.arguments as Boolean
      Log.d(TAG, "------------setAutoRecordEnabled-----------$sn")
      setAutoRecordEnabled(sn, result)
    }
  }

  /**
   * Dispatchers.Main.immediate runs the coroutine at once in the caller's frame when called on the
   * main thread, up to its first suspension.
   */
  private fun getNewestFile() {
    GlobalScope.launch(Dispatchers.Main.immediate) { showNewestFileName() }
  }


  /**
   * Pages of 100 are read one after another until one is not full. Example: with 250 files, two
   * full pages are read, then the 50-entry page, and its last name is returned. With exactly 200
   * files, the page after the second full one is empty, so the second page's last name is
   * returned. A failed read of the first page gives "", since its data is null.
   */
  internal suspend fun getNewestName(controller: FileController, dirName: String, page: Int): String {
    val pageSize = 100
    // A failed read or an empty page ends this level with "". The caller one level up then falls
    // back to its own page.
    val fileList = getFileAll(controller, dirName, page,pageSize).data
    if(fileList==null || fileList.list==null || fileList.list.isEmpty()) {
      return ""
    }

    // a page that is not full is the last one, so its last entry is the newest file
    if(fileList.list.size < pageSize) {
      return fileList.list[fileList.list.lastIndex].name
    }
    // Each full page adds one level of recursion. For example, 1,000 files need 11 calls: ten full
    // pages and one empty page, whose "" makes the tenth page's last name the result.
    return getNewestName(controller,dirName, page + 1).ifEmpty { fileList.list[fileList.list.lastIndex].name }
  }

  /**
   * Suspends until the SDK calls back. Only one of the two callbacks may fire, and only once,
   * because resuming a continuation twice throws. FileAllCallback reads error 32 (no such folder)
   * as an empty list and passes any other code on.
   */
  internal suspend fun getFileAll(controller: FileController, dirName: String, page: Int, pageSize: Int) = suspendCoroutine<SdkResult<CardFileList>> { continuation ->
    controller.getCardFiles(dirName, page, pageSize, FileAllCallback(continuation))
  }

  /**
   * Dart gets null if no settings controller is found within 5 s. Otherwise it gets the data of
   * the start command, which can itself be null.
   */
  private fun startRecord(result: Result) {
      GlobalScope.launch(Dispatchers.Main.immediate) {
        val controller = getSettingsController()
        if (controller==null) return@launch result.success(null)
        val cardSettings = CardSettingsControllerImpl(controller)
        result.success(cardSettings.startRecord().data)
      }
    }

  /**
   * Same flow as startRecord, with the stop command.
   */
  private fun stopRecord(result: Result) {
      GlobalScope.launch(Dispatchers.Main.immediate) {
        val controller = getSettingsController()
        if(controller == null) return@launch result.success(null)
        val cardSettings = CardSettingsControllerImpl(controller)
        result.success(cardSettings.stopRecord().data)
      }
    }

  /**
   * Two 5 s limits apply one after the other: up to 5 s to get the controller, then up to 5 s for
   * the query, and a query timeout gives 0. If no controller is found, no CardTime call is made,
   * and Dart keeps only the 0 placeholder.
   */
  private fun getCardTime() {
        GlobalScope.launch(Dispatchers.Main.immediate) {

          val controller = getSettingsController()
          if (controller == null) return@launch
          val cardSettings = CardSettingsControllerImpl(controller)
          val cardTime: Int = withTimeoutOrNull(5000) {
                queryCardTime(cardSettings)
            } ?: 0
          Log.d(TAG, "工牌时间： $cardTime")
          invokeMethodUIThread("CardTime", cardTime)
        }
    }

    private fun setCardTime(time: Int, result: Result) {
        GlobalScope.launch(Dispatchers.Main.immediate) { setCardTimeCoroutine(time, result) }
    }

    /**
     * A query timeout defaults to true, the same default getCardInfoJson uses for this field. No
     * AutoRecordEnabled call is made if the controller lookup fails.
     */
    private fun isAutoRecordEnabled() {
      GlobalScope.launch(Dispatchers.Main.immediate) {
          val controller = getSettingsController()
          if (controller == null) return@launch
          val cardSettings = CardSettingsControllerImpl(controller)
          val isEnabled: Boolean = withTimeoutOrNull(5000) {
                isAutoRecordEnabledOrDefault(cardSettings)
            } ?: true
          Log.d(TAG, "工牌是否开机自动录音： $isEnabled")
          invokeMethodUIThread("AutoRecordEnabled", isEnabled)
        }
    }

  private fun setAutoRecordEnabled(enabled: Boolean, result: Result) {
        // Inside launch, a plain this would be the coroutine scope, so the plugin is named
        // explicitly.
        GlobalScope.launch(Dispatchers.Main.immediate) { setAutoRecordEnabledAndReply(this@FlutterXiaoluPlugin, enabled, result) }
    }

  /**
   * Unlike getCardTime, the value goes back through result: null when there is no controller, 0
   * when the query times out.
   */
  private fun getRecordState(result: Result) {
      GlobalScope.launch(Dispatchers.Main.immediate) {
        val controller = getSettingsController()
        if (controller==null) return@launch result.success(null)
        val cardSettings = CardSettingsControllerImpl(controller)
        val state: Int = withTimeoutOrNull(5000) {
          queryRecordState(cardSettings)
        } ?: 0
        Log.d(TAG, "工牌是否正在录音： $state")
        result.success(state)

      }
    }

  /**
   * sn is null when connect calls this after a successful connect.
   */
  private fun getCardInfo(sn: String?) {
        GlobalScope.launch(Dispatchers.Main.immediate) { sendCardInfo(sn) }
    }

  /**
   * The sixteen queries are made one after another. A field whose data is null takes a default
   * ("", 0, true or false) instead of ending the whole read, so one failed query still yields
   * JSON. deviceType is copied as is, with no default.
   */
  internal suspend fun getCardInfoJson(settingsController: CardSettingsControllerImpl): String {
        val cardInfo = CardInfo()
        cardInfo.deviceType = settingsController.getDeviceType().data
        cardInfo.deviceSn = settingsController.getDeviceSn().data ?: ""
        cardInfo.bindUser = settingsController.getBindUser().data ?: ""
        cardInfo.batteryLevel = settingsController.getBatteryLevel().data ?: 0
        cardInfo.firmwareVersion = settingsController.getFirmwareVersion().data ?: ""
        cardInfo.totalSpace = settingsController.getTotalSpace().data ?: 0
        cardInfo.availableSpace = settingsController.getAvailableSpace().data ?: 0
        cardInfo.usedSpace = settingsController.getUsedSpace().data ?: 0
        cardInfo.recordMode = settingsController.getRecordMode().data ?: 0
        cardInfo.recordState = settingsController.getRecordState().data ?: 0
        cardInfo.audioFormat = settingsController.getAudioFormat().data ?: 0
        cardInfo.cardTime = settingsController.getCardTime().data ?: 0
        cardInfo.autoRecordEnabled = settingsController.isAutoRecordEnabled().data ?: true
        cardInfo.recordingLedShown = settingsController.isRecordingLedShown().data ?: true
        cardInfo.keepOriginalFile = settingsController.isKeepOriginalFile().data ?: false
        cardInfo.uMode = settingsController.isUMode().data ?: false
        return JsonUtil.serialize(cardInfo)
  }

  /**
   * Example: sn "AB98765432" gives the suffix "5432", and a scanned device named "Badge_5432"
   * matches. A serial shorter than four characters is used whole as the suffix.
   */
  fun beginConnect(sn: String) {
        Log.d(TAG, "开始连接设备")
        // devices are matched by the last four characters of the serial number
        var suffix: String = sn
        if (sn.length >= 4) {
          suffix = sn.substring(sn.length - 4, sn.length)
        }
        if(scanStateList.isNotEmpty()) {
          scanStateList.forEach { scanState ->
            if(scanState.device != null && scanState.device.name != null && scanState.device.name.isNotBlank()) {
              if(scanState.device.name.endsWith(suffix)) {
                connecting = true
                Log.d(TAG, "有设备信息，直接开始连接")
                connect(scanState.device)
                // forEach is inline, so this return leaves beginConnect itself and skips the
                // autoConnect fallback.
                return
              }
            } else {
              Log.d(TAG, "扫描设备信息有误" + scanState.device)
            }
          }
        }
        Log.d(TAG, "没有设备信息，需要先扫描")
        // Reached when the list is empty or no named device ends with the suffix. autoConnect gets
        // the suffix, not the full serial.
        autoConnect(suffix);
    }

  internal suspend fun getSettingsController(): SettingsController? {
      // Both lookups give up after 5 s and return null, and every caller treats null as having no
      // card to talk to.
      return withTimeoutOrNull(5000) {
        lookupSettingsController()
      }
    }

  suspend fun getFileController(): FileController? {
      return withTimeoutOrNull(5000) {
        lookupFileController()
      }
    }

  /**
   * Connects to the first scanned device whose name ends with sn, once no connect is in progress.
   * The observer is removed here only on a match. onChanged ignores its argument and reads
   * scanStateList directly, which is the same list object the LiveData holds.
   */
  private fun autoConnect(sn: String) {
      val liveData = scanResult;
      val lifecycleOwner = MyLifecycleOwner()
      lifecycleOwner.setStart(observer)
      // startScan publishes the cleared list first. Since LiveData delivers its current value to a
      // newly active observer, the first onChanged sees an empty list.
      startScan()
      liveData.observe(lifecycleOwner, object : Observer<List<ScanStateResult>> {
        override fun onChanged(results: List<ScanStateResult>) {
          if (scanStateList.isNotEmpty()) {
            scanStateList.forEach { scanState ->
              if(scanState.device != null && scanState.device.name != null && scanState.device.name.isNotBlank()) {
                if (scanState.device.name.endsWith(sn)) {
                  if (!connecting) {
                    Log.e(TAG, "autoConnect")
                    // connect sets connecting, so any later device in this same pass that also
                    // matches is only logged.
                    connect(scanState.device)
                    lifecycleOwner.setStop(observer)
                    liveData.removeObservers(lifecycleOwner)
                    // Cleared here as well, because the class's stopScan skips this step when
                    // scanning is not true.
                    handler.removeCallbacks(timeoutAction)
                    Log.d(TAG, "自动连接成功，停止扫描，移除观察")
                  } else {
                    Log.d(TAG, "----设备已经处于正在连接状态 " + scanState.device.name)
                  }
                }
              } else {
                Log.d(TAG, "忽略结果")
              }
            }
          }
        }
      })
    }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is removed. The stream handler and the companion state stay as they
    // are.
    channel.setMethodCallHandler(null)
  }

  override fun onDetachedFromActivity() {
    // Reuses the config-change cleanup to unregister the receiver while the activity is still
    // known, since unregistering needs that activity.
    onDetachedFromActivityForConfigChanges()
    FlutterXiaoluPlugin.activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Both listeners are companion objects that return false, so Flutter passes activity and
    // permission results on to other listeners.
    FlutterXiaoluPlugin.activity = binding.activity
    binding.addActivityResultListener(com.selnetec.flutter_xiaolu_plugin.ActivityResultHandler)
    binding.addRequestPermissionsResultListener(com.selnetec.flutter_xiaolu_plugin.RequestPermissionsHandler)
  }

  override fun onActivityPaused(activity: Activity) {

  }

  override fun onActivityStarted(activity: Activity) {

  }

  override fun onActivityDestroyed(activity: Activity) {

  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

  }

  override fun onActivityStopped(activity: Activity) {

  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

  }

  override fun onActivityResumed(activity: Activity) {

  }

  /**
   * The receiver was registered on this activity, so it must be unregistered before the activity
   * goes away. Otherwise Android reports a leaked receiver.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    if (FlutterXiaoluPlugin.btOperationReceiver != null) {
      activity?.unregisterReceiver(FlutterXiaoluPlugin.btOperationReceiver)
      FlutterXiaoluPlugin.btOperationReceiver = null
    }
  }

  /**
   * Inside the class, this member takes priority over the companion's stopScan. onMethodCall and
   * connect therefore stop the scanner only while scanning is true.
   */
  private fun stopScan() {
    Log.e(TAG, "停止扫描")
    if (scanning.value == true) {
      scanning.value = false
      handler.removeCallbacks(timeoutAction)
      mBluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
    }
  }

  /**
   * Holds all scan, connection and channel state, so every plugin instance shares one scan list,
   * one activity and one set of controller channels.
   */
  companion object {
    /**
     * Request codes passed to the enable-Bluetooth and permission requests.
     */
    internal const val REQUEST_CODE_OPEN_BLUETOOTH = 102
    internal const val CODE_REQUEST_PERMISSION = 103
    private var activity: Activity? = null
    private var btOperationReceiver: BroadcastReceiver? = null

    internal lateinit var channel: MethodChannel

    /**
     * Set by the getCardInfo call from Dart. While true, every successful connect fetches the card
     * info again.
     */
    internal var cardInfoGet: Boolean = false

    /**
     * Set to true only by registerWith.
     */
    private var oldPlugin = false
    private lateinit var stateChannel: EventChannel
    /**
     * Set while Dart listens on the state channel. sinkSuccess sends events to it.
     */
    internal var stateSink: EventChannel.EventSink? = null
    internal var TAG = "FlutterBluePlugin"
    private var NAMESPACE = "plugins.wxb.com/flutter_xiaolu_plugin"

    /**
     * Scan timeout in milliseconds. The startScan branch sets it to 30000 and the connect branch
     * to 10000.
     */
    internal var SCAN_TIME: Long = 30000
    /**
     * Values of ScanStateResult.state: NONE when a device is found, CONNECTING while connect runs,
     * then SUCCESS or FAILURE once connectXiaolu returns.
     */
    const val STATE_NONE = 0
    const val STATE_CONNECTING = 1
    const val STATE_CONNECT_SUCCESS = 2
    const val STATE_CONNECT_FAILURE = 3
    internal val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Bound to the main looper, so the scan timeout runs on the main thread, where the LiveData
     * value setters may be used.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null before the first scan. Every check compares it with true, so null counts as not
     * scanning.
     */
    internal val scanning = MutableLiveData<Boolean>()
    internal var connecting = false;
    /**
     * Deduplicated by device address. scanStateLiveData holds this same list object, so each
     * republish hands observers the list as it was changed in place.
     */
    internal val scanStateList = ArrayList<ScanStateResult>()
    private val scanStateLiveData: MutableLiveData<List<ScanStateResult>> = MutableLiveData()
    private val scanResultMsg = MutableLiveData<Event<String>>()
    private val openBluetooth = MutableLiveData<Event<Boolean>>()
    internal val timeoutEmpty = MutableLiveData<Event<Boolean>>()
    val scanResult: LiveData<List<ScanStateResult>>
      get() = scanStateLiveData
    /**
     * Low-latency mode reports devices fastest, at the cost of more power.
     */
    private val scanSettings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .build()

    val connectionState: Flow<CardConnectionState>
      get() {
        return connectionStateChannel.asFlow()
      }
    /**
     * Conflated, so only the newest state is kept, and a new collector of connectionState gets
     * that value first.
     */
    internal val connectionStateChannel = ConflatedBroadcastChannel<CardConnectionState>()

    @FlowPreview
    val settingsController: Flow<SettingsController?>
      get() {
        return settingsControllerChannel.asFlow()
      }
    /**
     * connect sends a controller here on success and null on failure. fileControllerChannel below
     * works the same way.
     */
    internal val settingsControllerChannel = ConflatedBroadcastChannel<SettingsController?>()

    val fileController: Flow<FileController?>
      get() {
        return fileControllerChannel.asFlow()
      }
    internal val fileControllerChannel = ConflatedBroadcastChannel<FileController?>()

    private val stateHandler: EventChannel.StreamHandler = object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        stateSink = eventSink
      }

      override fun onCancel(arguments: Any?) {
        stateSink = null
      }
    }

    // runs when a scan has been going on for SCAN_TIME
    private val timeoutAction: Runnable = TimeoutActionRunnable


    /**
     * Returning false tells Flutter this listener did not handle the permission result.
     */
    object RequestPermissionsHandler : PluginRegistry.RequestPermissionsResultListener {
      override fun onRequestPermissionsResult(requestCode:  Int, permissions:  Array<String>, grantResults: IntArray): Boolean {
        return false
      }
    }

    /**
     * Returning false leaves the activity result, including request code 102, to other listeners.
     */
    object ActivityResultHandler : PluginRegistry.ActivityResultListener {
      override fun onActivityResult(requestCode:  Int, resultCode:  Int, data:  Intent?): Boolean {
        return false
      }
    }

    /**
     * Registration for the older embedding. It builds its own plugin instance and takes the
     * activity from the registrar at once, instead of waiting for onAttachedToActivity.
     */
    @JvmStatic fun registerWith(registrar: PluginRegistry.Registrar) {
      oldPlugin = true
      channel = MethodChannel(registrar.messenger(), "$NAMESPACE/method")
      stateChannel = EventChannel(registrar.messenger(), "$NAMESPACE/state")

      val plugin = FlutterXiaoluPlugin()

      channel.setMethodCallHandler(plugin)

      stateChannel.setStreamHandler(stateHandler)

      activity = registrar.activity()

      registrar.addActivityResultListener(RegisterWithActivityResultListener)
      registrar.addRequestPermissionsResultListener(RegisterWithRequestPermissionsListener)
    }

    internal fun invokeMethodUIThread(name: String, data: Any?) {
      // Dropped without a call while no activity is attached.
      activity?.runOnUiThread(InvokeMethodUiThreadRunnable(name, data))
    }

    internal fun sinkSuccess(data: Any?) {
      // Sends through stateSink on the UI thread. Dropped while no activity is attached.
      activity?.runOnUiThread(SinkSuccessRunnable(data))
    }

    internal fun startScan() {
      Log.e(TAG, "扫描设备...")
      // checkPermission dereferences activity, so an activity must be attached before a scan.
      if (!checkPermission()) {
        Log.e(TAG, "扫描设备...请求权限")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          val list = listOf(Manifest.permission.ACCESS_FINE_LOCATION)
          // Returns without scanning. A later startScan scans once the permission has been
          // granted.
          activity?.requestPermissions(list.toTypedArray(), CODE_REQUEST_PERMISSION)
        }
        return
      }
      if (mBluetoothAdapter.isEnabled) {
        // A scan already running on this callback is stopped first, because starting a callback
        // that is already in use fails with SCAN_FAILED_ALREADY_STARTED.
        if (scanning.value != true) {
          scanning.value = true
        } else {
          mBluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
        }
        // Each scan starts from an empty list, which also resets every device's connect state to
        // none.
        scanStateList.clear()
        scanStateLiveData.value = scanStateList
        mBluetoothAdapter.bluetoothLeScanner.startScan(listOf(XiaoLuSdk.getCardScanFilter()), scanSettings, scanCallback)
        handler.removeCallbacks(timeoutAction)
        // The timeout is re-armed on every start. For example, after connect set SCAN_TIME to
        // 10000, timeoutAction runs 10 s later unless stopScan or an autoConnect match removes it
        // first.
        handler.postDelayed(timeoutAction, SCAN_TIME)
      } else {
        // Bluetooth is off, so no scan is started. Observers of openBluetooth get a one-shot event
        // instead.
        openBluetooth.value = Event(true)
      }
    }

    internal fun stopScan() {
      Log.e(TAG, "停止扫描")
      if (scanning.value == true) {
        scanning.value = false
        handler.removeCallbacks(timeoutAction)
        mBluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
      } else {
        // stop the scanner regardless of the scanning flag
        mBluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
      }
    }

    /**
     * Only fine location is checked. This is the permission startScan requests when the check
     * fails.
     */
    private fun checkPermission(): Boolean {
      if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        return true
      }
      return false
    }

    /**
     * Skips results without a device name. A known address only gets its rssi updated. A new
     * address is added with STATE_NONE. After any accepted result, the whole list is sent to Dart
     * as JSON, so Dart always gets the full list, not one device.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult?) {
        Log.d(TAG, "回调状态$callbackType")
        Log.d(TAG, "扫描初始结果\n $result")
        val device = result?.getDevice()

        var found = false
        if (result != null && device != null && !device.name.isNullOrBlank()) {
          for (s in scanStateList) {
            if (s.device.address == device.address) {
              ///设备有更新
              s.rssi = result.rssi
              found = true
              break
            }
          }
          if (!found) {
            scanStateList.add(ScanStateResult(device, STATE_NONE, result.rssi))
          }

          scanStateLiveData.value = scanStateList

          // BluetoothDevice cannot be serialized directly, so its fields are copied into
          // MyBluetoothDevice first.
          val scanStateResult = ArrayList<MyScanStateResult>()
          scanStateList.forEach {
            scanStateResult.add(MyScanStateResult(MyBluetoothDevice(it.device.bondState, it.rssi,
                                                                    it.device.address, it.device.name,
                                                                    it.device.type), it.state, it.rssi))
          }

          val json  = JsonUtil.serialize(scanStateResult)
          Log.d(TAG, "扫描结果\n $json")
          invokeMethodUIThread("ScanResult", json)
        } else {
          Log.d(TAG, "ignore scan result: $callbackType, $result")
        }
      }

      override fun onScanFailed(errorCode: Int) {
        // Observers get the error code through scanResultMsg. The scan timeout is not cancelled
        // here.
        scanning.value = false
        scanResultMsg.value = Event("扫描出现错误: $errorCode")
      }
    }

    /**
     * Listens for adapter on/off and ACL connect/disconnect broadcasts.
     */
    private fun registerBOperationReceiver() {
      if (btOperationReceiver == null) {
        try {
          btOperationReceiver = BOperationReceiver()
        } catch (t: Throwable) {
          Log.e(TAG, "创建蓝牙状态广播失败---$t")
        }
        val intent = IntentFilter()
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        try {
          activity!!.registerReceiver(btOperationReceiver, intent)
        } catch (t: Throwable) {
          Log.e(TAG, "监听广播失败---$t")
          // Not registered: a later call tries again, and openBlueToothListener answers false.
          btOperationReceiver = null
          throw t
        }
      }
    }

    @SuppressLint("MissingPermission")
    internal fun parseDevice2Map(device: BluetoothDevice?): HashMap<String, Any> {
      val deviceMap = HashMap<String, Any>()
      if (device != null) {
        try {
          deviceMap.put("name", device.name)
          deviceMap.put("address", device.address)
          deviceMap.put("bondState", device.bondState)
          val bluetoothClass = device.bluetoothClass

          val majorDeviceClass = bluetoothClass.majorDeviceClass
          val deviceClass = bluetoothClass.deviceClass
          deviceMap.put("majorClass", majorDeviceClass)
          deviceMap.put("deviceClass", deviceClass)

          // requires API 18+
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            deviceMap.put("type", device.type)
          }

          // requires API 15+
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // bonded uuids
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
              val uuids = ArrayList<String>()
              val uuidsArray = device.uuids
              if (uuidsArray != null && uuidsArray.isNotEmpty()) {
                for (parcelUuid in uuidsArray) {
                  if (parcelUuid != null && parcelUuid.uuid != null) {
                    uuids.add(parcelUuid.uuid.toString())
                  }
                }
              }
              deviceMap.put("uuids", uuids)
            }
          }

        } catch (t: Throwable) {
          Log.d(TAG, t.message + "", t)
        }
      }
      return deviceMap
    }
  }

  /**
   * Waits up to 20 s for the state. On timeout the client is disconnected and DISCONNECTED is
   * returned together with that client.
   */
  suspend fun connectXiaolu(device: BluetoothDevice): CardConnectionState {
    val client = XiaoLuSdk.connectCardDevice(activity, device)
    val cardState = withTimeoutOrNull(20000) {
      connectXiaoluState(device)
    }
    if(cardState==null) {
      client.disconnect()
    }
    return cardState ?: CardConnectionState(client,ConnectionState.DISCONNECTED)
  }

  /**
   * Stops scanning, marks connecting, tells Dart through the state sink, and registers the SDK
   * state callback before the SDK connect starts. After connectXiaolu returns, it stores the
   * client, publishes the controllers, updates the device's entry in the scan list and reports
   * connectResult to Dart.
   */
  private fun connect(device: BluetoothDevice) {
    Log.e(TAG, "开始连接")
    stopScan()
    connecting = true
    sinkSuccess(XiaoluConnectState.STATE_CONNECTING.name)
    // Registered before connecting, so state changes during the connect reach CardStateCallback.
    initStateCallBack()

    GlobalScope.launch(Dispatchers.Main.immediate) {
      // The device is in scanStateList here. A startScan during the wait below clears and refills
      // the list, so the index is looked up again afterwards.
      var index = scanStateList.indexOfFirst { it.device.address == device.address }
      scanStateList[index] = scanStateList[index].copy(state = STATE_CONNECTING)
      scanStateLiveData.value = scanStateList
      val connectState = connectXiaolu(device);
      var bleCardDevice: BleCardDevice? = null
      var stateCode = STATE_NONE
      when(connectState.state) {
        ConnectionState.CONNECTED -> {
          Log.e(TAG, "连接成功")
          stateCode = STATE_CONNECT_SUCCESS
          client = connectState.card
          bleCardDevice = BleCardDevice(device.address,device.name?:"","晓录工牌", System.currentTimeMillis())
          // A conflated channel never suspends a sender, so sendBlocking returns at once.
          fileControllerChannel.sendBlocking(connectState.card.getFileController());
          settingsControllerChannel.sendBlocking(connectState.card.getSettingsController())
          if(cardInfoGet) {
            getCardInfo(null)
          }
        }
        else -> {
          Log.e(TAG, "连接失败")
          stateCode = STATE_CONNECT_FAILURE
          fileControllerChannel.sendBlocking(null);
          settingsControllerChannel.sendBlocking(null)
        }
      }
      Log.d(TAG, "连接设备结果----" + stateCode)
      index = scanStateList.indexOfFirst { it.device.address == device.address }
      // The device may be gone from the list if a new scan started meanwhile. Then its entry is
      // left untouched.
      if (index >= 0) {
        scanStateList[index] = scanStateList[index].copy(state = stateCode)
        scanStateLiveData.value = scanStateList
      }

      // Dart gets the BleCardDevice as JSON on success and null on failure.
      if (stateCode == STATE_CONNECT_SUCCESS) {
        val json = JsonUtil.serialize(bleCardDevice)
        Log.d(TAG, "ble----" + json)
        invokeMethodUIThread("connectResult", json)
      } else {
        invokeMethodUIThread("connectResult", null)
      }
    }

  }

  private fun disconnect(result: Result) {
    Log.d(TAG, "disconnect")
    // client stays null until a connect has succeeded once.
    if(client == null) {
        result.error("-1","CardClient " + " is "+" null",null)
    } else {
      client?.disconnect()
      result.success(true)
    }
  }

  private fun initStateCallBack() {
    // Set again on every connect, each time with the same CardStateCallback object.
    XiaoLuSdk.setCardStateChangedCallback(CardStateCallback)
  }
}
