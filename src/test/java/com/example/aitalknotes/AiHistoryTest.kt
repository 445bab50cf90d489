/*
 * Checks the saved-answer history on home through the Device script driver. It puts two answers
 * straight into the view model, then filters them by search text. It moves one to the trash,
 * restores it, trashes it again and deletes it for good. Finally it restarts the activity to see
 * that only the kept answer is left. The helpers vm, answer and sees are internal so that other
 * tests in the package can use them.
 */
package com.example.aitalknotes

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Gets AppViewModel through the running activity's ViewModelProvider, so it is the same instance
 * the screen uses; it throws if launch has not run, since activity is then null.
 */
internal val Device.vm: AppViewModel get() = ViewModelProvider(activity!!.get())[AppViewModel::class.java]

/**
 * Only the timestamp and the body vary; every other field is fixed, so the tests tell answers
 * apart by their body text alone.
 */
internal fun answer(createdAtMillis: Long, body: String) = SavedAiAnswer(
    createdAtMillis = createdAtMillis, targetTime = "10:00〜10:05", role = "聞き手", purpose = "要約",
    responseStyle = "結論だけ（短い）", question = "", body = body,
)

/** Whether home's list holds a node with [text] (scrolling to it). */
internal fun Device.sees(text: String): Boolean = runCatching {
    // Asks the first scrollable node to scroll to a node whose text contains [text]; if there is
    // no such node or no scrollable node, the call throws and runCatching turns that into false.
    compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true))
}.isSuccess

@RunWith(RobolectricTestRunner::class)
class AiHistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun searchesTrashesRestoresAndDeletesForever() {
        val device = Device(compose)
        device.launch()
        // The 2,000 ms answer (睡眠) is the newer one of the two.
        device.vm.addAiAnswer(answer(1_000, "血圧の記録を続けてください。"))
        device.vm.addAiAnswer(answer(2_000, "睡眠を七時間とりましょう。"))
        // The field whose label contains 履歴を検索 gets 睡眠, so only the answer holding that word
        // should stay listed.
        device.command("type 履歴を検索 睡眠")
        assertTrue(device.sees("睡眠を七時間"))
        assertFalse(device.sees("血圧の記録"))
        // The argument is trimmed to just the label, so the type command clears the field and both
        // answers come back before the trash steps.
        device.command("type 履歴を検索 ")

        // The newest answer comes first, so its ゴミ箱へ is the first one.
        device.command("tap ゴミ箱へ")
        assertFalse(device.sees("睡眠を七時間"))
        device.command("tap ゴミ箱を表示")
        assertTrue(device.sees("睡眠を七時間"))
        assertFalse(device.sees("血圧の記録"))
        // Restoring the only trashed answer leaves the trash view empty.
        device.command("tap 元に戻す")
        assertTrue(device.sees("ゴミ箱は空です。"))
        device.command("tap ゴミ箱を表示")
        assertTrue(device.sees("睡眠を七時間") && device.sees("血圧の記録"))

        // 完全に削除 opens a confirmation first, and only 完全に削除する carries the deletion out.
        device.command("tap ゴミ箱へ")
        device.command("tap ゴミ箱を表示")
        device.command("tap 完全に削除")
        // screenText walks dialog roots as well, so the confirmation's text is found there.
        assertTrue(device.screenText().contains("この回答を完全に削除しますか？"))
        device.command("tap 完全に削除する")
        assertTrue(device.sees("ゴミ箱は空です。"))

        // A new activity reads the answers again, so this shows that the permanent deletion
        // outlasts the activity while the restored answer stays.
        device.restart()
        assertEquals(listOf("血圧の記録を続けてください。"), device.vm.aiAnswers.map { it.body })
        assertFalse(device.sees("睡眠を七時間"))
    }
}
