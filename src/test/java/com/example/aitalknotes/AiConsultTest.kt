/*
 * Robolectric UI tests for AI consultation. They cover sending selected logs through OpenAI or
 * Gemini to a fake server, the clipboard copy path, daily limit checks, cost estimates, and a
 * reservation mode that comments on newly added logs. Every test shares the compose rule, a lazily
 * built Device and the AppViewModel taken from the launched activity, so device.launch() must run
 * before vm is first touched.
 */
package com.example.aitalknotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiConsultTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val device by lazy { Device(compose) }
    /**
     * Lazy because the activity exists only after device.launch(). Touching vm earlier would hit
     * the !! on a null activity.
     */
    private val vm by lazy { ViewModelProvider(device.activity!!.get())[AppViewModel::class.java] }

    /**
     * Polls up to 100 times, 0.1 s apart (about 10 s), and returns as soon as cond holds. On
     * timeout it settles once and returns without failing, so the following assertion reports the
     * miss.
     */
    private fun until(cond: () -> Boolean) {
        repeat(100) { if (cond()) return; device.waitSeconds(0.1) }
        device.settle()
    }

    private fun log(text: String, minute: Int): FiveMinuteLog {
        // The start time is one hour ago plus the minute offset. For example, minute 5 starts 55
        // minutes ago and ends 300,000 ms (5 minutes) later.
        val start = System.currentTimeMillis() - 3_600_000L + minute * 60_000L
        return FiveMinuteLog(startMillis = start, endMillis = start + 300_000L, text = text)
    }

    /**
     * Treats each char of the recorded body as one Latin-1 byte and decodes those bytes as UTF-8,
     * so contains checks on Japanese text work.
     */
    private fun utf8(body: String) = String(body.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)

    @Test
    fun consultsAboutSelectedLogsByApiCopyAndGemini() = FakeAi { path, _ ->
        if (path.startsWith("/v1beta/")) FakeAi.geminiText("Geminiの回答") else FakeAi.openAiText("OpenAIの回答")
    }.use { ai ->
        device.launch()
        vm.storage.saveOpenAiKey("k1")
        vm.storage.saveGeminiKey("k2")
        // One send per day, so the second send at 165 must be refused.
        vm.saveSettings(vm.settings.value.copy(provider = ApiProvider.OpenAI, maxApiSendsPerDay = 1))
        val logs = listOf(log("こんにちは", 0), log("さようなら", 5))
        logs.forEach(LogStore::add)
        vm.selectOnly(logs.map { it.id })
        device.show("選択中 2件")
        val panel = device.screenText()
        assertTrue(panel, panel.contains("選択中 2件"))
        // The panel estimate must match the one computed from the prompt preview's length for the
        // OpenAI model.
        assertTrue(panel.contains(estimateWithOutputRangeYen(ApiProvider.OpenAI, vm.promptPreview.value.length, "gpt-5.4-mini")))

        // Taps run in order: purpose, response style, send, cost consent, then confirm. The
        // consent is what sets apiCostConsent, checked at 163.
        listOf("要点整理", "まとめ＋回答（標準）", "AIに送信", "同意して送信", "送信する").forEach { device.command("tap $it") }
        until { vm.aiAnswers.isNotEmpty() }
        val answer = vm.aiAnswers[0]
        assertEquals(listOf("OpenAIの回答", "要点整理", "まとめ＋回答（標準）"), listOf(answer.body, answer.purpose, answer.responseStyle))
        // single() also fails unless exactly one request was made.
        assertTrue(utf8(ai.requests.single().second).contains("さようなら"))
        assertEquals(1, vm.storage.loadApiUsage().sendCount)
        assertTrue(vm.settings.value.apiCostConsent && vm.logs.all { it.aiSent })

        // With the one daily send already used, the screen shows a limit message and no new
        // request is made.
        device.command("tap AIに送信")
        assertTrue(device.screenText().contains("上限"))
        assertEquals(1, ai.requests.size)

        device.command("tap 無料：コピー")
        // Copying needs no API key or send, and the fake clipboard text appears on screen.
        device.command("tap コピー")
        assertTrue(device.screenText().contains("[clipboard: 基本指示:"))

        vm.saveSettings(vm.settings.value.copy(provider = ApiProvider.Gemini, maxApiSendsPerDay = 0))
        listOf("API：AIへ送信して回答表示", "AIに送信", "送信する").forEach { device.command("tap $it") }
        until { vm.aiAnswers.size == 2 }
        // The newest answer is at index 0.
        assertEquals("Geminiの回答", vm.aiAnswers[0].body)
        assertTrue(ai.requests.last().first.startsWith("/v1beta/models/gemini-2.5-flash-lite:generateContent"))
    }

    @Test
    fun limitsRefuseTheSendThatWouldPassThem() {
        // Each case below sits at or just past one limit.
        val s = AppSettings(maxApiSendsPerDay = 3, maxApiInputYenPerDay = 10.0, dailyBudgetYen = 20.0, maxApiRequestsPerDay = 5)
        val used = ApiUsageState("d", sendCount = 2, estimatedInputYen = 9.0)
        // 2 of 3 sends, 9.0 + 1.0 yen reaching but not passing 10.0, 19.0 + 1.0 equal to the 20.0
        // budget, and 4 of 5 calls all pass.
        assertNull(apiLimitMessage(s, used, 19.0, 4, 1.0))
        assertTrue(apiLimitMessage(s, used.copy(sendCount = 3), 0.0, 0, 0.0)!!.contains("上限（3回）"))
        // 9.0 + 1.5 = 10.5 passes the 10.0 input cap.
        assertTrue(apiLimitMessage(s, used, 0.0, 0, 1.5)!!.contains("概算入力額が上限"))
        // 19.5 + 1.0 = 20.5 passes the 20.0 daily budget.
        assertTrue(apiLimitMessage(s, used.copy(estimatedInputYen = 0.0), 19.5, 0, 1.0)!!.contains("1日の上限（約20円）"))
        assertTrue(apiLimitMessage(s, used, 0.0, 5, 0.0)!!.contains("呼び出し回数の上限"))
        val none = AppSettings(maxApiSendsPerDay = 0, maxApiInputYenPerDay = 0.0, dailyBudgetYen = 0.0, maxApiRequestsPerDay = 0)
        assertNull(apiLimitMessage(none, used.copy(sendCount = 999, estimatedInputYen = 999.0), 999.0, 999, 9.0))
    }

    @Test
    fun estimatesFollowProviderAndModel() {
        // For the same 10,000 chars, gemini-2.5-flash is estimated above flash-lite, and each
        // string is a low〜high range.
        assertEquals("約1.7〜5.5円", estimateWithOutputRangeYen(ApiProvider.OpenAI, 10_000, "gpt-5.4-mini"))
        assertEquals("約0.7〜1.2円", estimateWithOutputRangeYen(ApiProvider.Gemini, 10_000, "gemini-2.5-flash-lite"))
        assertEquals("約1.0〜2.9円", estimateWithOutputRangeYen(ApiProvider.Gemini, 10_000, "gemini-2.5-flash"))
    }

    @Test
    fun reservationCommentsOnNewLogsUntilPausedOrEnded() = FakeAi { _, _ -> FakeAi.openAiText("よい議論です") }.use { ai ->
        device.launch()
        vm.storage.saveOpenAiKey("k1")
        vm.saveSettings(vm.settings.value.copy(provider = ApiProvider.OpenAI))
        device.command("type 予約時間 10")
        device.command("tap 予約開始")
        device.command("tap 同意して開始")
        // The screen confirms the reservation is running in full-text comment mode for 10 minutes.
        assertTrue(device.screenText().contains("全文コメント・10分"))

        LogStore.add(log("一つ目の話", 0))
        // Adding a log to LogStore alone triggers the comment request.
        until { vm.reservation.value.latestComment.isNotEmpty() }
        assertTrue(device.screenText().contains("よい議論です"))
        assertTrue(utf8(ai.requests.single().second).contains("全文コメント"))

        device.command("tap 一時停止")
        LogStore.add(log("二つ目の話", 5))
        // While paused, a new log must not cause a request, even after 0.5 s.
        device.waitSeconds(0.5)
        assertEquals(1, ai.requests.size)

        device.command("tap 再開")
        LogStore.add(log("三つ目の話", 10))
        until { vm.reservation.value.comments.size == 2 }
        val body = utf8(ai.requests.last().second)
        // After resuming, only the log added since then is sent. The one added during the pause is
        // skipped.
        assertTrue(body.contains("三つ目の話") && !body.contains("二つ目の話"))
        assertTrue(device.screenText().contains("これまでのコメント（2件）"))

        // Forcing the end time into the past makes the next log send nothing and marks the
        // reservation inactive.
        vm.reservation.value = vm.reservation.value.copy(endsAtMillis = System.currentTimeMillis() - 1)
        LogStore.add(log("四つ目の話", 15))
        device.waitSeconds(0.5)
        assertEquals(2, ai.requests.size)
        assertFalse(vm.reservation.value.active)
    }

    @Test
    fun reservationSendsOnlyUnseenLogsInOnePromptWithinLimits() = FakeAi { _, _ -> FakeAi.openAiText("コメント") }.use { ai ->
        device.launch()
        vm.storage.saveOpenAiKey("k1")
        // Consent is preset, so startReservation needs no dialog.
        vm.saveSettings(vm.settings.value.copy(provider = ApiProvider.OpenAI, apiCostConsent = true))
        val known = log("既にある話", 0)
        LogStore.add(known)
        device.settle()
        vm.startReservation(10, "要点整理")
        // The log already in LogStore is skipped, and the two unseen logs go out together in one
        // request.
        vm.commentOnNewLogs(listOf(known, log("新しい話A", 5), log("新しい話B", 10)))
        until { vm.reservation.value.comments.isNotEmpty() }
        val body = utf8(ai.requests.single().second)
        assertTrue(body.contains("新しい話A") && body.contains("新しい話B") && body.contains("要点整理") && !body.contains("既にある話"))
        assertEquals(1, vm.storage.loadApiUsage().sendCount)

        vm.saveSettings(vm.settings.value.copy(maxApiSendsPerDay = 1))
        // One send is used and the cap is now 1, so the comment is refused before any request and
        // the message is set right away.
        vm.commentOnNewLogs(listOf(log("新しい話C", 15)))
        assertTrue(vm.settingsActionMessage.value!!.contains("上限"))
        device.waitSeconds(0.3)
        assertEquals(1, ai.requests.size)
        vm.reservation.value = ReservationState()
    }
}
