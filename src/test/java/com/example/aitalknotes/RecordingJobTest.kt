/*
 * Tests recording, from the UI down to RecordingSession. The UI tests start and stop recording on
 * a launched device and wait until RecordingHub is idle and no services remain. Bench builds
 * sessions without UI, runs their calls on a single worker thread and counts the stop requests
 * they make. The tests cover the standard engine, the API engine with real chunks, recreation of
 * the service, the daily limits, failed and quota-exceeded sends, five-minute cuts and the
 * automatic stop.
 */
package com.example.aitalknotes

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Session start time; chunk and tick times are given as offsets from it.
     */
    private val t0 = System.currentTimeMillis()

    private fun Device.vm() = ViewModelProvider(activity!!.get())[AppViewModel::class.java]

    /**
     * Waits up to 100 × 0.1 s, then settles the UI once recording is idle and no service is left;
     * otherwise it fails.
     */
    private fun Device.waitUntilIdle() {
        repeat(100) {
            if (RecordingHub.status.value == RecordingStatus.Idle && services.isEmpty()) return settle()
            waitSeconds(0.1)
        }
        error("recording did not stop")
    }

    /** A device without UI: fresh stores, sessions under test and the number of stop requests they made. */
    private inner class Bench {
        val device = Device(compose).also { LogStore.init(it.app) }
        val storage = AppStorage(device.app)
        /**
         * Counts calls to the stop callback passed to each session.
         */
        var stops = 0
        private val worker = Executors.newSingleThreadExecutor()

        /**
         * Each session gets the shared storage, the given settings, t0, a callback that does
         * nothing, and the stop counter.
         */
        fun session(settings: AppSettings) = RecordingSession(storage, settings, t0, {}, { stops++ })

        /** Runs on a worker thread, as the recording service does. */
        fun on(block: () -> Unit) = worker.submit(block).get()

        /**
         * A chunk backed by a 3200-byte WAV file, with true as its last argument; chunks built
         * with a null file and false carry no audio to send.
         */
        fun speech(from: Long, to: Long) = AudioChunkRecorder.Chunk(
            File(storage.audioDir(), "chunk_$from.wav").also { writeWav(it, ByteArray(3200)) }, from, to, true,
        )
    }

    /**
     * OpenAI audio transcription with cost consent already given, which the API tests need before
     * anything is sent.
     */
    private val api = AppSettings(transcriptionEngine = TranscriptionEngine.OpenAiAudioApi, provider = ApiProvider.OpenAI, apiCostConsent = true)

    /**
     * Gives the ISO-8859-1 view of the string's UTF-8 bytes, which is how the fake server records
     * request bodies.
     */
    private fun utf8(s: String) = String(s.toByteArray(), Charsets.ISO_8859_1)

    @Test
    fun standardEngineTurnsTwoSentencesIntoOneSelectedLog() {
        val device = Device(compose)
        device.launch()
        device.command("tap 録音開始")
        device.command("speak 今日は会議の準備をします。")
        device.command("speak 資料は金曜日までに用意します。")
        assertTrue(device.screenText().contains("資料は金曜日までに用意します。"))
        device.command("tap 録音停止")
        device.waitUntilIdle()
        val vm = device.vm()
        // The two recognised sentences are joined with a space into one log, and that log is
        // selected.
        assertEquals("今日は会議の準備をします。 資料は金曜日までに用意します。", vm.logs.single().text)
        assertEquals(listOf(vm.logs.single().id), vm.selectedIds.toList())
        assertEquals(null, vm.busyMessage.value)
    }

    @Test
    fun apiEngineSendsSpokenChunkAndKeepsItsAudio() {
        FakeAi { _, _ -> FakeAi.transcript("音声を受け取りました。") }.use { ai ->
            val device = Device(compose)
            device.launch()
            val vm = device.vm()
            vm.storage.saveOpenAiKey("sk-test")
            vm.saveSettings(api.copy(audioRetentionDays = 7))
            val wav = File.createTempFile("speech", ".wav")
            // Every even byte is zero and every odd byte follows 40·sin(i/10), so in little-endian
            // 16-bit samples the signal sits in the high byte.
            writeWav(wav, ByteArray(48_000) { i -> if (i % 2 == 0) 0 else (40 * sin(i / 10.0)).toInt().toByte() })
            device.command("mic $wav")
            device.command("tap 録音開始")
            device.waitSeconds(6.5)
            device.command("tap 録音停止")
            device.waitUntilIdle()
            val log = vm.logs.single()
            assertEquals("音声を受け取りました。", log.text)
            // audioRetentionDays is 7, so the chunk's audio is kept with the log.
            assertTrue(File(log.audioFilePath!!).length() > 0)
            assertEquals(listOf(AudioMark(0, "音声を受け取りました。")), log.audioMarks)
            assertEquals(listOf("/v1/audio/transcriptions"), ai.requests.map { it.first })
            assertTrue(vm.storage.loadCostLog().single().success)
            assertTrue(vm.storage.loadTranscribeUsage().usedSeconds >= 4)
        }
    }

    @Test
    fun serviceRecreatedBySystemResumesOnlyWhileRecordingIsWanted() {
        val device = Device(compose)
        val storage = AppStorage(device.app)
        // Without the recording flag set, a restart by the system does not keep the service
        // running; once the flag is set, recording resumes, and stop clears the flag.
        val recreated = Intent(device.app, RecordingService::class.java)
        device.app.startService(recreated)
        device.pumpServices()
        assertTrue(device.services.isEmpty())
        storage.setRecordingDesired(true)
        device.app.startService(recreated)
        device.pumpServices()
        assertEquals(RecordingStatus.Recording, RecordingHub.status.value)
        RecordingService.stop(device.app)
        device.waitUntilIdle()
        assertFalse(storage.isRecordingDesired())
    }

    @Test
    fun eachDailyLimitStopsBeforeSending() {
        FakeAi { _, _ -> FakeAi.transcript("送られてはいけない") }.use { ai ->
            val bench = Bench()
            // With no API key stored, the first chunk stops the session and the notice names the
            // key.
            bench.on { bench.session(api).onChunk(bench.speech(t0, t0 + 20_000)) }
            assertEquals(1, bench.stops)
            assertTrue(RecordingHub.notice.value!!.contains("APIキー"))
            bench.storage.saveOpenAiKey("sk-test")
            // Records 50 units of usage and 100 yen of spending, and bumps the request count to 1,
            // so each case below is already at or near its limit.
            bench.storage.recordTranscribeUsage(50, 100.0, ApiProvider.OpenAI)
            bench.storage.incrementDailyApiRequestCount()
            // One minute of transcription, 100.1 yen, where a 20 s chunk at 0.48 yen a minute
            // costs 0.16 and is over budget, and one request, which is already used.
            val cases = listOf(api.copy(maxTranscribeMinutesPerDay = 1), api.copy(dailyBudgetYen = 100.1), api.copy(maxApiRequestsPerDay = 1))
            for ((i, settings) in cases.withIndex()) {
                bench.on { bench.session(settings).onChunk(bench.speech(t0, t0 + 20_000)) }
                // i + 2 because the missing key has already caused one stop.
                assertEquals(i + 2, bench.stops)
                assertTrue(RecordingHub.notice.value!!.contains("上限"))
            }
            assertTrue(ai.requests.isEmpty())
        }
    }

    @Test
    fun failedSendGoesOnButQuotaStops() {
        // A 400 only produces a notice and the session goes on; a quota reply stops it. Both
        // requests are counted, and both are logged as failed.
        var reply = 400 to "{}"
        FakeAi { _, _ -> reply }.use {
            val bench = Bench()
            bench.storage.saveOpenAiKey("sk-test")
            val session = bench.session(api)
            bench.on { session.onChunk(bench.speech(t0, t0 + 10_000)) }
            assertEquals(0, bench.stops)
            assertTrue(RecordingHub.notice.value!!.contains("文字起こしできませんでした"))
            reply = 429 to """{"error":{"code":"insufficient_quota"}}"""
            bench.on { session.onChunk(bench.speech(t0 + 10_000, t0 + 20_000)) }
            assertEquals(1, bench.stops)
            assertTrue(RecordingHub.notice.value!!.contains("利用枠"))
            assertEquals(2, bench.storage.loadDailyApiRequestCount())
            assertEquals(listOf(false, false), bench.storage.loadCostLog().map { it.success })
        }
    }

    @Test
    fun chunksAreCutIntoFiveMinuteLogs() {
        val replies = ArrayDeque(listOf("一つ目の話。", "二つ目の話。"))
        FakeAi { _, _ -> FakeAi.transcript(replies.removeFirst()) }.use { ai ->
            val bench = Bench()
            bench.storage.saveOpenAiKey("sk-test")
            bench.storage.saveVocabulary(VocabularySettings(customTerms = listOf("議事録")))
            bench.on {
                val session = bench.session(api)
                // The repeated t0 to t0+60 s chunk brings no second request: only two replies are
                // queued and two requests are made.
                session.onChunk(bench.speech(t0, t0 + 60_000))
                session.onChunk(bench.speech(t0, t0 + 60_000))
                session.onChunk(AudioChunkRecorder.Chunk(null, t0 + 60_000, t0 + 300_000, false))
                session.onChunk(bench.speech(t0 + 300_000, t0 + 320_000))
                session.finish(t0 + 330_000)
            }
            val logs = LogStore.logs.value
            // The first log covers exactly five minutes from t0; the second runs from the cut to
            // the time given to finish.
            assertEquals(listOf(t0 to t0 + 300_000, t0 + 300_000 to t0 + 330_000), logs.map { it.startMillis to it.endMillis })
            assertEquals(listOf("一つ目の話。", "二つ目の話。"), logs.map { it.text })
            assertEquals(2, ai.requests.size)
            // The second request's prompt holds the vocabulary followed by the previous chunk's
            // text.
            assertTrue(ai.requests[1].second.contains(utf8("用語: 議事録\n一つ目の話。")))
            // No chunk files are left in the audio directory under these settings.
            assertTrue(bench.storage.audioDir().listFiles()!!.isEmpty())
        }
    }

    @Test
    fun standardEngineCutsEveryFiveMinutesAndStopsWhenNothingIsHeard() {
        val bench = Bench()
        // Stops after 10 minutes without any result.
        val session = bench.session(AppSettings(autoStopNoResultMinutes = 10))
        bench.on {
            session.onText("最初の話。", t0 + 10_000)
            // A tick at five minutes cuts the first log.
            session.tick(t0 + 300_000)
            session.onText("次の話。", t0 + 310_000)
            // The last text came at 310 s, so a tick at 900 s, 590 s later, does not stop yet.
            session.tick(t0 + 900_000)
        }
        assertEquals(0, bench.stops)
        // At 910 s, 600 s have passed since the last text, so the session stops, and the notice is
        // not about a limit.
        bench.on { session.tick(t0 + 910_000) }
        assertEquals(1, bench.stops)
        assertFalse(RecordingHub.notice.value!!.contains("上限"))
        bench.on { session.finish(t0 + 911_000) }
        assertEquals(listOf("最初の話。", "次の話。"), LogStore.logs.value.map { it.text })
        // Audio marks are offsets from the log's start: 10,000 ms for text heard at t0 + 10 s.
        assertEquals(listOf(AudioMark(10_000, "最初の話。")), LogStore.logs.value[0].audioMarks)
    }
}
