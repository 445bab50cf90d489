/*
 * Three answer styles, each pairing a short display label with a sentence telling the user how
 * answers will be shaped.
 */
package com.example.aitalknotes

enum class ResponseStyle(val label: String, val effect: String) {
    AnswerOnly(
        label = "結論だけ（短い）",
        effect = "前置きなしで、今すぐ使える答えだけを短く返します。"
    ),
    WithSummary(
        label = "まとめ＋回答（標準）",
        effect = "要点・論点・TODOを整理したうえで答えます。"
    ),
    FullContext(
        label = "全発言にコメント（長い）",
        effect = "雑談も含め全発言に漏れなく触れます。回答が最も長く、料金も高くなりがちです。"
    )
}
