/*
 * Robolectric tests of the PCM recorder: ShadowAudioRecord's source answers every read with four
 * fixed samples, and the chunks handed to the start callback on the main looper must be Base64 of
 * their little-endian 16-bit PCM. The tests check that a second start is ignored, that stop ends
 * delivery even right after a start, that nothing is recorded without RECORD_AUDIO, and, with
 * UnsupportedAudioRecord in place, that a failed start abandons audio focus and restores the audio
 * mode.
 */
package uts.sdk.modules.tswLuyinUts

import android.Manifest
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Looper
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Base64

/** An input that does not take 16 kHz mono: the minimum buffer size is an error code. */
@Implements(AudioRecord::class)
class UnsupportedAudioRecord {
    /**
     * AudioRecord.getMinBufferSize turns a native answer of 0 into ERROR_BAD_VALUE, so the
     * recorder's start fails.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, audioFormat: Int): Int = 0
    }
}

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    // Every read of the microphone gives these four samples.
    private val samples = shortArrayOf(1, -2, 0x1234, Short.MIN_VALUE)
    /**
     * Little-endian 16-bit PCM of the samples: 1 gives 01 00, -2 gives FE FF, 0x1234 gives 34 12
     * and Short.MIN_VALUE gives 00 80.
     */
    private val expected = Base64.getEncoder().encodeToString(
        byteArrayOf(0x01, 0x00, 0xFE.toByte(), 0xFF.toByte(), 0x34, 0x12, 0x00, 0x80.toByte()))
    private val first = ArrayList<Any?>()
    private val second = ArrayList<Any?>()

    @Before
    fun setUp() {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Whatever size is asked for, each read fills four slots from offset and reports
                 * four samples.
                 */
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    samples.copyInto(data, offset)
                    return samples.size
                }
            }
        }
        Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    /** Runs the main looper, where the chunks are handed over, until count chunks came or 5 s passed. */
    private fun awaitChunks(count: Int, waitMs: Long = 5000) {
        val end = System.currentTimeMillis() + waitMs
        // Counts only first, so the second callback's list is checked on its own.
        while (first.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun chunksArePcmOfTheSamplesUntilStop() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startRecordWithPCMByJs(UTSCallback { args -> first.add(args[0]); null })
        awaitChunks(2)
        // A second start while recording must not take over: first keeps getting chunks, all equal
        // to expected, and second gets none.
        startRecordWithPCMByJs(UTSCallback { args -> second.add(args[0]); null })
        awaitChunks(first.size + 2)
        assertTrue(first.size >= 4)
        assertTrue(first.all { it == expected })
        assertTrue(second.isEmpty())

        // After a stop, 200 ms more of looping adds no chunk, and a second stop changes nothing.
        stopRecordWithPCMByJs()
        val stoppedAt = first.size
        awaitChunks(Int.MAX_VALUE, 200)
        stopRecordWithPCMByJs()
        assertEquals(stoppedAt, first.size)
        assertTrue(second.isEmpty())
    }

    @Test
    fun withoutPermissionNothingIsRecorded() {
        // Without the RECORD_AUDIO grant, no chunk arrives within 300 ms.
        startRecordWithPCMByJs(UTSCallback { args -> first.add(args[0]); null })
        awaitChunks(1, 300)
        assertTrue(first.isEmpty())
        stopRecordWithPCMByJs()
    }

    @Test
    fun aSecondStartOrAStopRightAfterStartIsNotLost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startRecordWithPCMByJs(UTSCallback { args -> first.add(args[0]); null })
        // This second start comes before the looper has run at all, and is still ignored.
        startRecordWithPCMByJs(UTSCallback { args -> second.add(args[0]); null })
        awaitChunks(2)
        assertTrue(first.size >= 2)
        assertTrue(second.isEmpty())
        stopRecordWithPCMByJs()

        // A stop right after a start, before any chunk, must still end that recording: 300 ms pass
        // without a chunk.
        startRecordWithPCMByJs(UTSCallback { args -> second.add(args[0]); null })
        stopRecordWithPCMByJs()
        awaitChunks(Int.MAX_VALUE, 300)
        assertTrue(second.isEmpty())
    }

    @Test
    @Config(shadows = [UnsupportedAudioRecord::class])
    fun aFailedStartGivesBackFocusAndMode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
        val audio = shadowOf(manager)
        startRecordWithPCMByJs(UTSCallback { args -> first.add(args[0]); null })
        // Polls in real time, without idling the looper, for up to 3 s until focus is abandoned;
        // the mode must then be MODE_NORMAL again and no chunk sent.
        val end = System.currentTimeMillis() + 3000
        while (audio.lastAbandonedAudioFocusRequest == null && System.currentTimeMillis() < end) Thread.sleep(5)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
        assertEquals(AudioManager.MODE_NORMAL, manager.mode)
        assertTrue(first.isEmpty())
    }
}
