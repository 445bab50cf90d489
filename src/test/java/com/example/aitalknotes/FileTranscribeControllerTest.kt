/*
 * Runs FileTranscribeController directly, outside any UI, on WAV files written into the cache
 * directory and registered with the shadow media retriever. A fake AI server answers each chunk.
 * Finished logs are looked up in LogStore by the ids in the result, and notices are collected in a
 * list. The tests cover chunking and joining into five-minute logs, passing the previous text on
 * as a prompt, and stopping on cancel, quota, request cap or budget. They also cover files that
 * have no audio track or cannot be read.
 */
package com.example.aitalknotes

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FileTranscribeControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val storage = AppStorage(app)
    private val notices = mutableListOf<String>()
    /**
     * Fixed start time for imported audio; log start times are checked as offsets from it.
     */
    private val base = 1_700_000_000_000L

    @Before
    fun freshLogStore() {
        // Clears LogStore's private storage field by reflection before calling init, so each test
        // starts from a freshly initialised store.
        LogStore::class.java.getDeclaredField("storage").apply { isAccessible = true }.set(LogStore, null)
        LogStore.init(app)
    }

    /** Runs what the logs posted to the main thread (an earlier test's collectors, compose's snapshot apply) before it is dropped. */
    @After
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes seconds × rate × channels × 2 bytes of silence, which is 16-bit samples, then
     * registers the file so the media metadata reader can describe it.
     */
    private fun wav(seconds: Int, rate: Int = 16_000, channels: Int = 1): Uri {
        val f = File(app.cacheDir, "in$seconds-$rate.wav")
        writeWav(f, ByteArray(seconds * rate * channels * 2), rate, channels)
        return Uri.fromFile(f).also { registerWavMedia(app, f, it) }
    }

    /**
     * The default budget of 150 yen and cap of 1000 requests are high enough not to stop the
     * chunking test. Progress callbacks are ignored and notices are recorded.
     */
    private fun controller(seconds: Int, budget: Double = 150.0, maxRequests: Int = 1000) = FileTranscribeController(
        context = app, storage = storage, provider = ApiProvider.OpenAI, apiKey = "k",
        transcribeModel = "gpt-4o-mini-transcribe", vocabularyPrompt = "用語: 議事録", baseMillis = base,
        durationSec = seconds, fileName = "in.wav", dailyBudgetYen = budget, maxApiRequestsPerDay = maxRequests,
        onProgress = { _, _, _, _ -> }, onNotice = { notices += it },
    )

    private fun logsOf(r: FileImportResult) = r.logIds.map { id -> LogStore.logs.value.first { it.id == id } }

    /**
     * Rounds to the nearest second: adding 500 ms before integer division turns, for example,
     * 134,600 ms into 135 s.
     */
    private fun seconds(log: FiveMinuteLog) = (log.endMillis - log.startMillis + 500) / 1000

    @Test
    fun chunksAMinuteEachAndSavesFiveMinuteLogs() = FakeAi { _, _ -> FakeAi.transcript("") }.use { ai ->
        var n = 0
        // Numbers each reply, so the joined log text shows both the order of the chunks and how
        // they were grouped.
        ai.answer = { _, _ -> FakeAi.transcript("第${++n}区間") }
        // 8 kHz stereo is mixed down and resampled: 435 s make 7 full chunks and a 15 s rest.
        val r = controller(435).run(wav(435, 8_000, 2)) { false }

        // 435 s gives 7 full 60-second chunks and a 15 s rest, so 8 requests are made.
        assertEquals(8, ai.requests.size)
        val logs = logsOf(r)
        assertEquals(listOf(300L, 135L), logs.map(::seconds))
        assertEquals(listOf(base, base + 300_000), logs.map { it.startMillis })
        assertEquals("第1区間 第2区間 第3区間 第4区間 第5区間", logs[0].text)
        // The fake server keeps bodies as ISO-8859-1 strings; re-encoding them restores the UTF-8
        // bytes so the Japanese prompt can be read. It holds the vocabulary prompt followed by the
        // previous chunk's text.
        val second = String(ai.requests[1].second.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        assertTrue(second.contains("用語: 議事録\n第1区間"))
        assertTrue(r.message.contains("2件"))
        assertFalse(r.cancelled)
    }

    @Test
    fun stopsOnCancelQuotaAndLimitsKeepingWhatWasDone() = FakeAi { _, _ -> FakeAi.transcript("はい") }.use { ai ->
        val cancelled = controller(300).run(wav(300)) { ai.requests.size >= 2 }
        assertTrue(cancelled.cancelled)
        assertEquals(listOf(120L), logsOf(cancelled).map(::seconds))
        assertTrue(cancelled.message.contains("中止"))

        ai.answer = { _, _ -> 429 to """{"error":{"code":"insufficient_quota"}}""" }
        ai.requests.clear()
        // A quota reply ends the run after its first request, and both the result message and the
        // notice name the usage limit.
        val quota = controller(300).run(wav(300)) { false }
        assertEquals(1, ai.requests.size)
        assertTrue(quota.message.contains("利用枠"))
        assertTrue(notices.last().contains("利用枠"))

        ai.answer = { _, _ -> FakeAi.transcript("はい") }
        ai.requests.clear()
        // A cap of today's count plus one allows exactly one request. Reaching it is reported as a
        // limit, not as a cancel.
        val requestCap = controller(300, maxRequests = storage.loadDailyApiRequestCount() + 1).run(wav(300)) { false }
        assertEquals(1, ai.requests.size)
        assertTrue(notices.last().contains("回数が上限"))
        assertFalse(requestCap.cancelled)

        // 0.48 yen a minute: one more yen than spent so far lets two chunks through.
        ai.requests.clear()
        val budget = controller(300, budget = storage.loadDailySpentYen() + 1.0).run(wav(300)) { false }
        assertEquals(2, ai.requests.size)
        assertEquals(listOf(120L), logsOf(budget).map(::seconds))
        assertTrue(budget.message.contains("上限"))
        assertTrue(notices.last().contains("約"))
    }

    @Test
    fun aFileWithoutAudioTrackOrUnreadableIsReported() = FakeAi { _, _ -> FakeAi.transcript("はい") }.use { ai ->
        val text = File(app.cacheDir, "memo.txt").apply { writeText("メモ") }
        val uri = Uri.fromFile(text)
        registerWavMedia(app, text, uri)
        // A plain text file registered as media yields an audio-track notice, no logs and no
        // requests.
        val r = controller(0).run(uri) { false }
        assertTrue(notices.single().contains("音声トラック"))
        assertTrue(r.logIds.isEmpty())
        assertEquals(0, ai.requests.size)

        // Makes the shadow retriever throw for this URI; readImportInfo then yields null instead
        // of throwing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, uri), IllegalArgumentException())
        assertNull(readImportInfo(app, uri, AppSettings()))
    }
}
