package uts.sdk.modules.lizhaoChooseFile

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSCallback
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The device's part: a documents app's provider serving the files the user picks. */
class DocsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = docs[uri.lastPathSegment]!!.first
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf(uri.lastPathSegment, docs[uri.lastPathSegment]!!.second.size)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("doc", null).apply { deleteOnExit(); writeBytes(docs[uri.lastPathSegment]!!.second) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.example.docs"
        val docs = HashMap<String, Pair<String, ByteArray>>()

        fun doc(name: String, type: String, text: String): Uri {
            docs[name] = type to text.toByteArray()
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }
}

/** What the page's callbacks received, by callback name. */
class Calls {
    val got = LinkedHashMap<String, Any?>()
    fun cb(name: String) = UTSCallback { args -> got[name] = args.getOrNull(0); null }

    /** Callbacks come on the main looper: idles it until [name] came, for at most ~5 s. */
    fun await(name: String): Any? {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (name in got) return got[name]
            Thread.sleep(10)
        }
        throw AssertionError("no $name callback, got ${got.keys}")
    }
}
