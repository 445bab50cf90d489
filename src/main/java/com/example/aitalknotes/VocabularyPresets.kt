/*
 * Holds the industry vocabulary presets and merges the selected preset's terms with user-added
 * terms, both as a list and as one prompt line for transcription.
 */
package com.example.aitalknotes

/** 業種ごとの語彙プリセット。設定の語彙選択と詳細画面の強調表示で使う。 */
data class IndustryPreset(val id: String, val label: String, val terms: List<String>)

/**
 * Presets are looked up by id. "general" has no terms, so choosing it leaves only the custom
 * terms, and an unknown id gives the same result through orEmpty.
 */
val industryPresets = listOf(
    IndustryPreset("general", "一般", emptyList()),
    IndustryPreset("medical", "医療", listOf("診察", "処方", "検査", "症状", "投薬", "カルテ", "血圧", "副作用")),
    IndustryPreset("it", "IT", listOf("サーバー", "デプロイ", "API", "データベース", "リリース", "バグ", "仕様", "クラウド")),
    IndustryPreset("legal", "法律", listOf("契約", "条項", "訴訟", "和解", "弁護士", "損害賠償", "判例", "証拠")),
    IndustryPreset("construction", "建設", listOf("施工", "工期", "現場", "図面", "資材", "安全管理", "足場", "竣工")),
    IndustryPreset("finance", "金融", listOf("融資", "金利", "与信", "決算", "資産", "投資", "為替", "口座")),
)

/** 選ばれた業種のプリセット語と、ユーザーが足した語。 */
fun vocabularyTerms(v: VocabularySettings): List<String> =
    industryPresets.firstOrNull { it.id == v.industryId }?.terms.orEmpty() + v.customTerms

/** 文字起こしのプロンプトに添える語彙の行（「用語: A、B」）。語がなければ空。 */
fun vocabularyPrompt(v: VocabularySettings): String =
    vocabularyTerms(v).let { if (it.isEmpty()) "" else "用語: " + it.joinToString("、") }
