package com.example.aitalknotes

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** OpenAI の残高・支払い設定のページ（QuotaExceededException の案内先）。 */
private const val OPENAI_BILLING_URL = "https://platform.openai.com/settings/organization/billing/overview"

@Composable
fun SettingsScreen(nav: NavHostController) {
    val vm = appViewModel()
    // PIN があれば、この画面に入るたびに先に確かめる。
    var open by remember { mutableStateOf(!vm.storage.hasPin()) }
    val usageVersion = remember { mutableIntStateOf(0) }
    val costLog = remember(usageVersion.intValue) { vm.storage.loadCostLog().sortedByDescending { it.timeMillis } }
    SubScreen("設定", nav) {
        if (!open) {
            item { PinGate(vm) { open = true } }
            return@SubScreen
        }
        item { ProviderCard(vm) }
        item { ApiKeysCard(vm) }
        item { ModelsCard(vm) }
        item { EngineCard(vm) }
        item { SwitchesCard(vm) }
        item { LimitsCard(vm) }
        item { ReadAloudCard(vm) }
        item { ShareCard(vm) }
        item { AudioCard(vm) }
        item { VocabularyCard(vm) }
        item {
            NamedListCard("立場", "説明", vm.storage::loadRoles, vm.storage::saveRoles, UserRole::name, UserRole::description) { old, n, d ->
                old?.copy(name = n, description = d) ?: UserRole(name = n, description = d)
            }
        }
        item {
            NamedListCard("相談目的", "指示文", vm.storage::loadPurposes, vm.storage::savePurposes, ConsultationPurpose::name, ConsultationPurpose::instruction) { old, n, d ->
                old?.copy(name = n, instruction = d) ?: ConsultationPurpose(name = n, instruction = d)
            }
        }
        item { PinCard(vm) }
        item { BackupCard(vm) }
        item { UsageCard(vm, usageVersion) }
        item { Text("コストログ（新しい順）", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium) }
        items(costLog.size) { i ->
            val e = costLog[i]
            Text(
                "${formatDay(e.timeMillis)} ${formatTime(e.timeMillis)} ${e.kind} ${e.model} 音声${e.audioSeconds}秒 " +
                    "入力${e.inputTokens}・出力${e.outputTokens}・思考${e.thinkingTokens}トークン ${yen(e.estimatedYen)}" +
                    if (e.success) "" else "（失敗）",
                Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

private fun yen(v: Double) = "%.1f円".format(v)

/** 小数点以下がなければ整数で表す（150.0 → 150）。 */
private fun plain(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/** 入力欄の数値。数字でないか負なら null（元の値のまま）。 */
internal fun parseLimit(text: String): Double? = text.trim().toDoubleOrNull()?.takeIf { it >= 0 }

/** 1行に1つの用語。前後の空白を除き、空行は捨てる。 */
internal fun parseTerms(text: String): List<String> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }

private fun AppViewModel.change(f: (AppSettings) -> AppSettings) = saveSettings(f(settings.value))

@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange, role = Role.Switch), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onCheckedChange = null)
    }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, number: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
    )
}

@Composable
private fun PinGate(vm: AppViewModel, onOpen: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    SettingsCard("PINロック") {
        Text("設定を開くにはPINを入力してください。")
        Field("PIN", pin, secret = true, number = true) { pin = it }
        Button(onClick = { if (vm.storage.verifyPin(pin)) onOpen() else wrong = true }) { Text("開く") }
        if (wrong) Text("PINが違います", color = MaterialTheme.colorScheme.error)
    }
}

@Composable
private fun ProviderCard(vm: AppViewModel) {
    SettingsCard("AIプロバイダー") {
        ApiProvider.entries.forEach { p ->
            Choice(p.label, vm.settings.value.provider == p) { vm.change { it.copy(provider = p) } }
        }
        Text("選択中: ${vm.settings.value.provider.label}（文字起こし: ${vm.settings.value.transcribeChoice.label}）", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ApiKeysCard(vm: AppViewModel) {
    val context = LocalContext.current
    SettingsCard("APIキー") {
        ApiKeyEditor(vm, ApiProvider.OpenAI)
        ApiKeyEditor(vm, ApiProvider.Gemini)
        OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(OPENAI_BILLING_URL))) }) {
            Text("OpenAIの残高・支払い設定を開く")
        }
    }
}

/** 伏せ字のキー欄と「保存」「検証」。検証は通信するので IO スレッドで行う。 */
@Composable
private fun ApiKeyEditor(vm: AppViewModel, provider: ApiProvider) {
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf(vm.storage.loadKey(provider).orEmpty()) }
    var note by remember { mutableStateOf<String?>(null) }
    Field("${provider.label} APIキー", key, secret = true) { key = it }
    Row {
        TextButton(
            onClick = {
                if (provider == ApiProvider.OpenAI) vm.storage.saveOpenAiKey(key.trim()) else vm.storage.saveGeminiKey(key.trim())
                note = "${provider.label}のAPIキーを保存しました。"
            },
            modifier = Modifier.semantics { contentDescription = "${provider.label}のキーを保存" },
        ) { Text("保存") }
        TextButton(
            onClick = {
                note = "確認中…"
                scope.launch {
                    val result = withContext(Dispatchers.IO) { validateApiKeyResult(provider, key.trim()) }
                    note = result.fold({ "${provider.label}のAPIキーは有効です。" }, { it.message ?: "キー検証に失敗しました。" })
                }
            },
            modifier = Modifier.semantics { contentDescription = "${provider.label}のキーを検証" },
        ) { Text("検証") }
    }
    note?.let { Text(it) }
}

@Composable
private fun ModelsCard(vm: AppViewModel) {
    val s = vm.settings.value
    SettingsCard("モデル") {
        Field("OpenAIの要約モデル", s.openAiModel) { v -> vm.change { it.copy(openAiModel = v) } }
        Field("OpenAIの文字起こしモデル", s.transcribeModel) { v -> vm.change { it.copy(transcribeModel = v) } }
        Field("Geminiのモデル", s.geminiModel) { v -> vm.change { it.copy(geminiModel = v) } }
    }
}

@Composable
private fun EngineCard(vm: AppViewModel) {
    SettingsCard("文字起こし方法") {
        TranscriptionEngine.entries.forEach { e ->
            Choice(e.label, vm.settings.value.transcriptionEngine == e) { vm.change { it.copy(transcriptionEngine = e) } }
            Text(e.description, Modifier.padding(start = 48.dp, bottom = 8.dp), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun SwitchesCard(vm: AppViewModel) {
    val s = vm.settings.value
    SettingsCard("確認と表示") {
        SwitchRow("API料金が発生することに同意する", s.apiCostConsent) { v -> vm.change { it.copy(apiCostConsent = v) } }
        SwitchRow("API送信の前に毎回確認する", s.alwaysConfirmBeforeApiSend) { v -> vm.change { it.copy(alwaysConfirmBeforeApiSend = v) } }
        SwitchRow("画面のスクリーンショットを禁止する", s.blockScreenCapture) { v -> vm.change { it.copy(blockScreenCapture = v) } }
        SwitchRow("ログを日付ごとにたたむ", s.logsCollapsedByDate) { v -> vm.change { it.copy(logsCollapsedByDate = v) } }
    }
}

/** 上限は「上限を保存」でまとめて保存する。数字でない欄は元の値に戻る。 */
@Composable
private fun LimitsCard(vm: AppViewModel) {
    val s = vm.settings.value
    val budget = remember(s) { mutableStateOf(plain(s.dailyBudgetYen)) }
    val requests = remember(s) { mutableStateOf(s.maxApiRequestsPerDay.toString()) }
    val minutes = remember(s) { mutableStateOf(s.maxTranscribeMinutesPerDay.toString()) }
    val sends = remember(s) { mutableStateOf(s.maxApiSendsPerDay.toString()) }
    val inputYen = remember(s) { mutableStateOf(plain(s.maxApiInputYenPerDay)) }
    val autoStop = remember(s) { mutableStateOf(s.autoStopNoResultMinutes.toString()) }
    var note by remember { mutableStateOf<String?>(null) }
    SettingsCard("利用上限（0=上限なし）") {
        NumberField("1日の予算（円）", budget)
        NumberField("1日のAPI呼び出し回数", requests)
        NumberField("1日の文字起こし時間（分）", minutes)
        NumberField("1日の要約送信回数", sends)
        NumberField("1日の入力の概算額（円）", inputYen)
        NumberField("結果がないまま自動停止するまで（分・0=しない）", autoStop)
        Button(onClick = {
            vm.change {
                it.copy(
                    dailyBudgetYen = parseLimit(budget.value) ?: it.dailyBudgetYen,
                    maxApiRequestsPerDay = parseLimit(requests.value)?.toInt() ?: it.maxApiRequestsPerDay,
                    maxTranscribeMinutesPerDay = parseLimit(minutes.value)?.toInt() ?: it.maxTranscribeMinutesPerDay,
                    maxApiSendsPerDay = parseLimit(sends.value)?.toInt() ?: it.maxApiSendsPerDay,
                    maxApiInputYenPerDay = parseLimit(inputYen.value) ?: it.maxApiInputYenPerDay,
                    autoStopNoResultMinutes = parseLimit(autoStop.value)?.toInt() ?: it.autoStopNoResultMinutes,
                )
            }
            note = "上限を保存しました。"
        }) { Text("上限を保存") }
        note?.let { Text(it) }
    }
}

@Composable
private fun NumberField(label: String, state: MutableState<String>) = Field(label, state.value, number = true) { state.value = it }

@Composable
private fun ReadAloudCard(vm: AppViewModel) {
    val s = vm.settings.value
    SettingsCard("読み上げ") {
        SwitchRow("AIの回答を自動で読み上げる", s.readAloudAutoPlay) { v -> vm.change { it.copy(readAloudAutoPlay = v) } }
        SwitchRow("中断のあと続きから読み上げる", s.readAloudResumeAfterInterruption) { v -> vm.change { it.copy(readAloudResumeAfterInterruption = v) } }
        Text("読み上げ速度: %.2f倍".format(s.readAloudSpeed))
        Slider(s.readAloudSpeed, { v -> vm.change { it.copy(readAloudSpeed = v) } }, valueRange = 0.5f..2f, steps = 5)
    }
}

@Composable
private fun ShareCard(vm: AppViewModel) {
    SettingsCard("シェア") {
        Field("シェア時に本文の前に付ける文言（空なら付けない）", vm.settings.value.sharePromptPrefix) { v -> vm.change { it.copy(sharePromptPrefix = v) } }
    }
}

@Composable
private fun AudioCard(vm: AppViewModel) {
    val s = vm.settings.value
    val days = remember(s) { mutableStateOf(s.audioRetentionDays.toString()) }
    val maxMb = remember(s) { mutableStateOf(s.audioMaxTotalMb.toString()) }
    var total by remember { mutableStateOf(vm.storage.audioTotalBytes()) }
    var note by remember { mutableStateOf<String?>(null) }
    SettingsCard("音声の保存") {
        NumberField("音声を残す日数（0=残さない）", days)
        NumberField("保存する音声の合計上限（MB）", maxMb)
        Button(onClick = {
            vm.change {
                it.copy(
                    audioRetentionDays = parseLimit(days.value)?.toInt() ?: it.audioRetentionDays,
                    audioMaxTotalMb = parseLimit(maxMb.value)?.toInt() ?: it.audioMaxTotalMb,
                )
            }
            val n = vm.storage.enforceAudioRetention(vm.settings.value.audioRetentionDays, vm.settings.value.audioMaxTotalMb)
            total = vm.storage.audioTotalBytes()
            note = "音声の保存設定を保存しました（${n}件削除）。"
        }) { Text("音声の設定を保存") }
        Text("保存した音声の合計: %.1f MB".format(total / 1048576.0))
        OutlinedButton(onClick = {
            val n = vm.storage.deleteAllSavedAudio()
            total = vm.storage.audioTotalBytes()
            note = "${n}件の音声を削除しました。"
        }) { Text("保存した音声をすべて削除") }
        note?.let { Text(it) }
    }
}

@Composable
private fun VocabularyCard(vm: AppViewModel) {
    var vocab by remember { mutableStateOf(vm.storage.loadVocabulary()) }
    var terms by remember { mutableStateOf(vocab.customTerms.joinToString("\n")) }
    var note by remember { mutableStateOf<String?>(null) }
    SettingsCard("専門用語") {
        Text("業種", style = MaterialTheme.typography.titleSmall)
        industryPresets.forEach { p ->
            Choice(p.label, vocab.industryId == p.id) {
                vocab = vocab.copy(industryId = p.id)
                vm.storage.saveVocabulary(vocab)
            }
        }
        industryPresets.firstOrNull { it.id == vocab.industryId }?.terms?.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString("、"), style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(terms, { terms = it }, Modifier.fillMaxWidth(), label = { Text("追加の用語（1行に1つ）") }, minLines = 3)
        Button(onClick = {
            vocab = vocab.copy(customTerms = parseTerms(terms))
            vm.storage.saveVocabulary(vocab)
            terms = vocab.customTerms.joinToString("\n")
            note = "用語を保存しました。"
        }) { Text("用語を保存") }
        note?.let { Text(it) }
    }
}

/** 名前と説明の一覧（立場・相談目的）。追加・編集・削除のたびに保存する。 */
@Composable
private fun <T> NamedListCard(
    title: String,
    detailLabel: String,
    load: () -> List<T>,
    save: (List<T>) -> Unit,
    name: (T) -> String,
    detail: (T) -> String,
    build: (T?, String, String) -> T,
) {
    val list = remember { mutableStateListOf<T>().apply { addAll(load()) } }
    // 編集中の位置。-1 は追加。
    var editing by remember { mutableStateOf<Int?>(null) }
    SettingsCard(title) {
        list.forEachIndexed { i, item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name(item))
                    Text(detail(item), style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
                IconButton(onClick = { editing = i }) { Icon(Icons.Filled.Edit, contentDescription = "${name(item)}を編集") }
                IconButton(onClick = { list.removeAt(i); save(list.toList()) }) { Icon(Icons.Filled.Delete, contentDescription = "${name(item)}を削除") }
            }
        }
        TextButton(onClick = { editing = -1 }) { Text("${title}を追加") }
    }
    val index = editing ?: return
    val old = list.getOrNull(index)
    var n by remember(index) { mutableStateOf(old?.let(name).orEmpty()) }
    var d by remember(index) { mutableStateOf(old?.let(detail).orEmpty()) }
    AlertDialog(
        onDismissRequest = { editing = null },
        title = { Text(if (old == null) "${title}を追加" else "${title}を編集") },
        text = {
            Column {
                Field("名前", n) { n = it }
                OutlinedTextField(d, { d = it }, Modifier.fillMaxWidth(), label = { Text(detailLabel) }, minLines = 3)
            }
        },
        confirmButton = {
            TextButton(enabled = n.isNotBlank(), onClick = {
                val item = build(old, n.trim(), d.trim())
                if (old == null) list.add(item) else list[index] = item
                save(list.toList())
                editing = null
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { editing = null }) { Text("キャンセル") } },
    )
}

@Composable
private fun PinCard(vm: AppViewModel) {
    var has by remember { mutableStateOf(vm.storage.hasPin()) }
    var pin by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    SettingsCard("PINロック") {
        Text(if (has) "PINが設定されています。設定を開くときにPINを求めます。" else "PINは設定されていません。")
        Field("新しいPIN", pin, secret = true, number = true) { pin = it }
        Row {
            Button(enabled = pin.isNotBlank(), onClick = {
                vm.storage.setPin(pin)
                note = if (has) "PINを変更しました。" else "PINを設定しました。"
                has = true
                pin = ""
            }) { Text(if (has) "PINを変更" else "PINを設定") }
            if (has) TextButton(onClick = { vm.storage.clearPin(); has = false; note = "PINを解除しました。" }) { Text("PINを解除") }
        }
        note?.let { Text(it) }
    }
}

/** バックアップの書き出し・復元。ファイルはユーザーが作る／選ぶ文書（contentResolver 経由）。 */
@Composable
private fun BackupCard(vm: AppViewModel) {
    val context = LocalContext.current
    var note by remember { mutableStateOf<String?>(null) }
    fun write(uri: Uri?, text: String) {
        if (uri == null) return
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
        note = "書き出しました。"
    }
    val exportJson = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { write(it, vm.storage.buildBackupJson()) }
    val exportText = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { write(it, vm.storage.buildReadableText()) }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val json = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        note = vm.storage.restoreFromBackupJson(json).message
        LogStore.reload()
        // 復元した AI 回答も一覧へ（次の保存で消えないように）。
        vm.aiAnswers.clear()
        vm.aiAnswers.addAll(vm.storage.loadAiAnswers())
    }
    SettingsCard("バックアップ") {
        Text("ログとAI回答をファイルに書き出し、あとで復元できます。復元は今のデータに追加します。", style = MaterialTheme.typography.bodySmall)
        Button(onClick = { exportJson.launch("aitalknotes-backup-${Clock.today()}.json") }) { Text("バックアップを書き出す") }
        Button(onClick = { exportText.launch("aitalknotes-${Clock.today()}.txt") }) { Text("テキストで書き出す") }
        OutlinedButton(onClick = { restore.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }) { Text("バックアップから復元") }
        note?.let { Text(it) }
    }
}

/** 今日・今月の使用量、月別の履歴（新しい順）とデバッグ用の操作。 */
@Composable
private fun UsageCard(vm: AppViewModel, version: MutableIntState) {
    val st = vm.storage
    val s = vm.settings.value
    val v = version.intValue
    val api = remember(v) { st.loadApiUsage() }
    val tr = remember(v) { st.loadTranscribeUsage() }
    val requests = remember(v) { st.loadDailyApiRequestCount() }
    val spent = remember(v) { st.loadDailySpentYen() }
    val month = remember(v) { st.loadMonthlyUsage() }
    val history = remember(v) { st.loadMonthlyHistory().sortedWith(MonthlyUsageHistoryMonthDescendingComparator()) }
    SettingsCard("使用量") {
        Text("今日（${api.dayKey}）", style = MaterialTheme.typography.titleSmall)
        Text("要約の送信: ${api.sendCount}回（${api.promptCharCount}文字・概算${yen(api.estimatedInputYen)}）")
        Text("文字起こし: ${tr.usedSeconds / 60}分${tr.usedSeconds % 60}秒（概算${yen(tr.estimatedYen)}）")
        Text("API呼び出し: ${requests}回" + if (s.maxApiRequestsPerDay > 0) " / 上限${s.maxApiRequestsPerDay}回" else "")
        Text("概算の合計: ${yen(spent)}" + if (s.dailyBudgetYen > 0) " / 予算${yen(s.dailyBudgetYen)}" else "（予算なし）")
        Text("今月（${month.month}）", style = MaterialTheme.typography.titleSmall)
        Text("呼び出し${month.requestCount}回・音声${month.audioSeconds / 60}分・入力${month.inputTokens}・出力${month.outputTokens}トークン・${yen(month.estimatedYen)}")
        Text("概算: OpenAI ${yen(st.loadMonthlyEstimatedYen(ApiProvider.OpenAI))}・Gemini ${yen(st.loadMonthlyEstimatedYen(ApiProvider.Gemini))}・合計 ${yen(st.loadMonthlyEstimatedYen())}")
        Text("月別の履歴", style = MaterialTheme.typography.titleSmall)
        if (history.isEmpty()) Text("履歴はまだありません。")
        history.forEach { h ->
            Text("${h.month}: 呼び出し${h.requestCount}回・音声${h.audioSeconds / 60}分・${yen(h.usageYen)}・概算 ${yen(h.estimatedYenTotal)}（OpenAI ${yen(h.estimatedYenOpenAi)}・Gemini ${yen(h.estimatedYenGemini)}）")
        }
        Text("デバッグ", style = MaterialTheme.typography.titleSmall)
        Row {
            TextButton(onClick = { st.debugShiftMonthlyHistoryBack(); version.intValue++ }) { Text("履歴を1か月前へずらす") }
            TextButton(onClick = { st.debugSeedSampleMonths(); version.intValue++ }) { Text("サンプル月を追加") }
        }
        TextButton(onClick = { st.debugClearMonthlyHistory(); version.intValue++ }) { Text("履歴を消去") }
    }
}
