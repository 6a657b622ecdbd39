package com.selnetec.flutter_xiaolu_plugin.models

class CardInfo() {
    /**
     * Text fields default to null, but numbers and flags default to 0 or false, so unread values
     * look like real zero or off.
     */
    var deviceSn: String? = null //设备SN
    var firmwareVersion: String? = null //固件版本号
    var deviceType: String? = null //设备型号
    var batteryLevel: Int? = null //剩余电量
    var totalSpace: Int? = 0 //总存储空间
    var availableSpace: Int? = 0 //剩余存储空间
    var usedSpace: Int? = 0 //已使用存储空间
    var recordMode: Int? = 0 //录音模式
    var recordState: Int? = 0 //录音状态
    var audioFormat: Int? = 0 //音频格式
    var cardTime: Int? = 0 //工牌时间
    var autoRecordEnabled: Boolean? = false //自动录音
    var recordingLedShown: Boolean? = false //录音LED灯
    var keepOriginalFile: Boolean? = false //保存原始文件
    var uMode: Boolean? = false //U盘模式
    var bindUser:String? = null //绑定用户
}
