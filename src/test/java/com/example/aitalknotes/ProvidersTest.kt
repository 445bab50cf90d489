/*
 * Tests the API client classes against the in-test FakeAi server. Each test sets FakeAi.answer to
 * a lambda that takes the request path and body and returns a status and a body. The tests cover
 * the providers' handling of truncated replies and token usage, the transcribers' echo stripping,
 * retry and quota errors, and the key validators.
 */
package com.example.aitalknotes

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The API classes' response parsing and error paths, against an in-test server. */
class ProvidersTest {
    /**
     * Answers 500 with an empty body until a test sets its own answer.
     */
    private val ai = FakeAi { _, _ -> 500 to "" }
    /**
     * A small WAV chunk shared by the transcriber tests and deleted in close.
     */
    private val wav = File.createTempFile("chunk", ".wav").apply { writeWav(this, ByteArray(3200)) }

    @After
    fun close() {
        ai.close()
        wav.delete()
    }

    @Test
    fun providersReportUsageAndMarkTruncatedReplies() = runBlocking {
        var usage: TokenUsage? = null
        // An incomplete reply cut off at max_output_tokens still returns its text, followed by a
        // note that the answer was cut short, and reports the input and output token counts.
        ai.answer = { _, _ -> 200 to """{"status":"incomplete","incomplete_details":{"reason":"max_output_tokens"},"output":[{"content":[{"text":"前半"}]}],"usage":{"input_tokens":7,"output_tokens":3}}""" }
        val open = OpenAiProvider().send("p", "m", "k") { usage = it }
        assertTrue(open.startsWith("前半\n\n---\n※回答が長いため"))
        assertEquals(TokenUsage(7, 3), usage)
        // The Gemini key travels in the query string, so only requests whose path contains key=k
        // get a reply.
        ai.answer = { path, _ -> if ("key=k" in path) FakeAi.geminiText("答え", "MAX_TOKENS") else 401 to "" }
        val gem = GeminiProvider().send("p", "gemini-2.5-flash", "k") { usage = it }
        assertTrue(gem.startsWith("答え\n\n---\n※回答が長いため"))
        // The expected counts are the ones in FakeAi.geminiText's reply.
        assertEquals(TokenUsage(10, 5, 2), usage)
        ai.answer = { _, _ -> 401 to """{"error":"bad key"}""" }
        // A 401 is raised as an exception whose message starts with the API name and the status.
        val failure = runCatching { GeminiProvider().send("p", "m", "x") }.exceptionOrNull()
        assertTrue(failure!!.message!!.startsWith("Gemini API error 401"))
    }

    @Test
    fun transcribersStripEchoRetryServerErrorsAndStopOnQuota() {
        var calls = 0
        // The first call fails with 500 and the second succeeds, so exactly two calls show a
        // single retry.
        ai.answer = { _, _ -> if (++calls == 1) 500 to "busy" else FakeAi.transcript("用語: 見積書 本日の会議を始めます") }
        // The prompt echoed at the start of the transcript is removed from the returned text.
        assertEquals("本日の会議を始めます", OpenAiTranscriber.transcribe(wav, "m", "k", prompt = "用語: 見積書"))
        assertEquals(2, calls)
        ai.answer = { _, _ -> 429 to """{"error":{"code":"insufficient_quota"}}""" }
        assertTrue(runCatching { OpenAiTranscriber.transcribe(wav, "m", "k") }.exceptionOrNull() is QuotaExceededException)
        // Gemini reports its quota as RESOURCE_EXHAUSTED; this also becomes
        // QuotaExceededException, with Gemini in the message.
        ai.answer = { _, _ -> 429 to """{"error":{"status":"RESOURCE_EXHAUSTED","message":"Quota exceeded"}}""" }
        val gemini = runCatching { GeminiTranscriber.transcribe(wav, "m", "k") }.exceptionOrNull()
        assertTrue(gemini is QuotaExceededException && gemini.message!!.contains("Gemini"))
        // Only a body that carries the audio inline gets a transcript; anything else is answered
        // with 400.
        ai.answer = { _, body -> if ("inline_data" in body) FakeAi.geminiText("こんにちは") else 400 to "" }
        var usage: TokenUsage? = null
        assertEquals("こんにちは", GeminiTranscriber.transcribe(wav, "m", "k") { usage = it })
        assertEquals(TokenUsage(10, 5, 2), usage)
    }

    @Test
    fun keyValidatorsTellValidFromInvalid() {
        // OpenAI keys are checked against /v1/models and Gemini keys through key= in the path.
        ai.answer = { path, _ -> if (path.startsWith("/v1/models") || "key=good" in path) 200 to "{}" else 401 to "" }
        assertTrue(OpenAiKeyValidator.validate("good").isSuccess)
        assertTrue(GeminiKeyValidator.validate("good").isSuccess)
        assertTrue(GeminiKeyValidator.validate("bad").exceptionOrNull()!!.message!!.contains("401"))
        ai.answer = { _, _ -> 401 to "" }
        assertTrue(validateApiKeyResult(ApiProvider.OpenAI, "bad").exceptionOrNull()!!.message!!.contains("401"))
        // A blank key fails.
        assertTrue(OpenAiKeyValidator.validate(" ").isFailure)
    }
}
