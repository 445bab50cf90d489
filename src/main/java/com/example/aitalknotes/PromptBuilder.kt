/*
 * Builds the text prompt sent to the AI and merges selected five-minute logs into one transcript,
 * holding no state. build picks a rule block for the response style, then writes sections in a
 * fixed order: basic instructions, optional role, purpose, style, extra question and finally the
 * transcript body. combineLogs orders logs by start time and puts each log's display range above
 * its text.
 */
package com.example.aitalknotes

/** プロンプト組み立てとログ結合（副作用なし） */
object PromptBuilder {
    /**
     * プロンプトを組み立てる。
     *  文字起こし本文は最後に渡し、先頭側に固定ルールを置く。
     */
    fun build(
        draft: AiDraft,
        role: UserRole?,
        purpose: ConsultationPurpose,
        style: ResponseStyle,
        extraQuestion: String
    ): String {
        // Used as an expression with no else branch, so each new ResponseStyle value needs its own
        // branch here before the code compiles.
        val answerRule = when (style) {
            ResponseStyle.AnswerOnly -> """
回答形式は「結論だけ（短い）」です。
要約や前置きは最小限にしてください。
ユーザーが今すぐ使える回答を先に出してください。
発言案、確認質問、注意点などを短く表示してください。
長い背景説明は後回しにしてください。
            """.trimIndent()
            ResponseStyle.WithSummary -> """
回答形式は「まとめ＋回答（標準）」です。
要点、論点、TODO、未確認事項を整理したうえで回答してください。
            """.trimIndent()
            ResponseStyle.FullContext -> """
回答形式は「全発言にコメント（長い）」です。
以下は、ユーザーが選択した時間帯の文字起こしテキストです。
この文字起こしには、相談内容に直接関係する会話だけでなく、雑談、前後の文脈、一見関係なさそうな発言も含まれている可能性があります。
ただし、ユーザーは後から場面を思い出したり、前後の会話も漏れなくAIに相談できているか確認したいと考えています。
そのため、関係なさそうに見える会話も省略せず、すべてのコンテキストについて、何が話されていたか分かるようにコメントしてください。
内容を勝手に省略しないでください。
関係ないと判断した会話も「関係が薄い会話」として短くコメントしてください。
文字起こしの誤認識がありそうな箇所は、その可能性を明記してください。
断定できない内容は断定せず、可能性として扱ってください。
            """.trimIndent()
        }

        // The transcript goes last so the fixed rules come before it; appendLine puts a blank line
        // between sections.
        return buildString {
            appendLine("基本指示:")
            appendLine("以下は選択された時間帯の文字起こしです。")
            appendLine("文字起こしには誤認識が含まれる可能性があります。")
            appendLine("断定できない内容は断定しないでください。")
            appendLine("時間帯ごとの文脈を尊重してください。")
            // With a null role, a generic line is written and the role section below is skipped
            // entirely.
            if (role != null) {
                appendLine("ユーザーは「${role.name}」の立場です。ユーザーの立場・利害を最優先にしたうえで、相談目的に沿って回答してください。")
            } else {
                appendLine("相談目的に沿って回答してください。")
            }
            appendLine()
            if (role != null) {
                appendLine("ユーザーの立場（この視点・利害を最優先に回答する）:")
                appendLine(role.name)
                appendLine(role.description)
                appendLine()
            }
            appendLine("相談目的:")
            appendLine(purpose.name)
            appendLine(purpose.instruction)
            appendLine()
            appendLine("回答形式:")
            appendLine(style.label)
            appendLine(answerRule)
            appendLine()
            appendLine("追加質問:")
            // An empty or whitespace-only question becomes "なし", so the heading is never followed
            // by a blank line.
            appendLine(extraQuestion.ifBlank { "なし" })
            appendLine()
            appendLine("文字起こし本文:")
            // append rather than appendLine, so the prompt ends exactly with the body and has no
            // trailing newline.
            append(draft.body)
        }
    }

    /** 選択された複数の5分ログを時間順に結合する（表示範囲を見出しに付与） */
    fun combineLogs(logs: List<FiveMinuteLog>): String =
        logs.sortedBy { it.startMillis }
            .joinToString("\n\n") { "【${it.displayRange}】\n${it.text}" }
}
