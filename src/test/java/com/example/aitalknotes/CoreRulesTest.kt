/*
 * Tests rules that need an Android context but no screen: folding repeated text, transcription
 * pricing by provider and model, and date formatting with month keys. It also covers log storage
 * through backup and restore, and the monthly usage counters. Each storage check goes through an
 * AppStorage built on Robolectric's application context.
 */
package com.example.aitalknotes

import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val storage = AppStorage(ApplicationProvider.getApplicationContext())

    @Test
    fun collapseRepetitionFoldsOnlyRunsOfThreeOrMore() {
        // Three copies in a row fold to one, but the two-fold はい、はい stays, and so do the five 0s
        // in 100000円.
        assertEquals("ありがとうございます。", collapseRepetition("ありがとうございます。ありがとうございます。ありがとうございます。"))
        assertEquals("はい、はい、わかりました", collapseRepetition("はい、はい、わかりました"))
        assertEquals("100000円", collapseRepetition("100000円"))
    }

    @Test
    fun transcribePricesFollowProviderAndModel() {
        assertEquals(0.48, transcribeYenPerMinute(ApiProvider.OpenAI, "gpt-4o-mini-transcribe"), 1e-9)
        assertEquals(0.96, transcribeYenPerMinute(ApiProvider.OpenAI, "gpt-4o-transcribe"), 1e-9)
        assertTrue(isHighCostGeminiModel("gemini-2.5-flash"))
        assertFalse(isHighCostGeminiModel("gemini-2.5-flash-lite"))
        assertTrue(transcribeYenPerMinute(ApiProvider.Gemini, "gemini-2.5-flash") > transcribeYenPerMinute(ApiProvider.Gemini, "gemini-2.5-flash-lite"))
    }

    @Test
    fun formatsAndMonthKeysShiftAcrossTheYear() {
        // Calendar months start at zero, so 0 is January; clear() first drops seconds and
        // milliseconds left over from the current time.
        val jan = Calendar.getInstance().apply { clear(); set(2026, 0, 5, 9, 7) }.timeInMillis
        assertEquals("2026-01-05", formatDay(jan))
        assertEquals("09:07", formatTime(jan))
        assertEquals("2026-01", formatMonth(jan))
        // One record in January 2026 is shifted back a month, so the history must cross the year
        // to 2025-12 and still hold 7 output tokens and 1.5 yen.
        storage.addMonthlyUsage(60, TokenUsage(10, 5, 2), 1.5, jan)
        storage.debugShiftMonthlyHistoryBack(1)
        val history = storage.loadMonthlyHistory()
        assertEquals("2025-12", history.single().month)
        assertEquals(7L, history.single().outputTokens)
        assertEquals(1.5, history.single().usageYen, 1e-9)
    }

    @Test
    fun logsKeepAudioThroughSaveButBackupRestoreDropsItAndSkipsKnownIds() {
        // The log carries an audio path and marks so the test can tell what saveLogs keeps apart
        // from what a backup keeps.
        val log = FiveMinuteLog(startMillis = 1_000_000L, endMillis = 1_300_000L, text = "本文", audioFilePath = "/a.m4a",
            audioMarks = listOf(AudioMark(0, "一"), AudioMark(5000, "二")), importedFrom = "会議.wav", source = "OpenAI")
        storage.saveLogs(listOf(log))
        val loaded = storage.loadLogs().single()
        assertEquals(log.audioMarks, loaded.audioMarks)
        assertEquals("/a.m4a", loaded.audioFilePath)
        storage.saveDailyLogs(listOf(storage.dailyEntryFromLog(log)))
        // The backup is built while the log and its daily entry exist; both lists are then emptied
        // so that the restore adds into empty storage.
        val backup = storage.buildBackupJson()
        storage.saveLogs(emptyList())
        storage.saveDailyLogs(emptyList())
        assertEquals(1, storage.restoreFromBackupJson(backup).addedLogs)
        // The restored log comes back without its audioFilePath.
        assertEquals(null, storage.loadLogs().single().audioFilePath)
        // Restoring the same backup again adds nothing, because the log is already present.
        assertEquals(0, storage.restoreFromBackupJson(backup).addedLogs)
        // A JSON object that holds only aiAnswers is refused, so ok is false.
        assertFalse(storage.restoreFromBackupJson("{\"aiAnswers\":[]}").ok)
    }

    @Test
    fun monthlyUsageReadsTheRecordedMonth() {
        // The two calls feed different counters: addMonthlyUsage sets requestCount, audioSeconds
        // and estimatedYen, while the 0.25 from recordApiUsage shows only in
        // loadMonthlyEstimatedYen.
        storage.addMonthlyUsage(30, TokenUsage(100, 20), 2.0)
        storage.recordApiUsage(500, 0.25, ApiProvider.Gemini)
        val month = storage.loadMonthlyUsage()
        assertEquals(1, month.requestCount)
        assertEquals(30, month.audioSeconds)
        assertEquals(2.0, month.estimatedYen, 1e-9)
        assertEquals(0.25, storage.loadMonthlyEstimatedYen(), 1e-9)
    }
}
