package com.selnetec.flutter_xiaolu_plugin

import com.selnetec.flutter_xiaolu_plugin.models.SdkResult
import kotlinx.coroutines.flow.Flow

/**
 * Card settings and status calls. Every call except throughput suspends and wraps its value in an
 * SdkResult, which the caller has to unwrap. The Boolean setters for U mode, auto record, the
 * recording LED and keep-original-file return the setting as it stands after the call, so it can
 * differ from the value requested. setRecordMode, setCardTime, setBindUser, unbindUser and reset
 * instead return an operation result. startRecord and stopRecord return an Int status rather than
 * a Boolean. Record mode, card time and audio format are plain Ints, and no range is enforced at
 * this level. throughput is not suspending; it returns a Flow of Int values shaped by its interval
 * and size arguments.
 */
interface CardSettingsController {
    /**
     * 获取 U 盘模式
     * @return SdkResult<Boolean> 是否 U 盘模式
     */
    suspend fun isUMode(): SdkResult<Boolean>
    
    /**
     * 设置 U 盘模式
     * @param uMode U 盘模式
     * @return SdkResult<Boolean> 操作后的 U 盘模式
     */
    suspend fun setUMode(uMode: Boolean): SdkResult<Boolean>
    
    /**
     * 获取自动录音
     * @return SdkResult<Boolean> 自动录音
     */
    suspend fun isAutoRecordEnabled(): SdkResult<Boolean>
    
    /**
     * 启用或禁用自动录音
     * @param enabled 是否启用自动录音
     * @return SdkResult<Boolean> 操作后的自动录音
     */
    suspend fun setAutoRecordEnabled(enabled: Boolean): SdkResult<Boolean>
    
    /**
     * 获取录音指示灯是否显示
     * @return SdkResult<Boolean> 录音指示灯是否显示
     */
    suspend fun isRecordingLedShown(): SdkResult<Boolean>
    
    /**
     * 设置录音指示灯是否显示
     * @param shown 是否显示录音指示灯
     * @return SdkResult<Boolean> 操作后的录音指示灯是否显示
     */
    suspend fun setRecordingLedShown(shown: Boolean): SdkResult<Boolean>
    
    /**
     * 获取是否保留原文件
     * @return SdkResult<Boolean> 是否保留原文件
     */
    suspend fun isKeepOriginalFile(): SdkResult<Boolean>
    
    /**
     * 设置是否保留原文件
     * @param keep 是否保留原文件
     * @return SdkResult<Boolean> 操作后的保留原文件
     */
    suspend fun setKeepOriginalFile(keep: Boolean): SdkResult<Boolean>
    
    /**
     * 获取录音模式
     * @return SdkResult<Int> 录音模式
     */
    suspend fun getRecordMode(): SdkResult<Int>
    
    /**
     * 设置录音模式
     * @param mode 录音模式
     * @return SdkResult<Boolean> 操作结果
     */
    suspend fun setRecordMode(mode: Int): SdkResult<Boolean>
    
    /**
     * 获取卡时间
     * @return SdkResult<Int> 卡时间
     */
    suspend fun getCardTime(): SdkResult<Int>
    
    /**
     * 设置卡时间
     * @param time 卡时间
     */
    suspend fun setCardTime(time: Int): SdkResult<Boolean>
    
    /**
     * 获取音频格式
     * @return SdkResult<Int> 音频格式
     */
    suspend fun getAudioFormat(): SdkResult<Int>
    
    /**
     * 获取录音状态
     * @return SdkResult<Int> 录音状态
     */
    suspend fun getRecordState(): SdkResult<Int>
    
    /**
     * 开始录音
     * @return SdkResult<Int> 操作结果状态
     */
    suspend fun startRecord(): SdkResult<Int>
    
    /**
     * 停止录音
     * @return SdkResult<Int> 操作结果状态
     */
    suspend fun stopRecord(): SdkResult<Int>
    
    /**
     * 获取电池电量
     * @return SdkResult<Int> 电池电量
     */
    suspend fun getBatteryLevel(): SdkResult<Int>
    
    /**
     * 获取可用空间
     * @return SdkResult<Int> 可用空间
     */
    suspend fun getAvailableSpace(): SdkResult<Int>
    
    /**
     * 获取总空间
     * @return SdkResult<Int> 总空间
     */
    suspend fun getTotalSpace(): SdkResult<Int>
    
    /**
     * 获取已用空间
     * @return SdkResult<Int> 已用空间
     */
    suspend fun getUsedSpace(): SdkResult<Int>
    
    /**
     * 获取设备类型
     * @return SdkResult<String> 设备类型
     */
    suspend fun getDeviceType(): SdkResult<String>
    
    /**
     * 获取设备序列号
     * @return SdkResult<String> 设备序列号
     */
    suspend fun getDeviceSn(): SdkResult<String>
    
    /**
     * 获取固件版本
     * @return SdkResult<String> 固件版本
     */
    suspend fun getFirmwareVersion(): SdkResult<String>
    
    /**
     * 获取绑定用户
     * @return SdkResult<String> 绑定用户
     */
    suspend fun getBindUser(): SdkResult<String>
    
    /**
     * 设置绑定用户
     * @param name 绑定用户的名称
     * @return SdkResult<Boolean> 操作结果
     */
    suspend fun setBindUser(name: String): SdkResult<Boolean>
    
    /**
     * 解绑绑定用户
     * @return SdkResult<Boolean> 操作结果
     */
    suspend fun unbindUser(): SdkResult<Boolean>
    
    /**
     * 初始化卡
     * @return SdkResult<Boolean> 操作结果
     */
    suspend fun reset(): SdkResult<Boolean>
    
    /**
     * 吞吐量数据流
     * @param interval 间隔
     * @param size 大小
     * @return Flow<Int> 吞吐量
     */
    fun throughput(interval: Int, size: Int): Flow<Int>
}
