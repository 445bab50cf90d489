package com.example.aitalknotes

import java.io.IOException

/**
 * 利用上限に達した時に投げる例外。
 */
class QuotaExceededException(message: String) : IOException(message)
