package com.example.aitalknotes

/** 業種ごとの専門用語のプリセット。general（一般）は用語なし。 */
data class IndustryPreset(val id: String, val label: String, val terms: List<String>)

val industryPresets: List<IndustryPreset> = listOf(
    IndustryPreset("general", "一般", emptyList()),
    IndustryPreset("medical", "医療", listOf("既往歴", "主訴", "処方", "投薬", "バイタル", "カルテ", "問診", "紹介状")),
    IndustryPreset("it", "IT", listOf("デプロイ", "リポジトリ", "プルリクエスト", "API", "サーバー", "クラウド", "仕様書", "リリース")),
    IndustryPreset("legal", "法律", listOf("契約書", "準拠法", "損害賠償", "訴訟", "和解", "瑕疵", "約款", "守秘義務")),
    IndustryPreset("construction", "建設", listOf("施工", "工程表", "竣工", "着工", "現場監督", "足場", "躯体", "設計図")),
    IndustryPreset("finance", "金融", listOf("与信", "融資", "利回り", "決算", "ポートフォリオ", "運用", "金利", "貸借対照表")),
)
