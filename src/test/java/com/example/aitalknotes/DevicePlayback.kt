package com.example.aitalknotes

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Lets MediaPlayer open the audio a log holds: a WAV lasts what its header says, another file the span of its log.
 * Other sources stay unknown, so the player fails on them as on a device.
 */
fun logAudioMediaInfo(source: DataSource): ShadowMediaPlayer.MediaInfo? {
    val log = LogStore.logs.value.firstOrNull { it.audioFilePath?.let(DataSource::toDataSource) == source } ?: return null
    val file = File(log.audioFilePath!!)
    val header = file.inputStream().use { it.readNBytes(44) }
    val millis = if (header.size == 44 && String(header, 0, 4) == "RIFF") {
        (file.length() - 44) * 1000 / ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
    } else log.endMillis - log.startMillis
    return ShadowMediaPlayer.MediaInfo(millis.toInt(), 0)
}
