/*
 * Keeps the five-minute logs and their per-day entries in memory as observable StateFlows,
 * persisted through AppStorage. init must run first: until storage is set, reload, backfill and
 * prune return early, while add, update and delete still change memory but skip saving. Each
 * change replaces the whole list and then saves it. add also derives or replaces a daily entry and
 * prunes entries older than 365 days. Deleting logs leaves their daily entries in place.
 */
package com.example.aitalknotes

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LogStore {
    /**
     * Stays null until init runs, and init and reload use that to tell whether the store is ready.
     */
    @Volatile
    private var storage: AppStorage? = null

    private val _logs = MutableStateFlow<List<FiveMinuteLog>>(emptyList())
    val logs: StateFlow<List<FiveMinuteLog>> = _logs.asStateFlow()

    private val _dailyLogs = MutableStateFlow<List<DailyLogEntry>>(emptyList())
    val dailyLogs: StateFlow<List<DailyLogEntry>> = _dailyLogs.asStateFlow()

    fun init(context: Context) {
        synchronized(this) {
            // Repeated init calls do nothing. Only the application context is kept, so no Activity
            // is held.
            if (storage != null) return
            val appStorage = AppStorage(context.applicationContext)
            storage = appStorage
            // Logs are kept ordered by startMillis, and add re-sorts to preserve this.
            _logs.value = appStorage.loadLogs().sortedBy { it.startMillis }
            _dailyLogs.value = appStorage.loadDailyLogs()
            // Backfill runs before prune, so derived entries older than the cutoff are dropped in
            // the same pass.
            backfillDailyLogs()
            pruneDailyLogs()
        }
    }

    fun reload() {
        synchronized(this) {
            val appStorage = storage ?: return
            _logs.value = appStorage.loadLogs().sortedBy { it.startMillis }
            _dailyLogs.value = appStorage.loadDailyLogs()
            backfillDailyLogs()
            pruneDailyLogs()
        }
    }

    @Synchronized
    fun add(log: FiveMinuteLog) {
        // The new log is appended and the list re-sorted. An existing id is not checked for, so a
        // duplicate can be added.
        _logs.value = (_logs.value + log).sortedBy { it.startMillis }
        storage?.saveLogs(_logs.value)
        upsertDailyLog(log)
    }

    @Synchronized
    fun update(log: FiveMinuteLog) {
        // Every log with a matching id is replaced. With no match the list is unchanged but still
        // saved. Daily entries are not refreshed here.
        val updated = log.copy(updatedAtMillis = System.currentTimeMillis())
        _logs.value = _logs.value.map { old -> if (old.id == log.id) updated else old }
        storage?.saveLogs(_logs.value)
    }

    @Synchronized
    fun updateAll(ids: Collection<String>, transform: (FiveMinuteLog) -> FiveMinuteLog) {
        val idSet = ids.toSet()
        // An empty id set skips the save entirely.
        if (idSet.isEmpty()) return
        val now = System.currentTimeMillis()
        // The transform's own updatedAtMillis is overwritten with one shared timestamp.
        _logs.value = _logs.value.map { old ->
            if (old.id in idSet) transform(old).copy(updatedAtMillis = now) else old
        }
        storage?.saveLogs(_logs.value)
    }

    @Synchronized
    fun attachAudio(logId: String, path: String, marks: List<AudioMark>) {
        // An unknown id returns without saving. Calling update re-enters the same monitor, which
        // is allowed.
        val target = _logs.value.firstOrNull { it.id == logId } ?: return
        update(target.copy(audioFilePath = path, audioMarks = marks))
    }

    @Synchronized
    fun deleteForever(ids: Collection<String>) {
        val targetIds = ids.toSet()
        if (targetIds.isEmpty()) return
        // Audio is deleted for every requested id, even ids not present in the list.
        targetIds.forEach { storage?.deleteAudioForLog(it) }
        _logs.value = _logs.value.filterNot { it.id in targetIds }
        storage?.saveLogs(_logs.value)
    }

    private fun backfillDailyLogs() {
        val appStorage = storage ?: return
        val existingIds = _dailyLogs.value.map { it.id }.toSet()
        // Example: with logs A and B and a daily entry only for A, a daily entry is derived for B
        // alone.
        val missingDaily = _logs.value
            .filter { it.id !in existingIds }
            .map { appStorage.dailyEntryFromLog(it) }
        if (missingDaily.isEmpty()) return
        _dailyLogs.value = (_dailyLogs.value + missingDaily)
            .sortedWith(compareBy<DailyLogEntry> { it.dayKey }.thenBy { it.startMillis })
        appStorage.saveDailyLogs(_dailyLogs.value)
    }

    private fun upsertDailyLog(log: FiveMinuteLog) {
        val appStorage = storage ?: return
        val daily = appStorage.dailyEntryFromLog(log)
        val current = _dailyLogs.value.toMutableList()
        val index = current.indexOfFirst { it.id == daily.id }
        if (index >= 0) {
            current[index] = daily
        } else {
            current.add(daily)
        }
        current.sortWith(compareBy<DailyLogEntry> { it.dayKey }.thenBy { it.startMillis })
        _dailyLogs.value = current
        // The save is forced because the upserted entry has not been written yet.
        pruneDailyLogs(saveEvenIfUnchanged = true)
    }

    @Synchronized
    fun pruneDailyLogs(
        nowMillis: Long = System.currentTimeMillis(),
        saveEvenIfUnchanged: Boolean = false
    ) {
        val appStorage = storage ?: return
        // Daily entries are kept for 365 days.
        val cutoff = nowMillis - 365L * 24 * 60 * 60 * 1000
        val before = _dailyLogs.value.size
        _dailyLogs.value = _dailyLogs.value.filter { it.startMillis >= cutoff }
        // A save happens only when something was removed, unless the caller forces it.
        if (saveEvenIfUnchanged || _dailyLogs.value.size != before) {
            appStorage.saveDailyLogs(_dailyLogs.value)
        }
    }
}
