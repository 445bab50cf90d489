package com.example.aitalknotes

import android.content.Context
import android.net.Uri

/** 音声・動画ファイルの最初の音声トラックを 16kHz モノラル 16bit PCM へデコードする。 */
class AudioFileDecoder(private val context: Context, private val uri: Uri) {
    fun decode(onPcm: (ByteArray) -> Unit, shouldStop: () -> Boolean) {
    }
}
