package com.example.aitalknotes

/** 初回起動時に用意する立場。id は固定にして、再生成しても同じ立場として扱う。 */
fun defaultRoles(): List<UserRole> = listOf(
    UserRole("role_member", "会議の参加者", "会議や打ち合わせに参加している一人です。自分に関係する決定事項・依頼・期限を正確に把握したいと考えています。"),
    UserRole("role_leader", "進行役・管理職", "会議を進行し、結論とタスクの割り振りに責任を持つ立場です。抜け漏れや合意できていない点を早く知りたいと考えています。"),
    UserRole("role_sales", "営業担当", "顧客と話す立場です。顧客の要望・懸念・次の提案につながる情報を整理したいと考えています。"),
)

/** 以前の既定の説明文（立場名 → 旧説明文）。旧文のまま残っていれば新しい既定文へ置き換える。 */
val legacyDefaultRoleDescriptions: Map<String, String> = mapOf(
    "会議の参加者" to "会議に参加している立場です。",
    "進行役・管理職" to "会議を進行する立場です。",
    "営業担当" to "顧客と話す立場です。",
)

fun defaultPurposes(): List<ConsultationPurpose> = listOf(
    ConsultationPurpose("purpose_minutes", "議事録作成", "日時・参加者（分かる範囲）・議題・決定事項・TODO（担当と期限）・未決事項の順に議事録を作成してください。"),
    ConsultationPurpose("purpose_summary", "要点整理", "話された内容の要点を箇条書きで整理し、重要な順に並べてください。"),
    ConsultationPurpose("purpose_next", "次にやること", "この会話を踏まえて、ユーザーが次に取るべき行動と確認すべき点を具体的に挙げてください。"),
)
