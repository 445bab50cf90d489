package com.example.aitalknotes

import android.content.Context
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Feeds the host's media classes (extractor, codec, metadata) from a picked file. */
fun Device.registerMedia(file: File, uri: Uri) = registerWavMedia(app, file, uri)

/**
 * A WAV's PCM becomes a raw audio track ("audio/raw" with its rate and channels, decoded as is), with its
 * duration for the metadata retriever and the media player; any other file gets no track and no metadata.
 */
fun registerWavMedia(context: Context, file: File, uri: Uri) {
    val bytes = file.readBytes()
    if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return
    val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var rate = 16_000
    var channels = 1
    var pcm = ByteArray(0)
    var at = 12
    while (at + 8 <= bytes.size) {
        val id = String(bytes, at, 4, Charsets.US_ASCII)
        val size = minOf(le.getInt(at + 4).toLong() and 0xffffffffL, (bytes.size - at - 8).toLong()).toInt()
        if (id == "fmt ") {
            channels = le.getShort(at + 10).toInt()
            rate = le.getInt(at + 12)
        } else if (id == "data") {
            pcm = bytes.copyOfRange(at + 8, at + 8 + size)
        }
        at += 8 + size + (size and 1)
    }
    val source = DataSource.toDataSource(context, uri)
    val durationMs = pcm.size * 1000L / (rate * channels * 2)
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels), pcm)
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "no")
    ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0))
}
