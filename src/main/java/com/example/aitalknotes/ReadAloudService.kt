package com.example.aitalknotes

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** AI回答の読み上げサービス（TextToSpeech）。状態は ReadAloudHub へ押す。 */
class ReadAloudService : Service(), TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
    /** 音声合成エンジン。onInit(SUCCESS) と日本語の設定が済むまでは話さない。 */
    internal var tts: TextToSpeech? = null
    /** null=初期化待ち、false=使えない（読もうとすると案内を出す） */
    private var ready: Boolean? = null
    private val main = Handler(Looper.getMainLooper())

    private var activeId: String? = null
    private var sentences: List<String> = emptyList()
    private var index = 0
    private var paused = false
    private var speed = 1f

    /** 今話している発話のID。一時停止・停止・別の文へ移ると変わり、古い onDone は無視する。 */
    private var utteranceId: String? = null
    private var utteranceCount = 0

    /** 音声フォーカスを失って一時停止したか（自分で一時停止したときは false） */
    private var pausedByFocus = false
    private var focusRequest: AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        tts = TextToSpeech(this, this).apply { setOnUtteranceProgressListener(Progress()) }
    }

    override fun onInit(status: Int) {
        val t = tts
        ready = status == TextToSpeech.SUCCESS && t != null && t.setLanguage(Locale.JAPAN) >= TextToSpeech.LANG_AVAILABLE
        if (activeId != null && !paused) speakCurrent()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                activeId = intent.getStringExtra(EXTRA_ID)
                sentences = intent.getStringArrayListExtra(EXTRA_SENTENCES).orEmpty()
                speed = intent.getFloatExtra(EXTRA_SPEED, 1f)
                index = 0
                paused = false
                pausedByFocus = false
                if (sentences.isEmpty()) finishReading() else speakCurrent()
            }
            ACTION_PAUSE -> pauseReading()
            ACTION_RESUME -> {
                pausedByFocus = false
                resumeReading()
            }
            ACTION_NEXT -> moveTo(index + 1)
            // 先頭の文で「前の文」なら、その文を初めから読み直す
            ACTION_PREVIOUS -> moveTo(maxOf(0, index - 1))
            ACTION_SPEED -> {
                speed = intent.getFloatExtra(EXTRA_SPEED, speed)
                // 話している文は新しい速度で読み直す
                if (activeId != null && !paused) speakCurrent()
            }
            ACTION_STOP -> finishReading()
        }
        return START_NOT_STICKY
    }

    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // 割り込みが終わったら、設定が許すときだけ続きを読む
            if (pausedByFocus && AppStorage(this).loadSettings().readAloudResumeAfterInterruption) {
                pausedByFocus = false
                resumeReading()
            }
        } else if (focusChange < 0 && activeId != null && !paused) {
            pauseReading()
            pausedByFocus = true
        }
    }

    override fun onDestroy() {
        abandonFocus()
        tts?.shutdown()
        tts = null
        if (activeId != null) ReadAloudHub.update(ReadAloudState())
        super.onDestroy()
    }

    private fun pauseReading() {
        if (activeId == null || paused) return
        paused = true
        utteranceId = null
        tts?.stop()
        publish()
    }

    private fun resumeReading() {
        if (activeId == null || !paused) return
        paused = false
        speakCurrent()
    }

    /** [i] 番目の文へ移る。最後の文の先なら読み上げを終える。一時停止中は位置だけ変える。 */
    private fun moveTo(i: Int) {
        if (activeId == null) return
        if (i >= sentences.size) {
            finishReading()
            return
        }
        index = i
        if (paused) publish() else speakCurrent()
    }

    private fun speakCurrent() {
        publish()
        val t = tts
        if (ready == false || t == null) {
            fail("読み上げを開始できませんでした。音声合成の設定をご確認ください。")
            return
        }
        if (ready == null) return
        requestFocus()
        val id = "read-aloud-${++utteranceCount}"
        utteranceId = id
        t.setSpeechRate(speed)
        if (t.speak(sentences[index], TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            fail("読み上げに失敗しました。")
        }
    }

    private fun publish() = ReadAloudHub.update(ReadAloudState(activeId, paused, index, sentences.size))

    private fun fail(message: String) {
        ReadAloudHub.postNotice(message)
        finishReading()
    }

    /** 読み上げを終えて待機状態を押し、サービスを止める。 */
    private fun finishReading() {
        activeId = null
        utteranceId = null
        paused = false
        sentences = emptyList()
        tts?.stop()
        abandonFocus()
        ReadAloudHub.update(ReadAloudState())
        stopSelf()
    }

    private fun requestFocus() {
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            .setOnAudioFocusChangeListener(this, main)
            .build()
        focusRequest = request
        getSystemService(AudioManager::class.java)?.requestAudioFocus(request)
    }

    private fun abandonFocus() {
        val request = focusRequest ?: return
        focusRequest = null
        getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(request)
    }

    /** エンジンの通知は別スレッドから来るので、メインスレッドで今の発話かを確かめて進める。 */
    private inner class Progress : UtteranceProgressListener() {
        override fun onStart(id: String?) {}

        override fun onDone(id: String?) {
            main.post { if (id != null && id == utteranceId && !paused) moveTo(index + 1) }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(id: String?) {
            main.post { if (id != null && id == utteranceId) fail("読み上げ中にエラーが発生しました。") }
        }
    }

    companion object {
        private const val ACTION_PLAY = "play"
        private const val ACTION_PAUSE = "pause"
        private const val ACTION_RESUME = "resume"
        private const val ACTION_NEXT = "next"
        private const val ACTION_PREVIOUS = "previous"
        private const val ACTION_SPEED = "speed"
        private const val ACTION_STOP = "stop"
        private const val EXTRA_ID = "id"
        private const val EXTRA_SENTENCES = "sentences"
        private const val EXTRA_SPEED = "speed"

        private fun send(context: Context, action: String, extras: Intent.() -> Unit = {}) {
            context.startService(Intent(context, ReadAloudService::class.java).setAction(action).apply(extras))
        }

        fun play(context: Context, id: String, sentences: List<String>, speed: Float) = send(context, ACTION_PLAY) {
            putExtra(EXTRA_ID, id)
            putStringArrayListExtra(EXTRA_SENTENCES, ArrayList(sentences))
            putExtra(EXTRA_SPEED, speed)
        }
        fun pause(context: Context) = send(context, ACTION_PAUSE)
        fun resume(context: Context) = send(context, ACTION_RESUME)
        fun next(context: Context) = send(context, ACTION_NEXT)
        fun previous(context: Context) = send(context, ACTION_PREVIOUS)
        fun setSpeed(context: Context, speed: Float) = send(context, ACTION_SPEED) { putExtra(EXTRA_SPEED, speed) }
        fun stop(context: Context) = send(context, ACTION_STOP)
    }
}
