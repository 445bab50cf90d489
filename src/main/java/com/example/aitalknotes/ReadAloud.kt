/*
 * Turns displayed answer text into a read-aloud plan. readAloudSanitize reduces the raw text to
 * plain lines by dropping the truncation note, code blocks, tables and Markdown marks.
 * splitIntoSentences cuts those lines into sentences of at most 400 characters. alignPiecesToText
 * maps each sentence back to a character range of the raw text. buildReadAloudPlan runs these
 * steps in that order and pairs each sentence with its range.
 */
package com.example.aitalknotes

/** 回答切断の注記の先頭。これ以降は読み上げない。 */
private const val TRUNCATION_MARKER = "※回答が長いため"

/**
 * Longest sentence handed to speech; longer sentences are split by splitIntoSentences.
 */
private const val MAX_SENTENCE_CHARS = 400

/** 表記ゆれ吸収のアンカー長（先頭からこの文字数で表示テキストを探す）。 */
private const val ANCHOR_CHARS = 8

/** 読み上げ速度の選択肢（1.0=標準）。 */
val READ_ALOUD_SPEEDS = listOf(0.8f, 1.0f, 1.2f, 1.5f, 1.75f, 2.0f, 2.25f, 2.5f)

/**
 * 表示用テキストを、読み上げやすいプレーンな文章へ正規化する。
 * コードは読み上げても聞き取れず、表の記号羅列も無意味なので省略し、
 * 回答切断の注記以降は読み上げ対象から外す。
 * Markdown記法は読み上げ向けに文へ畳み込む（記号・URLは読まず、見出しは区切り、箇条書きは文末に句点を補う）。
 */
fun readAloudSanitize(raw: String): String {
    var s = raw.replace("\r\n", "\n").trim()
    if (s.isEmpty()) return ""

    // 切断の注記以降は読み上げ不要（直前の --- 罫線も剥がす）
    val markerIdx = s.indexOf(TRUNCATION_MARKER)
    if (markerIdx >= 0) {
        s = s.substring(0, markerIdx).trimEnd()
        // Also drops a horizontal rule of three or more hyphens left at the end once the note is
        // cut away.
        s = s.replace(Regex("-{3,}\\s*$"), "").trimEnd()
    }

    // コードブロック（``` で囲まれた範囲）は丸ごと省略し、読み上げても無意味と伝える
    s = s.replace(Regex("```[\\s\\S]*?```"), " 、コードは省略します。 ")

    val out = StringBuilder()
    // Reset by every non-table line, so each run of consecutive pipe lines gives exactly one
    // notice; a header, separator and two rows produce one notice.
    var tableNoticed = false
    fun flushLine(line: String) {
        // 表の行（縦棒2本以上）は記号の羅列になるので、表ごとに最初の1行だけ省略の旨を伝える
        val pipes = line.count { it == '|' }
        if (pipes >= 2) {
            if (!tableNoticed) {
                out.append("、表は画面をご覧ください。").append("\n")
                tableNoticed = true
            }
            return
        }
        tableNoticed = false
        out.append(line).append("\n")
    }
    s.split("\n").forEach { flushLine(it) }
    s = out.toString()

    // 行単位で Markdown 記法を畳む
    val sentenceEnd = "。！？.!?"
    s = s.split("\n").joinToString("\n") { rawLine ->
        var line = rawLine.trim()
        if (line.isEmpty()) return@joinToString ""
        // 水平線（--- / *** / ___）は無音
        if (line.matches(Regex("^(?:[-*_]\\s*){3,}$"))) return@joinToString ""
        line = line.replace(Regex("^#{1,6}\\s*"), "")                       // 見出し記号
        // 箇条書き記号は外し、終端がなければ句点を補う
        val bulletRe = Regex("^(?:[-*+・]|\\d+[.)])\\s+(.*)$")
        val bm = bulletRe.find(line)
        if (bm != null) {
            val body = bm.groupValues[1].trim()
            // For example "- 手順を確認" becomes "手順を確認。", while "1. 完了!" stays "完了!" because it
            // already ends in a sentence mark.
            line = if (body.isNotEmpty() && body.last() !in sentenceEnd) "$body。" else body
        }
        line
    }
    s = s.replace(Regex("\\[([^\\]]+)\\]\\((?:https?://|mailto:)[^)]*\\)"), "$1")  // [リンク文字](url) → リンク文字
    s = s.replace(Regex("https?://\\S+"), "")                                      // 裸のURLは読まない
    s = s.replace("**", "").replace("__", "")                                      // 強調（太字）
    // The lookarounds remove only lone asterisks; pairs were already stripped on the line before.
    s = s.replace(Regex("(?<!\\*)\\*(?!\\*)"), "")                                 // 強調（斜体・単発*）
    s = s.replace("`", "")                                                         // インラインコード記号
    s = s.replace(Regex("(?m)^\\s*>\\s?"), "")                                     // 引用記号
    s = s.replace("#", "")
    s = s.replace(Regex("[ \\t\\u3000]{2,}"), " ")
    // Blank lines are collapsed, so later splitting never sees empty sentences from double
    // newlines.
    s = s.replace(Regex("\\n{2,}"), "\n").trim()
    return s
}

/**
 * サニタイズ済みテキストを読み上げ文に区切る。1文を [MAX_SENTENCE_CHARS] 以内へ分割する。
 * 句点・改行で区切り、空になった分は除外する。
 */
private fun splitIntoSentences(text: String): List<String> {
    val sentences = ArrayList<String>()
    val buf = StringBuilder()
    fun flushBuf() {
        if (buf.isNotBlank()) sentences.add(buf.toString().trim())
        buf.setLength(0)
    }

    text.forEach { ch ->
        if (ch == '\n') {
            // 改行は文の区切り（見出し・箇条書きを1文のように読み上げさせない）
            flushBuf()
            return@forEach
        }
        buf.append(ch)
        // Only full-width 。！？ end a sentence here; ASCII . ! ? stay inside the sentence.
        if (ch in "。！？") flushBuf()
    }
    flushBuf()

    // MAX を超える文を適当な所（読点・空白）で分割
    val limited = sentences.flatMap { s ->
        if (s.length <= MAX_SENTENCE_CHARS) {
            listOf(s)
        } else {
            val parts = ArrayList<String>()
            var rest = s
            while (rest.length > MAX_SENTENCE_CHARS) {
                val window = rest.substring(0, MAX_SENTENCE_CHARS)
                val cut = maxOf(window.lastIndexOf('、'), window.lastIndexOf('，'), window.lastIndexOf(' '))
                // A break after the last 、，or space counts only past index 133 (400/3); otherwise
                // it is a hard cut at 400. A comma at 300 gives a 301-character part, and a comma
                // at 100 gives a 400-character part.
                val breakAt = if (cut > MAX_SENTENCE_CHARS / 3) cut + 1 else MAX_SENTENCE_CHARS
                parts.add(rest.substring(0, breakAt).trim())
                rest = rest.substring(breakAt)
            }
            if (rest.isNotBlank()) parts.add(rest.trim())
            parts
        }
    }
    return limited.filter { it.isNotBlank() }
}

/** 表示用テキストから読み上げ計画を作る。 */
fun buildReadAloudPlan(raw: String): ReadAloudPlan {
    val text = readAloudSanitize(raw)
    if (text.isBlank()) return ReadAloudPlan(emptyList())

    val pieces = splitIntoSentences(text)
    if (pieces.isEmpty()) return ReadAloudPlan(emptyList())

    // Alignment runs against raw rather than the sanitized text, so the ranges index the displayed
    // string.
    val ranges = alignPiecesToText(raw, pieces)
    val sentences = pieces.mapIndexed { i, p ->
        ReadAloudSentence(text = p, displayStart = ranges[i].first, displayEnd = ranges[i].second)
    }
    return ReadAloudPlan(sentences)
}

/**
 * 読み上げ用に畳み込んだ各 [pieces]（原文順）を、表示用テキスト [raw] 上の
 * `[start, end)` に対応付ける。記号・空白の差を吸収しつつ順方向に探すが、見つからない文（語ごとの
 * 言い替えが大きい等）は (-1,-1) を返す。
 *
 * 返り値の各要素は [pieces] の同じ位置に対応する。各文の end は次に位置が取れた文の start を越えない。
 */
fun alignPiecesToText(raw: String, pieces: List<String>): List<Pair<Int, Int>> {
    fun isAlnum(ch: Char) = ch.isLetterOrDigit()

    // key holds only the letters and digits of raw, and origIndex[k] is the raw index of key
    // character k. Punctuation and markup differences are ignored this way.
    val key = StringBuilder(raw.length)
    val origIndex = ArrayList<Int>(raw.length)
    for (i in raw.indices) {
        val ch = raw[i]
        if (isAlnum(ch)) {
            key.append(ch)
            origIndex.add(i)
        }
    }
    val keyStr = key.toString()

    val starts = IntArray(pieces.size) { -1 }
    val ends = IntArray(pieces.size) { -1 }
    var from = 0

    pieces.forEachIndexed { i, piece ->
        val keyPiece = piece.filter(::isAlnum)
        if (keyPiece.isEmpty()) return@forEachIndexed

        // Searching from the last match keeps the pieces in order and moving forward.
        var anchor = keyStr.indexOf(keyPiece, startIndex = from)
        var anchorLen = keyPiece.length
        if (anchor < 0) {
            // 記号や括弧の付け方が違えば、先頭アンカーだけでも位置を拾う。
            anchorLen = minOf(ANCHOR_CHARS, keyPiece.length)
            // Fallback that matches only the first 8 key characters, or fewer for short pieces,
            // when the whole piece is not found.
            anchor = keyStr.indexOf(keyPiece.take(anchorLen), startIndex = from)
        }
        if (anchor < 0) return@forEachIndexed
        starts[i] = anchor
        ends[i] = minOf(anchor + keyPiece.length, keyStr.length)
        // from advances only past the matched anchor, so a fallback match does not skip text that
        // later pieces may need.
        from = minOf(anchor + anchorLen, keyStr.length)
    }

    for (i in pieces.indices) {
        if (starts[i] < 0) continue
        val nextStart = ((i + 1) until pieces.size).firstNotNullOfOrNull { if (starts[it] >= 0) starts[it] else null }
        // Clipping to the next located start keeps the ranges from overlapping; the next line
        // keeps each range at least one character long.
        if (nextStart != null && ends[i] > nextStart) ends[i] = nextStart
        if (ends[i] <= starts[i]) ends[i] = starts[i] + 1
    }

    return pieces.indices.map { i ->
        if (starts[i] < 0) return@map -1 to -1
        // The exclusive key end becomes the last included key character, which is then mapped to a
        // raw index.
        val lastI = (ends[i] - 1).coerceIn(0, origIndex.lastIndex)
        val s = origIndex[starts[i]]
        var e = origIndex[lastI]
        e += 1
        // The range grows over closing punctuation directly after it, such as 。 or 」, so that the
        // highlight covers it.
        while (e < raw.length && raw[e] in "。、！？」』）)】〉…") e += 1
        s to e
    }
}
