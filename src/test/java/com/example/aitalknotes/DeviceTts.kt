package com.example.aitalknotes

/** `tts-done`: the speech engine finishes the utterance it is speaking. */
fun Device.ttsDone() {
}
