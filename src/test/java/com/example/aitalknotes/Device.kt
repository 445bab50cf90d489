/*
 * Drives MainActivity under Robolectric for both script runs and tests. Building a Device clears
 * static state left by an earlier test: the old view model, its services, cached factories and
 * objects, and media and mic sources. Each command then sends a tap, a field entry or a back
 * press, or acts as the mic, picker or speech engine. After each command, settle pumps started
 * services, answers started activities and idles the looper and compose. screenText reports what
 * the screen shows together with the outside events gathered since the last report. The companion
 * keeps the last activity and services so that the next Device can take them down.
 */
package com.example.aitalknotes

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Plays the device's part for the app under Robolectric: launches MainActivity, runs the services the app
 * starts and stops, answers pickers, and carries out the script commands that AppRun and the job tests use.
 */
class Device(val compose: ComposeTestRule, onboarded: Boolean = true) {
    /**
     * Used as the context for services, permissions, storage and the clipboard.
     */
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null until launch; vm, back and shot need it set.
     */
    var activity: ActivityController<MainActivity>? = null
    /**
     * Keyed by service class name with one controller per class, so a later start of a running
     * service reuses that controller.
     */
    val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Counts up across all starts, so each onStartCommand gets a new start id.
     */
    private var startId = 0
    /** The document the next picker returns (`file PATH`). */
    var pendingFile: File? = null
    /** What happened outside the screen since the last report (started activities, clipboard). */
    val events = mutableListOf<String>()
    /**
     * The last clipboard text reported, so that the same clip is not reported again on every
     * settle.
     */
    private var lastClip: String? = null

    init {
        // The previous test's view model stops collecting the shared hubs, and its services stop their threads.
        runCatching { lastActivity?.get()?.viewModelStore?.clear() }
        lastActivity = null
        lastServices.values.forEach { runCatching { it.destroy() } }
        // This is the same mutable map, so services added later are also the ones the next Device
        // destroys.
        lastServices = services
        // What the ended view model sent on its way out (stop reading) is not this test's.
        shadowOf(app).clearStartedServices()
        // The view model factory keeps the first test's Application (and so its files) unless cleared.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Kotlin objects outlive a Robolectric test; each run starts on this test's fresh files.
        LogStore::class.java.getDeclaredField("storage").apply { isAccessible = true }.set(LogStore, null)
        RecordingHub.setIdle()
        // Both runtime permissions are granted up front, so the app's permission checks pass
        // without any request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Until a mic command, the recorder hears silence at real-time pace.
        quietMic()
        // Tests start past the first-run steps unless they are what is tried (AppRun shows them).
        if (onboarded) AppStorage(app).setOnboardingDone(true)
        // MediaPlayer sources are resolved through logAudioMediaInfo, which looks them up among
        // LogStore's logs.
        ShadowMediaPlayer.setMediaInfoProvider(::logAudioMediaInfo)
    }

    fun launch() {
        // setup takes the activity through create, start and resume, and settle then lets the
        // first composition and any services it starts run.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        lastActivity = activity
        settle()
    }

    fun restart() {
        // The old activity goes through pause, stop and destroy before a new one is built.
        activity?.pause()?.stop()?.destroy()
        activity = null
        launch()
    }

    fun command(line: String) {
        // The first word is the command and the trimmed rest is its argument, which is empty when
        // there is no space: "tap ゴミ箱へ" gives tap and ゴミ箱へ.
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        // For type, " = " splits a label that has spaces from the text; without it the first word
        // is the label and the rest is the text, and an empty text only clears the field.
        when (cmd) {
            "tap" -> tap(arg)
            "type" -> if (" = " in arg) type(arg.substringBefore(" = "), arg.substringAfter(" = ")) else type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
            "back" -> { compose.runOnUiThread { activity!!.get().onBackPressedDispatcher.onBackPressed() } }
            "wait" -> waitSeconds(arg.toDouble())
            "restart" -> restart()
            "shot" -> shot(File(arg))
            "file" -> pendingFile = File(arg).absoluteFile
            "speak" -> speak(arg)
            "mic" -> mic(File(arg))
            "tts-done" -> ttsDone()
            else -> error("unknown command: $line")
        }
        // Every command ends settled, so the next command and screenText see what it did.
        settle()
    }

    /** Idles the main looper and compose, and runs the services and pickers the app asked for. */
    fun settle() {
        // Several rounds let chains finish: a service started while the looper idles, or a picker
        // launched after a service result, is handled in a later round.
        repeat(3) {
            pumpServices()
            answerActivities()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    /** Real time passes, and the main looper's clock (timers, media players) keeps pace with it. */
    fun waitSeconds(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            // Each 50 ms of real sleep moves the looper clock by 50 ms, so app timers and players
            // keep step with threads on real time, such as the paced mic.
            Thread.sleep(50)
            pumpServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /**
     * Drains the started-service queue: a class's first start builds, creates and starts the
     * service, and later starts reuse its controller with the new intent. It then destroys
     * services asked to stop and those that stopped themselves. Last, it readies a new
     * ReadAloudService's speech engine.
     */
    @Suppress("UNCHECKED_CAST")
    fun pumpServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // The class name comes from the intent's component, so only explicit service intents
            // are handled here.
            val name = intent.component!!.className
            val running = services[name]
            if (running == null) {
                val cls = Class.forName(name) as Class<Service>
                services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        // Each controller is checked; those that stopped themselves are destroyed as they are
        // removed.
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        // Runs after every pump, so a ReadAloudService created in this round gets its engine
        // initialised at once.
        startTts()
    }

    /**
     * Picker requests get pendingFile when one is set, any other request for a result is
     * cancelled, and plain starts and new clipboard text are only written to events.
     */
    private fun answerActivities() {
        val act = activity?.get() ?: return
        val shadowAct = shadowOf(act)
        while (true) {
            val forResult = shadowAct.nextStartedActivityForResult ?: break
            val intent = forResult.intent
            // pendingFile is used once: the picker that takes it clears it, so a second picker
            // with no new file command is cancelled.
            val file = pendingFile
            if (intent.action in PICKER_ACTIONS && file != null) {
                pendingFile = null
                val uri = Uri.fromFile(file)
                // The stream is registered on both the application's and the activity's resolver,
                // so it is found through either context.
                for (resolver in listOf(app.contentResolver, act.contentResolver)) {
                    if (intent.action == Intent.ACTION_CREATE_DOCUMENT) {
                        // CREATE_DOCUMENT gets a stream that writes into the file, while the open
                        // pickers read from it.
                        shadowOf(resolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
                    } else {
                        shadowOf(resolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
                    }
                }
                // Only pickers that open a file register media, so a picked WAV can also be read
                // as an audio track.
                if (intent.action != Intent.ACTION_CREATE_DOCUMENT) registerMedia(file, uri)
                events += "[picker ${intent.action} → $file]"
                shadowAct.receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
            } else {
                events += "[activity for result: ${intent.action}]"
                shadowAct.receiveResult(intent, Activity.RESULT_CANCELED, null)
            }
        }
        while (true) {
            // The activity's queue is checked first and then the application's, so starts from
            // either context are reported.
            val started = shadowAct.nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
            // When a start wraps another intent in EXTRA_INTENT, that inner intent's action, data
            // and text are reported.
            val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: started
            events += "[activity ${started.action}: ${inner.action} ${inner.dataString ?: ""} ${inner.getStringExtra(Intent.EXTRA_TEXT) ?: ""}]"
        }
        val clip = app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
        if (clip != null && clip != lastClip) {
            lastClip = clip
            events += "[clipboard: $clip]"
        }
    }

    fun tap(text: String) {
        // An exact text or description is tried before a substring match, so tap 完全に削除 picks that
        // label over 完全に削除する; within each try, clickable nodes are preferred.
        val node = find(hasText(text) or hasContentDescription(text), hasClickAction())
            ?: find(hasText(text, substring = true) or hasContentDescription(text, substring = true), hasClickAction())
            ?: error("nothing to tap: $text")
        // A node outside any scrollable container cannot scroll; that failure is ignored and the
        // click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Scrolls the lists until a node with [text] is on screen. */
    fun show(text: String) {
        // The matcher and the preference are the same, so find is used only to scroll a list to
        // the node, and its result matters only when it is null.
        find(hasText(text, substring = true), hasText(text, substring = true)) ?: error("not found: $text")
        settle()
    }

    fun type(label: String, text: String) {
        // Any editable field whose text contains label qualifies, whether the match is on its
        // label or its current contents.
        val node = find(hasSetTextAction() and hasText(label, substring = true), hasSetTextAction())
            ?: error("no field: $label")
        runCatching { node.performScrollTo() }
        // The field is cleared first, so typed text replaces the old value.
        node.performTextClearance()
        if (text.isNotEmpty()) node.performTextInput(text)
    }

    /** The first node matching [matcher], preferring [prefer]; scrolls lazy lists to reach it. */
    private fun find(matcher: SemanticsMatcher, prefer: SemanticsMatcher): SemanticsNodeInteraction? {
        fun pick(): SemanticsNodeInteraction? {
            val all = compose.onAllNodes(matcher)
            val n = all.fetchSemanticsNodes().size
            if (n == 0) return null
            val preferred = compose.onAllNodes(matcher and prefer)
            // Falls back to the first plain match when no node also meets prefer.
            return if (preferred.fetchSemanticsNodes().isNotEmpty()) preferred[0] else all[0]
        }
        pick()?.let { return it }
        // When nothing matches yet, each scrollable container is asked in turn to scroll to a
        // match; one that holds none throws, and it is skipped.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) {
            if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) {
                // Waiting lets the items scrolled in compose before pick looks again.
                compose.waitForIdle()
                pick()?.let { return it }
            }
        }
        return null
    }

    /** The texts on screen (dialogs too), then what happened outside the screen. */
    fun screenText(): String {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            // Content descriptions print in parentheses, editable text in brackets and plain text
            // bare, so a check for (戻る) matches only a description.
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        // Every root in the unmerged tree is walked, so dialogs on their own roots are included
        // and each text appears at its own node.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        // Reading the screen drains events, so each event is reported only once.
        return (out + events).joinToString(" | ").also { events.clear() }
    }

    fun shot(file: File) {
        val view = activity!!.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view is drawn into a bitmap of its own size on the UI thread, then written to the
        // file as PNG.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * Survives across Device instances so that the next Device's init can clear the old view
         * model and destroy the old services.
         */
        private var lastActivity: ActivityController<MainActivity>? = null
        private var lastServices: Map<String, ServiceController<out Service>> = emptyMap()
        val PICKER_ACTIONS = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_CREATE_DOCUMENT)
    }
}
