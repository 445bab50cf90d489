package com.example.aitalknotes

import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 「取り込みを中止」で立つ。取り込み開始ごとに戻す。 */
private val importCancelled = AtomicBoolean(false)

/** 文書ピッカーで選んだファイルを確認カードへ。読めなければお知らせだけ出す。 */
internal fun AppViewModel.pickImport(uri: Uri) {
    selectedImport.value = selectImportInfo(uri)
    if (selectedImport.value == null) {
        userMessage.value = "このファイルを読み込めませんでした。音声または動画のファイルを選んでください。"
    }
}

internal fun cancelImport() = importCancelled.set(true)

/**
 * 同意とAPIキーを確かめてから、選んだファイルを別スレッドで文字起こしする。
 * 進行は FileImportHub へ、結果は publishResult で FileImportResultCollector へ渡す。
 */
internal fun AppViewModel.startImport() {
    val s = selectedImport.value ?: return
    val set = settings.value
    if (!set.apiCostConsent) {
        settingsActionMessage.value = "ファイルの文字起こしにはAPI利用料金への同意が必要です。設定で同意してください。"
        return
    }
    val key = storage.loadKey(s.provider)
    if (key.isNullOrBlank()) {
        settingsActionMessage.value = "${s.provider.label}のAPIキーが設定されていません。設定で入力してください。"
        return
    }
    if (FileImportHub.isRunning) return
    importCancelled.set(false)
    // 結果のメッセージが userMessage を上書きするので、途中のお知らせは結果にも添える
    val notices = mutableListOf<String>()
    val controller = FileTranscribeController(
        context = getApplication(),
        storage = storage,
        provider = s.provider,
        apiKey = key,
        transcribeModel = s.model,
        vocabularyPrompt = vocabularyPrompt(storage.loadVocabulary()),
        baseMillis = s.baseMillis,
        originalFileMillis = s.originalFileMillis,
        durationSec = s.durationSec,
        fileName = s.name,
        dailyBudgetYen = set.dailyBudgetYen,
        maxApiRequestsPerDay = set.maxApiRequestsPerDay,
        onProgress = { sec, done, total, text ->
            FileImportHub.updateProgress(FileImportProgress(s.name, sec, s.durationSec, done, total, text))
        },
        onNotice = { msg ->
            viewModelScope.launch {
                if ("上限" in msg) settingsActionMessage.value = msg else { notices += msg; userMessage.value = msg }
            }
        },
    )
    FileImportHub.updateProgress(FileImportProgress(s.name, 0, s.durationSec, 0, maxOf(1, (s.durationSec + 59) / 60), ""))
    viewModelScope.launch(Dispatchers.IO) {
        val result = controller.run(Uri.parse(s.uri), importCancelled::get)
        FileImportHub.updateProgress(null)
        launch(Dispatchers.Main) {
            FileImportHub.publishResult(result.copy(message = (notices + result.message).distinct().joinToString("\n")))
        }
    }
}
