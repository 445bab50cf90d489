/*
 * Exercises the detail screen of a single log: search and vocabulary highlighting, moving between
 * matches, sharing, marking as important, playback tied to audio marks, and moving to the trash
 * and deleting for good. Playback uses ShadowMediaPlayer with a registered duration, and the main
 * looper is advanced to move the player through its marks. Which sentence is playing is read from
 * the background span in the body's semantics text.
 */
package com.example.aitalknotes

import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LogDetailTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Three sentences, each of which has an audio mark in the test below.
     */
    private val text = "サーバーを更新した。APIの仕様を決めた。来週リリースする。"

    /** The text the player is highlighting in the detail's body. */
    private fun playingText(): String? {
        val matcher = hasText("来週リリース", substring = true)
        // The body may be off screen, so it is scrolled into view before its semantics node is
        // fetched.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        val body = compose.onNode(matcher).fetchSemanticsNode()
            .config.getOrNull(SemanticsProperties.Text)!!.first()
        // The light-blue background is the playback highlight; the text under the first span that
        // has it is returned, or null if there is none.
        return body.spanStyles.firstOrNull { it.item.background == Color(0xFFB3E5FC) }?.let { body.text.substring(it.start, it.end) }
    }

    private fun Device.expect(part: String) = screenText().let { assertTrue(it, it.contains(part)) }

    @Test
    fun searchActionsShareAndPlayback() {
        val device = Device(compose)
        device.launch()
        // Stores 来週 as a custom vocabulary term before the log is opened, so it is counted among
        // the vocabulary hits.
        device.app.let { AppStorage(it).saveVocabulary(VocabularySettings("it", listOf("来週"))) }
        // 16,000 × 2 × 6 bytes is 6 s of 16-bit mono audio at 16 kHz.
        val wav = File(device.app.filesDir, "a.wav").apply { writeWav(this, ByteArray(16_000 * 2 * 6)) }
        // Gives the shadow player a 6000 ms duration for this path, which the screen shows as
        // 0:06.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(6000, 0))
        // Marks at 0, 2000 and 4000 ms, one for each sentence of text.
        val marks = listOf(AudioMark(0, "サーバーを更新した。"), AudioMark(2000, "APIの仕様を決めた。"), AudioMark(4000, "来週リリースする。"))
        val log = FiveMinuteLog(startMillis = 0, endMillis = 300_000, text = text, audioFilePath = wav.path, audioMarks = marks)
        LogStore.add(log)
        device.settle()
        device.command("tap サーバーを更新した。")

        // サーバー, API, 仕様, リリース, 来週: 5 vocabulary hits; "た" is found twice.
        device.command("type 検索 た")
        device.expect("語彙の一致: 5件　検索の一致: 1/2件")
        device.command("tap 次の一致")
        // Two steps forward from match 1 of 2 wrap back to match 1.
        device.command("tap 次の一致")
        device.expect("検索の一致: 1/2件")
        // Stepping back from the first match wraps to the last one.
        device.command("tap 前の一致")
        device.expect("検索の一致: 2/2件")

        device.command("tap 共有")
        // The share chooser carries a SEND intent whose text is a fixed request followed by the
        // log text.
        device.expect("[activity android.intent.action.CHOOSER: android.intent.action.SEND  以下は音声の文字起こしです。内容を整理し、意見をください。\n\n$text]")
        device.command("tap 重要")
        assertTrue(LogStore.logs.value.single().important)

        device.command("tap 再生")
        assertEquals("サーバーを更新した。", playingText())
        // Advancing 2.5 s passes the 2000 ms mark, so the highlight moves to the second sentence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        device.settle()
        assertEquals("APIの仕様を決めた。", playingText())
        device.expect("0:02 / 0:06")
        // Next jumps to the following mark without waiting for it to be reached.
        device.command("tap 次へ")
        assertEquals("来週リリースする。", playingText())
        device.command("tap 一時停止")
        device.expect("再開")

        // After the log is moved to the trash, home is empty; deleting it for good from the trash,
        // and confirming, removes it from LogStore.
        device.command("tap ゴミ箱へ")
        device.command("back")
        device.expect("ログはまだありません")
        device.command("tap ゴミ箱")
        device.command("tap サーバーを更新した。")
        device.command("tap 完全に削除")
        device.command("tap 削除する")
        device.expect("ゴミ箱は空です")
        assertTrue(LogStore.logs.value.isEmpty())
    }
}
