/*
 * Drives the app in Robolectric through a Device that takes typed commands, then checks what the
 * settings screen saved. One test takes a new user through onboarding, API key validation against
 * a FakeAi, a daily budget, a PIN, and backup restore and export. It then restarts and unlocks the
 * settings with the PIN. Another test edits vocabulary, roles and purposes and seeds earlier
 * months, reading the results back through the app's storage. A third test checks the input
 * parsers on their own, and screen checks go through until, which polls until the text appears.
 */
package com.example.aitalknotes

import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The view-model factory keeps the first test's Application, so files are read through the app's own storage.
    private fun Device.vm() = ViewModelProvider(activity!!.get())[AppViewModel::class.java]

    /**
     * Polls up to 100 times, waiting 0.05 s and settling between reads, so a text gets at least
     * five seconds to appear. Returns the screen holding the text, otherwise fails naming it.
     */
    private fun Device.until(text: String): String {
        repeat(100) {
            val screen = screenText()
            if (text in screen) return screen
            waitSeconds(0.05)
            settle()
        }
        error("not shown: $text")
    }

    @Test
    fun newUserSetsKeyLimitPinAndRestoresBackup() {
        val now = System.currentTimeMillis()
        // Log a ended about 25 hours ago and log b ended five minutes ago; with one answer, the
        // restore message expects 2 five-minute logs, 0 daily logs and 1 answer.
        val backup = File.createTempFile("backup", ".json").apply {
            writeText(
                """{"fiveMinuteLogs":[{"id":"a","startMillis":${now - 90_000_000},"endMillis":${now - 89_700_000},"text":"昨日の話"},
                |{"id":"b","startMillis":${now - 600_000},"endMillis":${now - 300_000},"text":"今日の話"}],
                |"aiAnswers":[{"id":"x","createdAtMillis":1,"body":"回答です"}]}""".trimMargin()
            )
        }
        val exported = File.createTempFile("export", ".json")
        // Any request path carrying key=BAD gets 400 with API_KEY_INVALID and every other path
        // gets 200, so GOOD validates and BAD shows the 400 error.
        FakeAi { path, _ -> if ("key=BAD" in path) 400 to """{"error":{"status":"API_KEY_INVALID"}}""" else 200 to "{}" }.use {
            val device = Device(compose, onboarded = false)
            device.launch()
            device.until("はじめる")
            device.command("tap はじめる")
            device.command("tap 設定")
            device.command("type Gemini GOOD")
            device.command("tap Geminiのキーを検証")
            device.until("GeminiのAPIキーは有効です。")
            device.command("type Gemini BAD")
            device.command("tap Geminiのキーを検証")
            device.until("APIキーが無効です（認証エラー 400）")
            // The provider, budget and PIN set here are what the checks after the restart read
            // back.
            device.command("tap OpenAI")
            device.command("type 1日の予算 80")
            device.command("tap 上限を保存")
            device.command("type 新しいPIN 1234")
            device.command("tap PINを設定")
            device.command("file ${backup.path}")
            device.command("tap バックアップから復元")
            device.until("5分ログ 2件、1日ログ 0件、AI回答 1件を追加しました。")
            device.command("file ${exported.path}")
            device.command("tap バックアップを書き出す")
            assertTrue(exported.readText().contains("昨日の話"))
            val vm = device.vm()
            assertEquals(listOf("a", "b"), vm.logs.map { it.id })
            assertEquals(listOf("x"), vm.aiAnswers.map { it.id })

            // After the restart the onboarding button must be gone, and settings stay locked until
            // the right PIN: 0000 is refused, 1234 opens them.
            device.restart()
            assertFalse(device.screenText().contains("はじめる"))
            device.command("tap 設定")
            device.command("type PIN 0000")
            device.command("tap 開く")
            device.until("PINが違います")
            device.command("type PIN 1234")
            device.command("tap 開く")
            device.until("選択中: OpenAI")
            // Reads storage directly, so the budget of 80 and OpenAI must have been saved, not
            // only shown.
            val s = device.vm().storage.loadSettings()
            assertEquals(80.0, s.dailyBudgetYen, 0.0)
            assertEquals(ApiProvider.OpenAI, s.provider)
        }
    }

    @Test
    fun editorsSaveWhatTheUserChangesAndDebugSeedsEarlierMonths() {
        val device = Device(compose)
        device.launch()
        device.command("tap 設定")
        device.command("tap 画面のスクリーンショットを禁止する")
        // The FLAG_SECURE bit must be clear on the window after this tap.
        assertEquals(0, device.activity!!.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        device.command("tap 医療")
        // Spaces and blank lines in this input are dropped, as the vocabulary assertion below
        // expects.
        device.type("追加の用語", " 血液検査 \n\n心電図")
        device.command("tap 用語を保存")
        device.command("tap 立場を追加")
        device.command("type 名前 看護師")
        device.command("type 説明 病棟で患者を担当しています。")
        device.command("tap 保存")
        device.command("tap 営業担当を削除")
        device.command("tap 要点整理を編集")
        device.command("type 指示文 三行でまとめてください。")
        device.command("tap 保存")
        device.command("tap サンプル月を追加")
        val screen = device.screenText()
        val storage = device.vm().storage
        assertEquals(VocabularySettings("medical", listOf("血液検査", "心電図")), storage.loadVocabulary())
        assertEquals(listOf("会議の参加者", "進行役・管理職", "看護師"), storage.loadRoles().map { it.name })
        assertEquals("三行でまとめてください。", storage.loadPurposes().first { it.name == "要点整理" }.instruction)
        // The three months before the current one must each show a call line, listed newest first.
        val months = (1..3).map { formatMonth(java.util.Calendar.getInstance().apply { add(java.util.Calendar.MONTH, -it) }.timeInMillis) }
        assertTrue(screen, months.all { "$it: 呼び出し" in screen })
        assertTrue(months.map { screen.indexOf("$it:") }.zipWithNext().all { (a, b) -> a < b })
    }

    @Test
    fun limitAndTermInputRules() {
        // parseLimit trims spaces and accepts zero, but returns null for negatives and for
        // non-numeric text such as kanji numerals.
        assertEquals(80.5, parseLimit(" 80.5 ")!!, 0.0)
        assertEquals(0.0, parseLimit("0")!!, 0.0)
        assertNull(parseLimit("-1"))
        assertNull(parseLimit("八十"))
        // parseTerms trims each line and drops the empty ones.
        assertEquals(listOf("血液検査", "心電図"), parseTerms(" 血液検査 \n\n心電図\n "))
    }
}
