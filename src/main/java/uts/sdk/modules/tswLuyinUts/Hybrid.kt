/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM and hands each chunk, as little-endian bytes
 * encoded in Base64, to a caller-supplied callback on the main thread. A singleton holds the
 * shared state: the recording flag, the coroutine job, the AudioRecord, the callback, the audio
 * focus request and the AudioManager. The caller's thread, the IO coroutine and the focus listener
 * all read and write these fields. startRecordWithPCM sets the flag and launches the read loop.
 * stopRecordWithPCM clears the flag, cancels the job and releases the recorder, the focus and the
 * audio mode. The loop releases them itself when it ends while it still owns the recorder.
 */
package uts.sdk.modules.tswLuyinUts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 录音模块 Hybrid 层
 * 处理原生录音逻辑，通过回调返回PCM数据
 */
object Hybrid {
    private const val TAG = "TswLuyinUts"

    // 录音参数：16kHz采样率，单声道，16-bit PCM
    private const val SAMPLE_RATE = 16000 // 采样率
    private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO // 单声道
    private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT // 16-bit PCM
    /**
     * The platform minimum buffer size is doubled, so if it reports 1280 bytes, 2560 bytes are
     * requested.
     */
    private const val BUFFER_SIZE_FACTOR = 2 // 缓冲区大小因子

    // 录音状态
    private var isRecording = false
    private var recordingJob: Job? = null
    private var audioRecord: AudioRecord? = null
    private var pcmCallback: ((String) -> Unit)? = null
    private var audioFocusRequest: AudioFocusRequest? = null
     private var audioManager: AudioManager? = null

     /**
     * 测试方法：返回问候字符串
     */
    fun sayHi(): String {
        return "Hello, tsw-luyin-uts, I'm from Native!"
    }

    /**
     * 启动录音并实时返回PCM数据（Base64编码）
     * @param callback PCM数据回调，每次回调返回一段Base64编码的PCM数据
     */
    fun startRecordWithPCM(callback: (String) -> Unit) {
        // A second start is ignored, and the first callback stays in place.
        if (isRecording) {
            Log.w(TAG, "录音已在进行中")
            return
        }

        // On a missing context or permission the call returns without starting, and the callback
        // is never called.
        val context = UTSAndroid.getAppContext()
        if (context == null) {
            Log.e(TAG, "无法获取应用上下文")
            return
        }

        // 检查权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "录音权限未授权")
            return
        }

        pcmCallback = callback
        // Set before the job starts, so that a second start is ignored and a stop is not lost.
        isRecording = true

        // Each start creates a new IO scope; the job is kept so a stop can cancel it.
        recordingJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 初始化AudioManager
                audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager == null) {
                    Log.e(TAG, "无法获取AudioManager")
                    // The stop call cancels this same job, so the explicit return ends the block
                    // at once.
                    stopRecordWithPCM()
                    return@launch
                }

                // 音频属性和焦点策略
                val audioFocusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                val usage = AudioAttributes.USAGE_VOICE_COMMUNICATION // 语音通信使用
                val contentType = AudioAttributes.CONTENT_TYPE_SPEECH // 语音内容

                // 请求音频焦点
                audioFocusRequest = AudioFocusRequest.Builder(audioFocusGain)
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(contentType)
                        .build())
                    .setOnAudioFocusChangeListener { focusChange ->
                        when (focusChange) {
                            // Only a permanent focus loss stops recording; transient losses are
                            // ignored.
                            AudioManager.AUDIOFOCUS_LOSS -> {
                                Log.i(TAG, "失去音频焦点，停止录音")
                                stopRecordWithPCM()
                            }
                        }
                    }
                    .build()

                val focusResult = audioManager!!.requestAudioFocus(audioFocusRequest!!)
                // A refused focus request is only logged, and recording goes on.
                if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.w(TAG, "获取音频焦点失败")
                }

                // 设置音频模式为通信模式
                audioManager!!.setMode(AudioManager.MODE_IN_COMMUNICATION)

                // A negative error code from getMinBufferSize stays negative after doubling, and a
                // failure while building the recorder ends in the catch below.
                val bufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT
                ) * BUFFER_SIZE_FACTOR

                val record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 使用通信音频源
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize
                )
                audioRecord = record

                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord初始化失败")
                    stopRecordWithPCM()
                    return@launch
                }

                record.startRecording()
                Log.i(TAG, "录音开始，格式：16-bit PCM, 16000Hz, 单声道")

                // 1024 samples are 2048 bytes, about 64 ms of audio at 16 kHz.
                val buffer = ShortArray(1024)
                
                // A stop clears the flag and nulls the field, so the loop ends after the current
                // read returns.
                while (isRecording && audioRecord != null) {
                    val readResult = record.read(buffer, 0, buffer.size)
                    // Zero or negative read results, such as error codes, produce no callback, and
                    // the loop reads again.
                    if (readResult > 0) {
                        // 将ShortArray转换为byte数组（16-bit PCM）
                        val byteBuffer = ByteBuffer.allocate(readResult * 2)
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN) // 小端序
                        for (i in 0 until readResult) {
                            byteBuffer.putShort(buffer[i])
                        }
                        val pcmBytes = byteBuffer.array()
                        
                        // Base64编码
                        val base64Pcm = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)
                        
                        // 在主线程回调
                        withContext(Dispatchers.Main) {
                            pcmCallback?.invoke(base64Pcm)
                        }
                    }
                }
                // A stop that came before the record was set could not release it.
                if (audioRecord === record) {
                    // When a stop has already taken and released the recorder, the field no longer
                    // matches, and this second release is skipped.
                    record.release()
                    audioRecord = null
                    releaseAudioResources()
                }
            } catch (e: Exception) {
                Log.e(TAG, "录音启动失败: ${e.message}", e)
                // This stop does anything only while the flag is still set.
                stopRecordWithPCM()
            }
        }
    }

    /**
     * 释放音频资源
     */
    private fun releaseAudioResources() {
        // Focus is abandoned only when it was requested, and the mode is then put back to normal.
        audioFocusRequest?.let { focusRequest ->
            audioManager?.abandonAudioFocusRequest(focusRequest)
        }
        audioFocusRequest = null
        audioManager?.setMode(AudioManager.MODE_NORMAL)
        audioManager = null
    }

    /**
     * 停止录音
     */
    fun stopRecordWithPCM() {
        // This guard keeps a repeated stop from releasing resources twice.
        if (!isRecording) {
            Log.w(TAG, "录音未在进行中")
            return
        }

        isRecording = false

        try {
            // Cancellation takes effect only at the coroutine's next suspension point, and a read
            // that is blocking is not interrupted.
            recordingJob?.cancel()
            recordingJob = null

            audioRecord?.apply {
                // The recorder is stopped only if it initialized, but it is released in either
                // case.
                if (state == AudioRecord.STATE_INITIALIZED) {
                    stop()
                }
                release()
            }
            audioRecord = null
            pcmCallback = null

            releaseAudioResources()
            Log.i(TAG, "录音已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止录音失败: ${e.message}", e)
            // Even when stopping fails, the focus and the normal audio mode are still restored.
            releaseAudioResources()
        }
    }

}
