/*
 * Drives the whole file-import flow through the UI of a launched app on Robolectric, against a
 * fake AI server that answers every request with the same transcript. The test first picks OpenAI
 * as the provider and stores a key. It then shows that starting the import without cost consent
 * sends nothing. After consent is given, the import runs to completion. The test checks the
 * request count, the split into five-minute logs, the selection of the new logs and the screen
 * shown afterwards.
 */
package com.example.aitalknotes

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileImportJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun importsASevenMinuteWavIntoTwoSelectedLogs() = FakeAi { _, _ -> Thread.sleep(200); FakeAi.transcript("こんにちは") }.use { ai ->
        val device = Device(compose)
        device.launch()
        val vm = ViewModelProvider(device.activity!!.get())[AppViewModel::class.java]
        vm.saveSettings(vm.settings.value.copy(provider = ApiProvider.OpenAI))
        vm.storage.saveOpenAiKey("k")
        val wav = File.createTempFile("talk", ".wav").apply { deleteOnExit() }
        // 420 × 32,000 bytes; the length shown on screen is expected to be 7 minutes 0 seconds, so
        // the file plays at 32,000 bytes a second.
        writeWav(wav, ByteArray(420 * 32_000))
        device.command("file $wav")
        device.command("tap ファイルを取り込む")
        assertTrue(device.screenText().contains("長さ: 7分0秒"))

        // Without consent nothing is sent and settings are pointed to.
        device.command("tap 取り込み開始")
        assertTrue(vm.settingsActionMessage.value!!.contains("同意"))
        assertEquals(0, ai.requests.size)

        vm.saveSettings(vm.settings.value.copy(apiCostConsent = true))
        device.command("tap 取り込み開始")
        assertTrue(device.screenText().contains("取り込みを中止"))
        // Polls up to 300 times at 0.1 s, about 30 s in all, until the finished message with its
        // count appears.
        repeat(300) { if (vm.userMessage.value?.contains("件") != true) device.waitSeconds(0.1) }
        device.settle()

        assertTrue(vm.userMessage.value!!.contains("2件"))
        // 420 s cut into one-minute chunks gives seven transcription requests.
        assertEquals(7, ai.requests.size)
        val logs = vm.logs.filter { it.importedFrom == wav.name }
        // The first log covers five minutes, 300,000 ms, and the second holds the remaining two
        // minutes, 120,000 ms.
        assertEquals(listOf(300_000L, 120_000L), logs.map { it.endMillis - it.startMillis })
        assertEquals(logs.map { it.id }.toSet(), vm.selectedIds.toSet())
        assertTrue(device.screenText().contains("(日付から探す)"))
    }
}
