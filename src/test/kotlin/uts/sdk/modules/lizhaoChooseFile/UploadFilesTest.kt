package uts.sdk.modules.lizhaoChooseFile

import android.net.Uri
import android.os.Looper
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import java.net.InetAddress
import java.time.Duration
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.SocketEffect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadFilesTest {
    private val server = MockWebServer()
    private val calls = Calls()

    @Before
    fun setUp() {
        Robolectric.buildActivity(HostActivity::class.java).setup()
        Robolectric.setupContentProvider(DocsProvider::class.java, DocsProvider.AUTHORITY)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() = server.close()

    /** A file as pickFiles hands it to the page. */
    private fun picked(uri: Uri) = PickedFile(uri.lastPathSegment!!, 0, "text/plain", uri.toString(), uri.toString(), 0, "uts-android", "txt")

    private fun answer(code: Int, body: String = "") = server.enqueue(MockResponse.Builder().code(code).body(body).build())

    private fun uploadFile(file: PickedFile, url: String = server.url("/up").toString(), timeout: Number? = null) =
        uploadFileByJs(UploadFileOptions__1JSONObject().also {
            it.file = file; it.url = url; it.name = "doc"; it.timeout = timeout
            it.header = _uO("X-Token" to "t1"); it.formData = _uO("album" to "trip", "n" to 2)
            it.success = calls.cb("success"); it.fail = calls.cb("fail"); it.complete = calls.cb("complete"); it.progress = calls.cb("progress")
        })

    private fun uploadFiles(stopOnFail: Boolean?, vararg names: String) =
        uploadFilesByJs(UploadFilesOptionsJSONObject().also {
            it.files = _uA(*names.map { n -> picked(DocsProvider.doc(n, "text/plain", "body of $n")) }.toTypedArray())
            it.url = server.url("/up").toString(); it.stopOnFail = stopOnFail
            it.success = calls.cb("success"); it.fail = calls.cb("fail"); it.complete = calls.cb("complete")
        })

    private fun fail() = calls.await("fail") as ChooseFileFail

    @Test
    fun uploadFileSendsTheContentFileAsMultipart() {
        answer(200, "stored")
        uploadFile(picked(DocsProvider.doc("note.txt", "text/plain", "hello upload")))
        val item = calls.await("success") as UploadSuccessItem
        assertEquals(200, item.statusCode.toInt())
        assertEquals("stored", item.data)
        assertEquals(item, calls.got["complete"])
        val progress = calls.got["progress"] as UploadProgress
        assertEquals(listOf(100, 12, 12), listOf(progress.progress, progress.totalBytesSent, progress.totalBytesExpectedToSend).map { it.toInt() })
        val request = server.takeRequest()
        assertEquals("t1", request.headers["X-Token"])
        val body = request.body!!.utf8()
        assertTrue(body, Regex("name=\"doc\"; filename=\"\\d+_note\\.txt\"\r\n[^\r]*\r\n\r\nhello upload\r\n").containsMatchIn(body))
        assertTrue(body, body.contains("name=\"album\"\r\n\r\ntrip\r\n"))
        assertTrue(body, body.contains("name=\"n\"\r\n\r\n2\r\n"))
    }

    @Test
    fun failuresMapToTheirCodes() {
        answer(500, "boom")
        uploadFile(picked(DocsProvider.doc("a.txt", "text/plain", "a")))
        assertEquals(9011009, fail().errCode.toInt())
        assertEquals(500, (calls.got["fail"] as ChooseFileFail).let { (it.details as UploadSuccessItem).statusCode.toInt() })
        calls.got.clear()
        uploadFile(picked(DocsProvider.doc("a.txt", "text/plain", "a")), url = " ")
        assertEquals(9011008, fail().errCode.toInt())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun abortFailsAborted() {
        uploadFile(picked(DocsProvider.doc("a.txt", "text/plain", "a"))).abort()
        assertEquals(9011010, fail().errCode.toInt())
        assertFalse("success" in calls.got)
    }

    @Test
    fun noAnswerBeforeTheTimeoutFails() {
        server.enqueue(MockResponse.Builder().onResponseStart(SocketEffect.Stall).build())
        uploadFile(picked(DocsProvider.doc("a.txt", "text/plain", "a")), timeout = 30000)
        server.takeRequest()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(31500))
        val err = calls.got["fail"] as ChooseFileFail
        assertEquals(9011009, err.errCode.toInt())
        assertEquals("upload callback timeout", (err.details as UTSJSONObject)["reason"])
    }

    @Test
    fun uploadFilesUploadsOneAfterAnother() {
        answer(200, "one"); answer(201, "two")
        uploadFiles(null, "a.txt", "b.txt")
        val result = calls.await("success") as UploadFilesResult
        assertEquals(listOf("one", "two"), result.results.map { it.data })
        assertEquals(listOf(0, 1), result.results.map { it.index.toInt() })
        assertEquals(listOf(2, 0), listOf(result.successCount.toInt(), result.failCount.toInt()))
        assertEquals(result, calls.got["complete"])
        assertTrue(server.takeRequest().body!!.utf8().contains("body of a.txt"))
        assertTrue(server.takeRequest().body!!.utf8().contains("body of b.txt"))
    }

    @Test
    fun stopOnFailDecidesWhetherAFailingFileEndsTheChain() {
        answer(200); answer(500); answer(200)
        uploadFiles(false, "a.txt", "b.txt", "c.txt")
        val result = calls.await("success") as UploadFilesResult
        assertEquals(listOf(0, 2), result.results.map { it.index.toInt() })
        assertEquals(listOf(2, 1), listOf(result.successCount.toInt(), result.failCount.toInt()))
        calls.got.clear()
        answer(200); answer(500); answer(200)
        uploadFiles(true, "a.txt", "b.txt", "c.txt")
        assertEquals(9011009, fail().errCode.toInt())
        assertFalse("success" in calls.got)
        assertEquals(5, server.requestCount)
    }
}
