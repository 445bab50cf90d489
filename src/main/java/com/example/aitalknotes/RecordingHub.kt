/*
 * Holds process-wide recording session state as read-only StateFlows, each backed by a private
 * mutable flow, so observers always read the latest value. Internal callers push changes during a
 * session through update, updateLive and updateInputDevice. setIdle then resets the session fields
 * and stamps sessionEnded. Notices are written separately through postNotice, and setIdle leaves
 * them in place.
 */
package com.example.aitalknotes

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RecordingHub {

    private val _status = MutableStateFlow<RecordingStatus>(RecordingStatus.Idle)
    val status: StateFlow<RecordingStatus> = _status.asStateFlow()

    private val _startedAtMillis = MutableStateFlow(0L)
    val startedAtMillis: StateFlow<Long> = _startedAtMillis.asStateFlow()

    private val _lastTranscribedAt = MutableStateFlow<Long?>(null)
    val lastTranscribedAt: StateFlow<Long?> = _lastTranscribedAt.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    /** Message set through [postNotice]. */
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _activeEngine = MutableStateFlow<TranscriptionEngine?>(null)
    val activeEngine: StateFlow<TranscriptionEngine?> = _activeEngine.asStateFlow()

    private val _activeProvider = MutableStateFlow<ApiProvider?>(null)
    val activeProvider: StateFlow<ApiProvider?> = _activeProvider.asStateFlow()

    private val _liveTranscript = MutableStateFlow("")
    /** Transcript of the current session; cleared when going idle. */
    val liveTranscript: StateFlow<String> = _liveTranscript.asStateFlow()

    private val _inputDevice = MutableStateFlow<String?>(null)
    /** Label of the current input device; cleared when going idle. */
    val inputDevice: StateFlow<String?> = _inputDevice.asStateFlow()

    private val _sessionEnded = MutableStateFlow(0L)
    /** Timestamp set each time a session goes idle. */
    val sessionEnded: StateFlow<Long> = _sessionEnded.asStateFlow()

    /**
     * Only non-null arguments are applied, so a null argument leaves that field unchanged. As a
     * result, this method cannot clear engine or provider back to null; only setIdle does that.
     */
    internal fun update(
        status: RecordingStatus? = null,
        startedAt: Long? = null,
        lastTranscribedAt: Long? = null,
        engine: TranscriptionEngine? = null,
        provider: ApiProvider? = null,
    ) {
        status?.let { _status.value = it }
        startedAt?.let { _startedAtMillis.value = it }
        lastTranscribedAt?.let { _lastTranscribedAt.value = it }
        engine?.let { _activeEngine.value = it }
        provider?.let { _activeProvider.value = it }
    }

    internal fun updateLive(text: String) {
        _liveTranscript.value = text
    }

    internal fun updateInputDevice(label: String) {
        _inputDevice.value = label
    }

    /**
     * Leaves lastTranscribedAt and notice untouched. sessionEnded gets the current wall-clock
     * time, so its value differs from the previous end and observers can react to each end of a
     * session.
     */
    internal fun setIdle() {
        _status.value = RecordingStatus.Idle
        _startedAtMillis.value = 0L
        _activeEngine.value = null
        _activeProvider.value = null
        _liveTranscript.value = ""
        _inputDevice.value = null
        _sessionEnded.value = System.currentTimeMillis()
    }

    /** Sets the current notice message. */
    fun postNotice(message: String?) {
        // Passing null clears the notice.
        _notice.value = message
    }
}
