/*
 * Extracts a video thumbnail for an imported file on the IO dispatcher, so the extraction does not
 * block the calling thread.
 */
package com.example.aitalknotes

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadImportThumbnail(context: Context, uri: Uri?): ImageBitmap? =
    withContext(Dispatchers.IO) {
        extractVideoThumbnail(context, uri!!)
    }
