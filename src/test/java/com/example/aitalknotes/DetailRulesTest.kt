/*
 * Tests the detail screen's highlight builder and chunk-skip rule as plain functions, then tests
 * the audio playback service. Playback is driven through AudioPlaybackService's companion
 * functions. Device.pumpServices turns the intents they start into a running service, and results
 * are read from AudioPlaybackHub's state and notice. ShadowMediaPlayer supplies media info: a path
 * with no info fails, and the registered file reports a 6,000 ms length.
 */
package com.example.aitalknotes

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DetailRulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Runs the intent a companion function sent, as the device would. */
    private fun Device.send(call: (Context) -> Unit): AudioPlaybackState {
        call(app)
        // Pumping handles the intent before the state is read; without it the intent would wait in
        // Robolectric's started-service queue.
        pumpServices()
        return AudioPlaybackHub.state.value
    }

    @Test
    fun highlightCountsTermsAndHitsIgnoringCaseBlanksAndRepeats() {
        // The text is 16 chars: API and its api repeat count as one term, the blank is skipped and
        // 仕様 never occurs, so the 3 hits are the case-blind API matches at 0, 4 and 8, which the
        // trimmed query " api " also finds.
        val h = buildDetailHighlight("APIとapiとAPI。ああああ", listOf("API", " ", "api", "仕様"), " api ", 13..40)
        assertEquals(3, h.vocabHits)
        assertEquals(listOf(0, 4, 8), h.queryOffsets)
        // The playing range 13..40 is clipped to the text's end, so its background span runs from
        // 13 to 16.
        val playing = h.text.spanStyles.single { it.item.background.alpha > 0 && it.start >= 12 }
        assertEquals(13 to 16, playing.start to playing.end)
        // Query matches do not overlap: in ああああ at 12..15, ああ is found at 12 and 14 but not at 13.
        assertEquals(listOf(12, 14), buildDetailHighlight("APIとapiとAPI。ああああ", emptyList(), "ああ", null).queryOffsets)
        // A query of blanks only finds nothing.
        assertEquals(emptyList<Int>(), buildDetailHighlight("APIとapi", listOf("API"), "  ", null).queryOffsets)
    }

    @Test
    fun playbackSkipsBetweenMarksPausesChangesSpeedEndsAndReportsBadFiles() {
        val marks = listOf(0, 2000, 4000)
        // With marks at 0, 2000 and 4000: forward from 2500 goes to 4000 and forward from 4500
        // gives null; back from 3500 goes to 2000, but back from 2500 goes to 0.
        assertEquals(4000, chunkSkipTarget(marks, 2500, forward = true))
        assertNull(chunkSkipTarget(marks, 4500, forward = true))
        assertEquals(2000, chunkSkipTarget(marks, 3500, forward = false))
        assertEquals(0, chunkSkipTarget(marks, 2500, forward = false))

        val device = Device(compose)
        // The notice is cleared first so that the failure message checked next comes from this
        // play call.
        AudioPlaybackHub.clearNotice()
        // No log holds /nowhere.m4a, so logAudioMediaInfo gives no info, the player fails and
        // nothing becomes active.
        assertNull(device.send { AudioPlaybackService.play(it, "x", "/nowhere.m4a", marks, 1f, "t") }.activeId)
        assertEquals("音声を再生できませんでした。", AudioPlaybackHub.notice.value)

        // An empty file is enough, because the shadow player takes the 6,000 ms length from the
        // media info added next and not from the bytes.
        val wav = File(device.app.filesDir, "a.wav").apply { writeText("") }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(6000, 0))
        assertEquals(AudioPlaybackState("a", false, 0, 6000, 1f), device.send { AudioPlaybackService.play(it, "a", wav.path, marks, 1f, "t") })
        // 1,000 ms of main-looper time moves the reported position from 0 to 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(1000, AudioPlaybackHub.state.value.positionMillis)
        assertTrue(device.send { AudioPlaybackService.pause(it) }.paused)
        assertEquals(1.5f, device.send { AudioPlaybackService.setSpeed(it, 1.5f) }.speed)
        // next jumps from 1000 to the following mark, 2000.
        device.send { AudioPlaybackService.next(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2000, AudioPlaybackHub.state.value.positionMillis)
        assertEquals(false, device.send { AudioPlaybackService.resume(it) }.paused)
        // 5,000 ms from position 2000 passes the 6,000 ms end, so the state goes back to its
        // defaults but keeps the speed; the service then stops itself, and pumpServices destroys
        // it and drops it from services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(AudioPlaybackState(speed = 1.5f), AudioPlaybackHub.state.value)
        device.pumpServices()
        assertTrue(device.services.isEmpty())
    }
}
