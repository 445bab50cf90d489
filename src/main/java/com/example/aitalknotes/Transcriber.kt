package com.example.aitalknotes

import org.json.JSONObject

/**
 * Removes prompt text the model echoed into the transcript; blank prompt just returns raw trimmed.
 */
fun stripPromptEcho(raw: String, prompt: String): String {
    var s = raw.trim()
    if (s.isEmpty() || prompt.isBlank()) return s
    // words listed on a 用語: line
    val terms = prompt.split("\n")
        .filter { it.trimStart().startsWith("用語") }
        .flatMap { l -> l.substringAfter(":", l.substringAfter("：", "")).split("、", "，", ",") }
        .map { it.trim() }.filter { it.isNotBlank() }.distinct()
    if (terms.isNotEmpty()) {
        // Longest terms first so alternation matches a whole term before its prefix, e.g. 会議室
        // before 会議.
        val alt = terms.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        // a 用語: label followed by a run of vocab terms
        s = s.replace(Regex("用語\\s*[:：]\\s*(?:(?:$alt)[、，,・\\s]*)*"), " ")
        // a contiguous echo run of 5+ vocab terms anywhere
        s = s.replace(Regex("(?:(?:$alt)[、，,・\\s]*){5,}"), " ")
    }
    // drop any prompt line echoed verbatim
    for (line in prompt.split("\n").map { it.trim() }.filter { it.length >= 6 }.distinct()) {
        // Only lines of 6+ chars are removed, so short common text survives.
        s = s.replace(line, " ")
    }
    // Collapses gaps left by removals, then drops punctuation stranded at the start.
    s = s.replace(Regex("[ \\t\\u3000]{2,}"), " ").trim()
        .trimStart('。', '、', '，', ',', '.', ' ').trim()
    return s
}

/**
 * Null on unparseable JSON or missing usageMetadata; absent counts become 0.
 */
fun extractUsage(response: String): TokenUsage? {
    return try {
        val u = JSONObject(response).optJSONObject("usageMetadata") ?: return null
        TokenUsage(
            inputTokens = u.optInt("promptTokenCount", 0),
            outputTokens = u.optInt("candidatesTokenCount", 0),
            thinkingTokens = u.optInt("thoughtsTokenCount", 0)
        )
    } catch (e: Throwable) { null }
}

/**
 * 同じ短い語句（数字を含まない2〜20文字）が3回以上続けて並んだら1つに畳む。
 * 例: 「ありがとうございます。ありがとうございます。ありがとうございます。」→「ありがとうございます。」
 */
fun collapseRepetition(text: String): String =
    text.replace(Regex("([^0-9０-９]{2,20}?)(?:\\s*\\1){2,}", RegexOption.DOT_MATCHES_ALL), "$1")
