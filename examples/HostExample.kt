// Example, not a test (run: mvn -B -q test -Pexample): does the uni-app runtime's part under Robolectric, then calls
// the plug-ins as a uni-app page would and prints what each callback receives.
package examples

import android.Manifest
import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import uts.sdk.modules.lizhaoChooseFile.*
import uts.sdk.modules.tswFloatingUts.*
import uts.sdk.modules.tswLuyinUts.*

@RunWith(RobolectricTestRunner::class)
class HostExample {
    /** The documents app's provider: two small files. */
    class Documents : ContentProvider() {
        /**
         * Contents are keyed by display name. query and openFile look up the last path segment
         * with getValue, so any other name throws NoSuchElementException.
         */
        private val files = mapOf("notes.txt" to "lunch 12.50\n", "receipt.csv" to "date,amount\n2024-05-01,12.50\n")
        override fun onCreate() = true
        /**
         * Only the suffix decides the type: "receipt.csv" gives text/csv, and any other name gives
         * text/plain.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".csv")) "text/csv" else "text/plain"
        /**
         * Every query gets one row of display name and size, whatever the projection or selection.
         * The size is the text's character count, so "notes.txt" reports 12.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf(uri.lastPathSegment, files.getValue(uri.lastPathSegment!!).length)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The file's text is written into the files directory on every open, so a real file
            // backs the read-only descriptor.
            val file = File(context!!.filesDir, uri.lastPathSegment!!).apply { writeText(files.getValue(name)) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** Runs the main looper, where the callbacks land, until done (10 s at most). */
    private fun idleUntil(done: () -> Boolean) {
        // The deadline bounds the wait: if done never turns true, the loop simply stops after
        // about 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper so far. The short sleep then lets work on
            // other threads post more before the next round.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Builds a callback that prints its first argument under the given label and returns null.
    private fun print(name: String) = UTSCallback { args -> println("$name: ${args[0]}"); null }

    @Test
    fun run() {
        // The host activity; a documents app, the overlay permission, RECORD_AUDIO, a microphone, a server.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(Documents::class.java).create("com.example.documents")
        val picker = ComponentName("com.example.documents", "com.example.documents.PickActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        // An activity that accepts ACTION_OPEN_DOCUMENT for any type, so a picker intent finds a
        // handler in Robolectric's package manager.
        shadowOf(app.packageManager).addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_OPEN_DOCUMENT)
            .apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*") })
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val wave = shortArrayOf(0, 1000, 2000, 1000, 0, -1000, -2000, -1000)
        // Every AudioRecord made from now on reads from this source instead of a microphone.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    // Each read copies the eight samples at offset and reports eight read,
                    // whatever size was asked for.
                    wave.copyInto(data, offset)
                    return wave.size
                }
            }
        }
        val server = MockWebServer()
        // Each request the server answers takes one of these two queued {"saved":true} bodies.
        repeat(2) { server.enqueue(MockResponse.Builder().body("""{"saved":true}""").build()) }
        // Port 0 lets the system choose a free port; server.url later builds the full address from
        // it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)

        // The page picks files; the user chooses two in the documents app.
        var picked: UTSArray<PickedFile>? = null
        // multiple = true asks for more than one file, and success keeps the list for the upload
        // step.
        pickFilesByJs(PickFilesOptionsJSONObject().apply {
            multiple = true
            @Suppress("UNCHECKED_CAST")
            success = UTSCallback { args -> println("pickFiles success: ${args[0]}"); picked = args[0] as UTSArray<PickedFile>; null }
            fail = print("pickFiles fail")
        })
        val uris = listOf("notes.txt", "receipt.csv").map { Uri.parse("content://com.example.documents/$it") }
        // Both URIs travel in ClipData: the first comes from newRawUri and the second is added
        // after it.
        val answer = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        // Answers the intent the plug-in started for a result with RESULT_OK and the two files, as
        // if the user had picked them.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)

        // ... uploads what it picked ...
        var uploaded = false
        uploadFilesByJs(UploadFilesOptionsJSONObject().apply {
            // If success never ran, an empty array is sent.
            files = picked ?: UTSArray()
            url = server.url("/upload").toString()
            success = print("uploadFiles success")
            fail = print("uploadFiles fail")
            // complete sets the flag that idleUntil waits on.
            complete = UTSCallback { uploaded = true; null }
        })
        idleUntil { uploaded }

        // ... shows the in-app floating window ...
        println("checkPermission: ${checkPermissionByJs()}")
        showInAppFloatingWindowByJs(FloatingWindowOptionsJSONObject().apply {
            contentType = "text"; contentData = ContentData(text = "记一笔"); width = 120; height = 48
        }, print("showInAppFloatingWindow"))

        // ... and records until three chunks came.
        var chunks = 0
        startRecordWithPCMByJs(UTSCallback { args ->
            println("startRecordWithPCM chunk ${++chunks}: ${args[0]}")
            // The callback stops recording itself once the third chunk arrives.
            if (chunks == 3) stopRecordWithPCMByJs()
            null
        })
        idleUntil { chunks >= 3 }
        // One more idle pass runs anything posted while recording stopped, before the server
        // closes.
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }
}
