/*
 * Tests reading text aloud through ReadAloudService, whose state is published on the shared
 * ReadAloudHub. Commands go to the service as started intents, and step pumps them and then idles
 * the main looper. Speech is observed on the shadow TextToSpeech, and "tts-done" ends the current
 * utterance. The tests follow the flow from the UI and from direct service calls: highlighting,
 * pause and resume, speed, next and previous, audio focus, and an engine that fails to start.
 */
package com.example.aitalknotes

import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Created fresh for each test in setUp.
     */
    private lateinit var device: Device

    @Before
    fun setUp() {
        device = Device(compose)
        // ReadAloudHub keeps its state between tests, so it is reset to the default state and its
        // notice is cleared.
        ReadAloudHub.update(ReadAloudState())
        ReadAloudHub.clearNotice()
    }

    /** The parts of the body texts that carry a background (no search here, so only the sentence read). */
    private fun highlighted(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().flatMap { t ->
                t.spanStyles.filter { it.item.background.value != 0uL }.map { t.text.substring(it.start, it.end) }
            }
        }

    /**
     * The last utterance handed to the service's TextToSpeech.
     */
    private val spoken get() = shadowOf(device.readAloudTts).lastSpokenText
    private val state get() = ReadAloudHub.state.value

    /** Runs the commands sent to the service and what they post. */
    private fun step() {
        device.pumpServices()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readsAnAnswerAloudFromHome() {
        device.launch()
        device.vm.addAiAnswer(answer(1_000, "最初の文です。次の文です。最後の文です。"))
        device.command("tap 読み上げ")
        assertEquals(listOf("最初の文です。"), highlighted())
        assertEquals("最初の文です。", spoken)
        // Shows the 1-based position and the sentence count.
        assertTrue(device.screenText().contains("読み上げ中（1/3文目）"))
        // Ending the utterance moves the highlight on to the next sentence.
        device.command("tts-done")
        assertEquals(listOf("次の文です。"), highlighted())

        device.command("tap 一時停止")
        // The utterance that was cut off by the pause ends, but the position stays at sentence 2.
        device.command("tts-done")
        assertTrue(device.screenText().contains("一時停止中（2/3文目）"))
        device.command("tap 再開")
        // Resuming speaks the current sentence again from its start.
        assertEquals("次の文です。", spoken)

        // A new speed is kept in the settings and the sentence is read again at it.
        device.command("tap 速度 1.0倍")
        device.command("tap 1.5倍")
        assertEquals(1.5f, device.vm.settings.value.readAloudSpeed)
        // The engine receives the speed as a rate of 150, that is 1.5 × 100.
        assertEquals(150, ReflectionHelpers.getField<Bundle>(device.readAloudTts, "mParams").getInt("rate"))
        // 次の文です。 has been spoken three times: when it was reached, on resume and again at the new
        // speed.
        assertEquals(2, shadowOf(device.readAloudTts).spokenTextList.count { it == "次の文です。" } - 1)

        device.command("tap 次の文")
        device.command("tts-done")
        // Ending the last sentence resets the state to its default and removes the highlight.
        assertEquals(ReadAloudState(), state)
        assertTrue(highlighted().isEmpty())
        assertFalse(device.screenText().contains("読み上げ中"))

        // Finishing the activity for good stops the reading.
        device.command("tap 読み上げ")
        // Restarting finishes the activity, which stops the reading and releases the engine.
        device.restart()
        assertEquals(ReadAloudState(), state)
        assertNull(device.readAloudTts)
    }

    @Test
    fun previousRestartsTheFirstSentenceAndMovesWhilePausedStayPaused() {
        ReadAloudService.play(device.app, "a", listOf("一。", "二。", "三。"), 1f)
        step()
        // Previous on the first sentence speaks it again.
        ReadAloudService.previous(device.app)
        step()
        assertEquals(listOf("一。", "一。"), shadowOf(device.readAloudTts).spokenTextList)
        ReadAloudService.pause(device.app)
        // Next while paused moves to sentence 2 but stays paused.
        ReadAloudService.next(device.app)
        step()
        assertEquals(ReadAloudState("a", paused = true, sentenceIndex = 1, sentenceCount = 3), state)
        ReadAloudService.resume(device.app)
        step()
        assertEquals("二。", spoken)
    }

    @Test
    fun audioFocusPausesAndResumesOnlyWhenTheSettingAllows() {
        ReadAloudService.play(device.app, "a", listOf("一。", "二。"), 1f)
        step()
        // Takes the listener from the last audio focus request so that focus changes can be
        // simulated.
        val focus = shadowOf(device.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss pauses the reading, and a later gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(state.paused)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(state.paused)

        // Paused by the user: regaining focus does not resume.
        ReadAloudService.pause(device.app)
        step()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(state.paused)

        ReadAloudService.resume(device.app)
        step()
        // With resume after interruption turned off, a full loss followed by a gain leaves the
        // reading paused.
        AppStorage(device.app).run { saveSettings(loadSettings().copy(readAloudResumeAfterInterruption = false)) }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(state.paused)
    }

    @Test
    fun anEngineThatFailsToStartGivesANoticeAndEnds() {
        ReadAloudService.play(device.app, "a", listOf("一。"), 1f)
        // Builds the service from the started intent by hand so that its engine can be reached
        // before initialisation finishes.
        val service = Robolectric.buildService(ReadAloudService::class.java, shadowOf(device.app).nextStartedService)
            .create().startCommand(0, 1).get()
        // The hub marks the item as active before the engine is ready.
        assertEquals("a", state.activeId)
        // An initialisation error clears the state, posts a notice and speaks nothing.
        shadowOf(service.tts).onInitListener.onInit(TextToSpeech.ERROR)
        assertEquals(ReadAloudState(), state)
        assertEquals("読み上げを開始できませんでした。音声合成の設定をご確認ください。", ReadAloudHub.notice.value)
        assertNull(shadowOf(service.tts).lastSpokenText)
    }
}
