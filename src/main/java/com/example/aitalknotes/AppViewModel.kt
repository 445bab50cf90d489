/*
 * Holds app-wide UI state as Compose state and bridges background hubs into it. The init block
 * launches one collector per hub flow (recording, logs, read-aloud, audio playback, file import),
 * each writing into fields here. UI code reads these fields and calls the methods to change
 * selection, settings and saved AI answers. Every change to aiAnswers rewrites the whole list to
 * storage, and navigation requests go out through navEvents.
 */
package com.example.aitalknotes

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** 画面全体で1つだけ使う ViewModel。各ハブの状態を Compose の状態へ写す。 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Declared first because later initializers read settings, answers and the preferred role from
     * it.
     */
    val storage = AppStorage(app)

    val settings = mutableStateOf(storage.loadSettings())

    val recordingStatus = mutableStateOf(RecordingStatus.Idle)
    val recordingStartedAt = mutableStateOf(0L)
    /**
     * A plain var, not observable state: writing it never triggers recomposition.
     */
    var sessionStartForSelect = 0L
    val lastTranscribedAt = mutableStateOf<Long?>(null)
    val activeEngine = mutableStateOf<TranscriptionEngine?>(null)
    val activeProvider = mutableStateOf<ApiProvider?>(null)
    val liveTranscript = mutableStateOf("")
    val activeInputDevice = mutableStateOf<String?>(null)
    val busyMessage = mutableStateOf<String?>(null)

    val userMessage = mutableStateOf<String?>(null)
    val settingsActionMessage = mutableStateOf<String?>(null)

    val logs = mutableStateListOf<FiveMinuteLog>()
    val dailyLogs = mutableStateListOf<DailyLogEntry>()
    val selectedIds = mutableStateListOf<String>()
    val lastViewedLogId = mutableStateOf<String?>(null)

    val readAloud = ReadAloudController(app)
    internal val audioPlayback = AudioPlaybackController(app)

    val fileImportProgress = mutableStateOf<FileImportProgress?>(null)
    val selectedImport = mutableStateOf<SelectedImport?>(null)

    val promptPreview = mutableStateOf("")
    /**
     * Loaded once at construction. After that, this list is the source of truth and storage is
     * overwritten from it.
     */
    val aiAnswers = mutableStateListOf<SavedAiAnswer>().apply { addAll(storage.loadAiAnswers()) }
    val reservation = mutableStateOf(ReservationState())

    /**
     * Replay is 0 and the buffer holds 8, so tryEmit never suspends; an event is dropped when
     * nobody collects or the buffer is full.
     */
    private val _navEvents = MutableSharedFlow<Pair<Boolean, Screen>>(extraBufferCapacity = 8)
    /** (true=ルートに戻してから, 行き先)。MainActivity の NavHost が受け取る。 */
    val navEvents: SharedFlow<Pair<Boolean, Screen>> = _navEvents

    init {
        // LogStore is initialized before its flows are collected below.
        LogStore.init(app)
        viewModelScope.launch { RecordingHub.status.collect(RecordingStatusCollector(this@AppViewModel)) }
        viewModelScope.launch { RecordingHub.startedAtMillis.collect(RecordingStartCollector(this@AppViewModel)) }
        viewModelScope.launch { RecordingHub.lastTranscribedAt.collect(LastTranscribedCollector(this@AppViewModel)) }
        viewModelScope.launch { RecordingHub.notice.collect(UserMessageCollector(this@AppViewModel)) }
        // filterNotNull means a hub going back to null leaves the last engine, provider or input
        // device shown.
        viewModelScope.launch { RecordingHub.activeEngine.filterNotNull().collect(ActiveEngineCollector(this@AppViewModel)) }
        viewModelScope.launch { RecordingHub.activeProvider.filterNotNull().collect(ActiveProviderCollector(this@AppViewModel)) }
        viewModelScope.launch { RecordingHub.liveTranscript.collect(LiveTranscriptCollector(this@AppViewModel)) }
        viewModelScope.launch { RecordingHub.inputDevice.filterNotNull().collect(ActiveInputDeviceCollector(this@AppViewModel)) }
        viewModelScope.launch {
            // The collector receives a LongRef seeded with sessionEnded's value at start-up.
            RecordingHub.sessionEnded.collect(BusyMessageCollector(Ref.LongRef().apply { element = RecordingHub.sessionEnded.value }, this@AppViewModel))
        }
        viewModelScope.launch { LogStore.logs.collect(LogsCollector(this@AppViewModel)) }
        viewModelScope.launch { LogStore.dailyLogs.collect(DailyLogsCollector(this@AppViewModel)) }
        viewModelScope.launch { ReadAloudHub.state.collect(ReadAloudCollector(this@AppViewModel)) }
        viewModelScope.launch { ReadAloudHub.notice.collect(ReadAloudNoticeCollector(this@AppViewModel)) }
        viewModelScope.launch { AudioPlaybackHub.state.collect(AudioPlaybackCollector(this@AppViewModel)) }
        viewModelScope.launch { AudioPlaybackHub.notice.collect(AudioPlaybackNoticeCollector(this@AppViewModel)) }
        viewModelScope.launch { FileImportHub.progress.collect(FileImportProgressCollector(this@AppViewModel)) }
        viewModelScope.launch { FileImportHub.result.collect(FileImportResultCollector(this@AppViewModel)) }
    }

    fun saveSettings(s: AppSettings) {
        // If saving throws, the state keeps the old settings.
        storage.saveSettings(s)
        settings.value = s
    }

    fun navRoot(screen: Screen) { _navEvents.tryEmit(true to screen) }
    fun navTo(screen: Screen) { _navEvents.tryEmit(false to screen) }

    fun selectOnly(ids: List<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
    }

    fun clearSelection() = selectedIds.clear()

    fun toggleSelection(id: String) {
        // remove returns false when the id was absent, so one call either adds or removes.
        if (!selectedIds.remove(id)) selectedIds.add(id)
    }

    /** 録音終了時、今回のセッションで作られたログを選択状態にする。 */
    fun autoSelectSessionLogs() {
        val start = sessionStartForSelect
        // A start of 0 or less means no session start was recorded. Untrashed logs starting at or
        // after it are selected, and an empty result leaves the current selection as is.
        if (start <= 0L) return
        val ids = logs.filter { !it.trashed && it.startMillis >= start }
            .sortedWith(CurrentSessionLogsComparator()).map { it.id }
        if (ids.isNotEmpty()) selectOnly(ids)
    }

    /**
     * A new provider object is made on each call.
     */
    fun aiProvider(provider: ApiProvider): AiProvider =
        if (provider == ApiProvider.Gemini) GeminiProvider() else OpenAiProvider()

    fun readImportInfo(uri: Uri): SelectedImport? = readImportInfo(getApplication(), uri, settings.value)

    fun trashAiAnswer(id: String) = updateAiAnswer(id) { it.copy(trashed = true) }

    fun restoreAiAnswer(id: String) = updateAiAnswer(id) { it.copy(trashed = false) }

    fun deleteAiAnswerForever(id: String) {
        aiAnswers.removeAll { it.id == id }
        storage.saveAiAnswers(aiAnswers.toList())
    }

    fun addAiAnswer(answer: SavedAiAnswer) {
        // Inserted at index 0 so the list in memory stays newest first.
        aiAnswers.add(0, answer)
        storage.saveAiAnswers(aiAnswers.toList())
    }

    private fun updateAiAnswer(id: String, change: (SavedAiAnswer) -> SavedAiAnswer) {
        val i = aiAnswers.indexOfFirst { it.id == id }
        // An unknown id is ignored; otherwise the changed copy replaces the entry and the whole
        // list is saved.
        if (i < 0) return
        aiAnswers[i] = change(aiAnswers[i])
        storage.saveAiAnswers(aiAnswers.toList())
    }

    /** 予約中なら、まだ一覧になかったログを AI へ送ってコメントを受け取る。 */
    fun handleNewLogsForReservation(newLogs: List<FiveMinuteLog>) = commentOnNewLogs(newLogs)

    // ログ一覧のゴミ箱表示、開いている日付見出し、最後に一覧をスクロールしたログ
    val logsShowTrash = mutableStateOf(false)
    val openLogDays = mutableStateListOf<String>()
    var logsScrolledTo: String? = null

    // 相談フォームの選択（ホームの一覧をスクロールしても消えないようここに置く）
    val consultForm = mutableStateOf(ConsultationForm(roleId = storage.loadPreferredRoleId()))

    // AI回答履歴の検索語・ゴミ箱表示・削除確認・読み上げ位置の追従
    val aiHistory = AiHistoryUiState()

    // 予約カードの残り時間を進める時刻
    val reservationNow = mutableLongStateOf(System.currentTimeMillis())

    /** アクティビティが終わったら読み上げも止める。 */
    override fun onCleared() = readAloud.shutdown()
}
