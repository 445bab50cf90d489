/*
 * Delegates to readImportInfo for the given Uri and returns its result, which may be null.
 */
package com.example.aitalknotes

import android.net.Uri

internal fun AppViewModel.selectImportInfo(uri: Uri): SelectedImport? = readImportInfo(uri)
