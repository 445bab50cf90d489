/*
 * Launches the app past onboarding and checks three things: home shows the app title, tapping 設定
 * opens a screen with a (戻る) content description, and back returns to home, which is recognised by
 * its (日付から探す) description.
 */
package com.example.aitalknotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensHomeThenSettingsThenHome() {
        val device = Device(compose)
        device.launch()
        assertTrue(device.screenText().contains("AI Talk Notes"))
        device.command("tap 設定")
        assertTrue(device.screenText().contains("(戻る)"))
        device.command("back")
        assertTrue(device.screenText().contains("(日付から探す)"))
    }
}
