/*
 * Two transcription engines, each pairing a short Japanese label with a longer explanatory
 * description.
 */
package com.example.aitalknotes

enum class TranscriptionEngine(
    val label: String,
    val description: String
) {
    /**
     * Its description calls it free but low accuracy and unsuited to meetings or long talks.
     */
    AndroidSpeech(
        label = "簡易文字起こし（Android音声認識・精度低め）",
        description = "Android/Google音声認識を使う無料の簡易モードです。端末や環境により認識精度が大きく下がる場合があり、会議・面談・長い会話には向きません。"
    ),
    /**
     * Its description says only speech chunks go to OpenAI or Gemini, billed to the user's own
     * key.
     */
    OpenAiAudioApi(
        label = "高精度文字起こし（推奨・APIキー使用）",
        description = "発話を含む短い音声チャンクをクラウドAPI（OpenAI または Gemini）へ送信します。長時間・複数話者・遠い声に強く、無音区間は送信しません。利用にはご自身のAPIキーが必要で、API料金はご自身のアカウントに発生します。"
    )
}
