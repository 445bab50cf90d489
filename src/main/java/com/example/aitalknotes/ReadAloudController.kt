/*
 * Holds Compose state for the read-aloud buttons and sentence highlighting, and forwards commands
 * to ReadAloudService. play splits the text into a plan, stores the plan with its message id and
 * sends the sentence texts to the service. The service's progress comes back through applyState,
 * which splits the active id into a speaking or paused id and moves the sentence index. Plan
 * lookups answer only for the id that play stored, and the plan is dropped once applyState reports
 * nothing active.
 */
package com.example.aitalknotes

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * 画面から読み上げを操作する窓口。
 *  音声合成本体は [ReadAloudService] が持ち、本クラスはサービスへ命令を送るだけにする。
 *  再生状態は [applyState] で受け取り、ボタン表示用の状態に写す。
 *
 *  画面を離れたら [shutdown] でサービスを止める。
 */
class ReadAloudController(context: Context) {
    /**
     * Service commands use only the application context, not the context passed in.
     */
    private val appContext = context.applicationContext

    /** 再生中のメッセージID（null＝非再生） */
    val speakingId = mutableStateOf<String?>(null)

    /** 一時停止中のメッセージID（null＝非一時停止） */
    val pausedId = mutableStateOf<String?>(null)

    /** 読み上げ速度 */
    val speed = mutableFloatStateOf(1f)

    /** 読み上げに関する案内メッセージ（null＝なし） */
    val notice = mutableStateOf<String?>(null)

    /** 読み上げ中（または一時停止中）の計画と現在文 */
    private val planId: MutableState<String?> = mutableStateOf(null)
    /**
     * Set together with planId in play and cleared together in applyState; the pair says which
     * message the plan belongs to.
     */
    private val plan: MutableState<ReadAloudPlan?> = mutableStateOf(null)
    /**
     * -1 means no current sentence; getOrNull then returns null, so nothing is highlighted.
     */
    val sentenceIndex = mutableIntStateOf(-1)

    /** サービスの再生状態をUI用の状態に写す */
    fun applyState(s: ReadAloudState) {
        // With activeId "a" and paused false, speakingId is "a" and pausedId is null; with paused
        // true the two swap; with no activeId both are null.
        speakingId.value = if (s.activeId != null && !s.paused) s.activeId else null
        pausedId.value = if (s.activeId != null && s.paused) s.activeId else null
        sentenceIndex.intValue = s.sentenceIndex
        // A paused state keeps the plan, so highlighting still works on resume.
        if (s.activeId == null) {
            planId.value = null
            plan.value = null
        }
    }

    /**
     * If the plan belongs to "a" and "b" is asked for, this returns null.
     */
    fun activePlanFor(id: String): ReadAloudPlan? = plan.value.takeIf { planId.value == id }

    fun currentSentenceFor(id: String): ReadAloudSentence? {
        val p = activePlanFor(id) ?: return null
        // An index out of range, or a sentence without a display range, yields null.
        return p.sentences.getOrNull(sentenceIndex.intValue)?.takeIf { it.hasDisplayRange }
    }

    /**
     * 読み上げ開始。本文を文に分けた計画を作り、各文のテキストをサービスへ渡す。
     * 読み上げる内容がなければ案内を出すだけにする。
     */
    fun play(id: String, rawText: String, speedValue: Float) {
        speed.floatValue = speedValue
        val p = buildReadAloudPlan(rawText)
        // The early return leaves any earlier plan and index as they were and never calls the
        // service.
        if (p.isEmpty) {
            notice.value = "読み上げる内容がありません。"
            return
        }
        planId.value = id
        plan.value = p
        // Starts at the first sentence before the service reports, so highlighting can begin at
        // once.
        sentenceIndex.intValue = 0
        ReadAloudService.play(appContext, id, p.sentences.map { it.text }, speedValue)
    }

    /** 一時停止 */
    fun pause() = ReadAloudService.pause(appContext)

    /** 一時停止からの再開 */
    fun resume() = ReadAloudService.resume(appContext)

    /** 次の文へ進む */
    fun next() = ReadAloudService.next(appContext)

    /** 前の文へ戻る */
    fun previous() = ReadAloudService.previous(appContext)

    /** 停止 */
    fun stop() = ReadAloudService.stop(appContext)

    /** 読み上げ速度を変えてサービスへ伝える */
    fun changeSpeed(id: String, rawText: String, newSpeed: Float) {
        // Only the speed is updated; the stored plan and sentence index are kept.
        speed.floatValue = newSpeed
        ReadAloudService.setSpeed(appContext, newSpeed)
    }

    /** 画面から離れる時に呼ぶ：サービスを止める */
    fun shutdown() {
        // Plan state is cleared only later, when applyState receives a state with no active id.
        ReadAloudService.stop(appContext)
    }
}
