package com.example.aitalknotes

import java.io.File

/** `speak TEXT`: the speech recognizer returns TEXT. */
fun Device.speak(text: String) {
}

/** `mic WAV-FILE`: the microphone hears that WAV at real-time pace, then silence. */
fun Device.mic(wav: File) {
}
