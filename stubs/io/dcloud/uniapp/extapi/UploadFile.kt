// Stand-in for uni-app's uni.uploadFile (io.dcloud.uniapp.extapi): a real multipart/form-data POST with OkHttp.
// The file goes under the part `name`, `header` become request headers, `formData` extra parts. success comes for
// any HTTP answer, whatever its status; fail only when no answer comes. Callbacks run on the main looper.
package io.dcloud.uniapp.extapi

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadTask

private const val DEFAULT_TIMEOUT_MS = 60000L
private val client = OkHttpClient()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun uploadFile(options: UploadFileOptions): UploadTask {
    val progressListeners = ArrayList<(OnProgressUpdateResult) -> Unit>()
    var aborted = false
    val file = File(options.filePath ?: "")
    val fileBody = file.asRequestBody("application/octet-stream".toMediaType())
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        options.formData?.fields?.forEach { (key, value) -> addFormDataPart(key, value?.toString() ?: "") }
        addFormDataPart(options.name ?: "file", file.name, CountingBody(fileBody) { sent, total ->
            val event = OnProgressUpdateResult((sent * 100 / maxOf(total, 1L)).toInt(), sent, total)
            mainHandler.post { progressListeners.forEach { it(event) } }
        })
    }.build()
    val request = Request.Builder().url(options.url).post(body).apply {
        options.header?.fields?.forEach { (key, value) -> addHeader(key, value?.toString() ?: "") }
    }.build()
    val timeout = options.timeout?.toLong()?.takeIf { it > 0 } ?: DEFAULT_TIMEOUT_MS
    val call = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build().newCall(request)
    call.enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            val result = response.use { UploadFileSuccess(it.code, it.body.string()) }
            mainHandler.post { options.success?.invoke(result) }
        }

        override fun onFailure(call: Call, e: IOException) {
            val fail = if (aborted) UploadFileFail(600003, "uploadFile:fail abort") else UploadFileFail(602001, "uploadFile:fail ${e.message}")
            mainHandler.post { options.fail?.invoke(fail) }
        }
    })
    return object : UploadTask {
        override fun abort() {
            aborted = true
            call.cancel()
        }

        override fun onProgressUpdate(callback: (OnProgressUpdateResult) -> Unit) {
            progressListeners.add(callback)
        }
    }
}

/** Reports the bytes of the file part as OkHttp writes them. */
private class CountingBody(private val body: RequestBody, private val onProgress: (Long, Long) -> Unit) : RequestBody() {
    override fun contentType() = body.contentType()
    override fun contentLength() = body.contentLength()
    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: okio.Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                onProgress(sent, total)
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
    }
}
