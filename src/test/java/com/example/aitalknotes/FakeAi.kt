/*
 * Runs a local HTTP server on a free port and points the app at it through a system property until
 * close. Each request's path and body are recorded and then answered by the answer function, which
 * can be replaced mid-test. The companion builds 200 replies as JSON text bodies in the OpenAI,
 * Gemini and transcription forms, with token usage counts added to the first two.
 */
package com.example.aitalknotes

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * An in-test HTTP server for the AI APIs: the app's API URLs point at it through `aitalknotes.apiBase`.
 * [answer] decides each reply from the request path (with query) and body; [requests] records what came in.
 */
class FakeAi(var answer: (path: String, body: String) -> Pair<Int, String>) : AutoCloseable {
    val requests = mutableListOf<Pair<String, String>>()
    /**
     * Port 0 lets the system pick a free port, which init reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.toString()
            // ISO-8859-1 maps each byte to one char, so binary uploads come through as a string
            // without decoding errors.
            val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            // Locked because requests are added on the server's thread while the test may read the
            // list.
            synchronized(requests) { requests += path to body }
            val (code, reply) = answer(path, body)
            val bytes = reply.toByteArray()
            // An empty reply sends -1, meaning no body; any other reply sends its exact byte
            // length.
            ex.sendResponseHeaders(code, bytes.size.toLong().coerceAtLeast(1).takeIf { bytes.isNotEmpty() } ?: -1)
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        // Set once the server is running so its port is known; close clears it again.
        System.setProperty("aitalknotes.apiBase", "http://127.0.0.1:${server.address.port}")
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("aitalknotes.apiBase")
    }

    companion object {
        fun openAiText(text: String, inTok: Int = 10, outTok: Int = 5) =
            200 to """{"status":"completed","output_text":${org.json.JSONObject.quote(text)},"usage":{"input_tokens":$inTok,"output_tokens":$outTok}}"""

        fun geminiText(text: String, finish: String = "STOP") =
            200 to """{"candidates":[{"content":{"parts":[{"text":${org.json.JSONObject.quote(text)}}]},"finishReason":"$finish"}],"usageMetadata":{"promptTokenCount":10,"candidatesTokenCount":5,"thoughtsTokenCount":2}}"""

        fun transcript(text: String) = 200 to """{"text":${org.json.JSONObject.quote(text)}}"""
    }
}
