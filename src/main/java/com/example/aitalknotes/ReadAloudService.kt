package com.example.aitalknotes

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** AI回答の読み上げサービス（TextToSpeech）。状態は ReadAloudHub へ押す。 */
class ReadAloudService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun play(context: Context, id: String, sentences: List<String>, speed: Float) {}
        fun pause(context: Context) {}
        fun resume(context: Context) {}
        fun next(context: Context) {}
        fun previous(context: Context) {}
        fun setSpeed(context: Context, speed: Float) {}
        fun stop(context: Context) {}
    }
}
