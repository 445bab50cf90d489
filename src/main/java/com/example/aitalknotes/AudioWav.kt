/*
 * Writes a 44-byte RIFF/WAVE header, then the raw PCM bytes. Bits per sample are fixed at 16, so
 * only the sample rate and channel count vary.
 */
package com.example.aitalknotes

import java.io.File

/** 16-bit PCM を最小 WAV ヘッダ付きでファイルへ書き出す。 */
fun writeWav(file: File, pcmData: ByteArray, sampleRate: Int = 16_000, channels: Int = 1) {
    file.outputStream().use { out ->
        val byteRate = sampleRate * channels * 16 / 8
        val blockAlign = channels * 16 / 8
        val dataSize = pcmData.size
        // The RIFF size covers everything after its first 8 bytes: 44 − 8 = 36 header bytes plus
        // the data.
        val chunkSize = 36 + dataSize

        val header = ByteArray(44)
        header.putString(0, "RIFF")
        header.putIntLE(4, chunkSize)
        header.putString(8, "WAVE")
        header.putString(12, "fmt ")
        // The fmt chunk is 16 bytes long, and the format code 1 marks uncompressed PCM.
        header.putIntLE(16, 16)
        header.putShortLE(20, 1)
        header.putShortLE(22, channels)
        header.putIntLE(24, sampleRate)
        header.putIntLE(28, byteRate)
        header.putShortLE(32, blockAlign)
        header.putShortLE(34, 16)
        header.putString(36, "data")
        header.putIntLE(40, dataSize)

        out.write(header)
        out.write(pcmData)
    }
}

private fun ByteArray.putString(o: Int, s: String) { for (i in s.indices) this[o + i] = s[i].code.toByte() }
/**
 * Little-endian, lowest byte first, as WAV requires.
 */
private fun ByteArray.putIntLE(o: Int, v: Int) { this[o] = (v and 0xff).toByte(); this[o+1] = (v shr 8 and 0xff).toByte(); this[o+2] = (v shr 16 and 0xff).toByte(); this[o+3] = (v shr 24 and 0xff).toByte() }
private fun ByteArray.putShortLE(o: Int, v: Int) { this[o] = (v and 0xff).toByte(); this[o+1] = (v shr 8 and 0xff).toByte() }
