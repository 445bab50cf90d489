package com.example.aitalknotes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 選択中のログについて AI に相談するパネル（ログを選んでいるときだけ出る）。 */
fun LazyListScope.consultationSection(vm: AppViewModel) {
    item { if (vm.selectedIds.isNotEmpty()) ConsultationPanel(vm) }
}

private enum class ConsultDialog { Consent, Confirm }

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ConsultationPanel(vm: AppViewModel) {
    val context = LocalContext.current
    val roles = remember { vm.storage.loadRoles() }
    val purposes = remember { vm.storage.loadPurposes() }
    var dialog by remember { mutableStateOf<ConsultDialog?>(null) }
    val form = vm.consultForm.value
    val s = vm.settings.value
    val draft = aiDraftOf(vm.logs.filter { it.id in vm.selectedIds })
    val role = roles.firstOrNull { it.id == form.roleId }
    val purpose = purposes.firstOrNull { it.id == form.purposeId } ?: purposes.first()
    val prompt = PromptBuilder.build(draft, role, purpose, form.responseStyle, form.extraQuestion)
    SideEffect { vm.promptPreview.value = prompt }
    val estimate = estimateWithOutputRangeYen(s.provider, prompt.length, s.aiModel())
    fun change(f: ConsultationForm) { vm.consultForm.value = f }
    fun send() = vm.sendConsultation(draft, role, purpose, form.responseStyle, form.extraQuestion)
    fun checkAndSend() {
        if (vm.apiSendRefused(prompt)) return
        if (vm.settings.value.alwaysConfirmBeforeApiSend) dialog = ConsultDialog.Confirm else send()
    }

    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("AIに相談", style = MaterialTheme.typography.titleMedium)
            Text("選択中 ${draft.selectedLogCount}件・${draft.charCount}文字・約%.1fKB".format(draft.dataKb))
            Text("対象：${draft.targetTime}")
            Text("立場")
            FlowRow {
                FilterChip(role == null, onClick = { vm.storage.savePreferredRoleId(""); change(form.copy(roleId = "")) }, label = { Text("なし") })
                roles.forEach { r ->
                    FilterChip(r.id == form.roleId, onClick = {
                        vm.storage.savePreferredRoleId(r.id)
                        change(form.copy(roleId = r.id))
                    }, label = { Text(r.name) })
                }
            }
            Text("相談目的")
            FlowRow {
                purposes.forEach { p ->
                    FilterChip(p.id == purpose.id, onClick = { change(form.copy(purposeId = p.id)) }, label = { Text(p.name) })
                }
            }
            Text("回答形式")
            FlowRow {
                ResponseStyle.entries.forEach { st ->
                    FilterChip(st == form.responseStyle, onClick = { change(form.copy(responseStyle = st)) }, label = { Text(st.label) })
                }
            }
            Text(form.responseStyle.effect, style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                form.extraQuestion, onValueChange = { change(form.copy(extraQuestion = it)) },
                label = { Text("追加の質問") }, modifier = Modifier.fillMaxWidth(),
            )
            Text("送り方")
            FlowRow {
                SendMethod.entries.forEach { m ->
                    FilterChip(m == form.sendMethod, onClick = { change(form.copy(sendMethod = m)) }, label = { Text(m.label) })
                }
            }
            if (form.sendMethod == SendMethod.OpenAi) Text("概算料金（${s.provider.label}・${s.aiModel()}）：$estimate")
            // 送信できなかった理由（キー未設定・上限）はホーム上部のお知らせにも出るが、ここでも見えるようにする
            MessageCard(vm.settingsActionMessage)
            Row {
                when (form.sendMethod) {
                    SendMethod.Copy -> Button(onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("プロンプト", vm.promptPreview.value))
                        vm.userMessage.value = "プロンプトをコピーしました。AIアプリに貼り付けて使えます。"
                    }) { Text("コピー") }
                    SendMethod.Share -> Button(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, vm.promptPreview.value)
                        context.startActivity(Intent.createChooser(send, "プロンプトを共有"))
                    }) { Text("共有") }
                    SendMethod.OpenAi -> Button(onClick = {
                        if (!vm.settings.value.apiCostConsent) dialog = ConsultDialog.Consent else checkAndSend()
                    }) { Text("AIに送信") }
                }
                TextButton(onClick = { vm.clearSelection() }) { Text("選択を解除") }
            }
        }
    }

    when (dialog) {
        ConsultDialog.Consent -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("API料金への同意") },
            text = { Text("AIへの送信には${s.provider.label}のAPI料金がかかり、ご自身のAPIキーに請求されます（今回の概算：$estimate）。") },
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    vm.saveSettings(vm.settings.value.copy(apiCostConsent = true))
                    checkAndSend()
                }) { Text("同意して送信") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("キャンセル") } },
        )
        ConsultDialog.Confirm -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("AIに送信しますか？") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("概算料金（${s.provider.label}・${s.aiModel()}）：$estimate")
                    Text(prompt, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { dialog = null; send() }) { Text("送信する") } },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("キャンセル") } },
        )
        null -> {}
    }
}
