/*
 * Checks browsing of stored logs through the UI: the home list, the trash, the date picker, the
 * per-hour list and a log's detail. Logs are added straight to LogStore with dates relative to
 * today. The test then moves between screens by tapping labels and reads back the screen text.
 */
package com.example.aitalknotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogBrowsingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The day [daysAgo] days before today (daily logs older than a year are pruned). */
    private fun day(daysAgo: Int) = formatDay(System.currentTimeMillis() - daysAgo * 86_400_000L)

    /**
     * Parses start in the JVM's default time zone; each log ends five minutes after it starts.
     */
    private fun log(start: String, text: String, trashed: Boolean = false): FiveMinuteLog {
        val t = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(start)!!.time
        return FiveMinuteLog(startMillis = t, endMillis = t + 300_000, text = text, trashed = trashed)
    }

    @Test
    fun homeTrashDatePickerHourListAndDetail() {
        val device = Device(compose)
        device.launch()
        // d1 is the oldest day and d3 is today.
        val (d1, d2, d3) = listOf(day(2), day(1), day(0))
        listOf(
            log("$d1 09:00", "一日目の打ち合わせ"),
            log("$d2 10:00", "二日目の朝の話"),
            log("$d2 14:05", "二日目の午後の話", trashed = true),
            log("$d3 08:30", "三日目の報告"),
        ).forEach(LogStore::add)
        device.show("三日目の報告")
        assertTrue(device.screenText().contains("$d3 08:30〜08:35"))
        device.show("一日目の打ち合わせ")
        var screen = device.screenText()
        // The trashed log must not appear in the home list.
        assertFalse(screen, screen.contains("二日目の午後の話"))

        device.command("tap ゴミ箱")
        screen = device.screenText()
        // The trash lists only trashed logs.
        assertTrue(screen, screen.contains("二日目の午後の話") && !screen.contains("三日目の報告"))
        device.command("tap 元に戻す")
        assertTrue(device.screenText().contains("ゴミ箱は空です"))
        device.command("tap ゴミ箱")
        assertTrue(device.screenText().contains("二日目の午後の話"))

        device.command("tap 日付から探す")
        screen = device.screenText()
        // Days are listed newest first, and d2 counts two logs even though one of them is in the
        // trash.
        assertTrue(screen, screen.contains("$d3（1件） | $d2（2件） | $d1（1件）"))
        device.command("tap $d2（2件）")
        screen = device.screenText()
        // The day's logs are grouped under hour headings in time order, each with its time range
        // and text.
        assertTrue(screen, screen.contains("10時 | 10:00〜10:05 | 二日目の朝の話 | 14時 | 14:05〜14:10 | 二日目の午後の話"))
        device.command("tap 二日目の午後の話")
        assertTrue(device.screenText().contains("$d2 14:05〜14:10"))
    }
}
