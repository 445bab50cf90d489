package com.example.aitalknotes

import android.net.Uri
import java.io.File

/** Feeds the host's media classes (extractor, codec, metadata) from a picked file. */
fun Device.registerMedia(file: File, uri: Uri) {
}
