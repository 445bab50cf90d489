/*
 * Stores the app's data on the device. Five-minute logs, daily logs, roles, consultation purposes
 * and saved AI answers go to JSON files in the app's files directory. Settings, usage counters,
 * monthly cost history, the cost log and the PIN hash go to one SharedPreferences file, and API
 * keys go through SecurePrefs. Each load method reads and parses the whole file or preference
 * value, and each save method rewrites it whole, so callers load a list, change it and pass the
 * full list back. Daily counters reset by comparing a stored day key with formatDay of the current
 * time, while monthly figures share one JSON map keyed by formatMonth. Saved audio sits in an
 * audio subdirectory, where the log_ prefix separates kept recordings from temporary files that
 * the cleanup methods remove by age or total size.
 */
package com.example.aitalknotes

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no cached copies. Every call goes back to the files or preferences, so two instances built
 * on the same Context see each other's writes once they land.
 */
class AppStorage(private val context: Context) {
    /**
     * Holds FiveMinuteLog records as an indented JSON array sorted by startMillis. It is written
     * by saveLogs, which restoreFromBackupJson also calls.
     */
    private val logsFile = File(context.filesDir, "five_minute_logs.json")
    private val dailyLogsFile = File(context.filesDir, "daily_logs.json")
    private val rolesFile = File(context.filesDir, "roles.json")
    private val purposesFile = File(context.filesDir, "purposes.json")
    private val aiAnswersFile = File(context.filesDir, "ai_answers.json")
    /**
     * Preference file for everything except the API keys: settings, daily and monthly usage,
     * processed chunk ids, the cost log and the PIN hash.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * The OpenAI and Gemini keys are read and written only through this object, never through
     * prefs.
     */
    private val securePrefs = SecurePrefs(context)

    /**
     * A missing file yields an empty list. Malformed JSON, or a record lacking id, startMillis,
     * endMillis or text, throws to the caller, because only the remaining fields are read with opt
     * defaults.
     */
    fun loadLogs(): List<FiveMinuteLog> {
        if (!logsFile.exists()) return emptyList()
        val array = JSONArray(logsFile.readText())
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // Optional fields fall back as follows. A blank audioFilePath or importedFrom
                // becomes null, and an importedOriginalMillis of 0 or less becomes null. A missing
                // createdAtMillis or updatedAtMillis takes the current time, so such a record gets
                // a new timestamp on every load until it is saved again.
                add(
                    FiveMinuteLog(
                        id = item.getString("id"),
                        startMillis = item.getLong("startMillis"),
                        endMillis = item.getLong("endMillis"),
                        text = item.getString("text"),
                        important = item.optBoolean("important"),
                        trashed = item.optBoolean("trashed"),
                        aiSent = item.optBoolean("aiSent"),
                        audioFilePath = item.optString("audioFilePath").ifBlank { null },
                        audioMarks = item.optJSONArray("audioMarks")?.let { marksArray ->
                            buildList {
                                for (markIndex in 0 until marksArray.length()) {
                                    // A non-object entry in audioMarks is skipped instead of
                                    // failing the whole log; missing offset or text read as 0 and
                                    // "".
                                    val markItem = marksArray.optJSONObject(markIndex) ?: continue
                                    add(
                                        AudioMark(
                                            offsetMillis = markItem.optInt("offsetMillis"),
                                            text = markItem.optString("text")
                                        )
                                    )
                                }
                            }
                        } ?: emptyList(),
                        importedFrom = item.optString("importedFrom").ifBlank { null },
                        source = item.optString("source"),
                        importedOriginalMillis = item.optLong("importedOriginalMillis", 0L).takeIf { it > 0L },
                        createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis()),
                        updatedAtMillis = item.optLong("updatedAtMillis", System.currentTimeMillis())
                    )
                )
            }
        }
    }

    /**
     * Writes in startMillis order whatever the input order, and replaces the file whole. Nulls are
     * stored as "" or 0 so loadLogs can map them back: a null importedOriginalMillis is written as
     * 0, and on load 0 fails the greater-than-zero test and becomes null again.
     */
    fun saveLogs(logs: List<FiveMinuteLog>) {
        val array = JSONArray()
        logs.sortedBy { it.startMillis }.forEach { log ->
            array.put(JSONObject()
                .put("id", log.id)
                .put("startMillis", log.startMillis)
                .put("endMillis", log.endMillis)
                .put("text", log.text)
                .put("important", log.important)
                .put("trashed", log.trashed)
                .put("aiSent", log.aiSent)
                .put("audioFilePath", log.audioFilePath ?: "")
                .put("audioMarks", JSONArray().apply {
                    // Marks keep their list order; only offsetMillis and text are stored per mark.
                    log.audioMarks.forEach { mark ->
                        put(JSONObject()
                            .put("offsetMillis", mark.offsetMillis)
                            .put("text", mark.text))
                    }
                })
                .put("importedFrom", log.importedFrom ?: "")
                .put("source", log.source)
                .put("importedOriginalMillis", log.importedOriginalMillis ?: 0L)
                .put("createdAtMillis", log.createdAtMillis)
                .put("updatedAtMillis", log.updatedAtMillis)
            )
        }
        // toString(2) indents by two spaces; writeText replaces any earlier content of the file.
        logsFile.writeText(array.toString(2))
    }

    /**
     * Same rules as loadLogs: a missing required key or malformed file throws, and only the two
     * timestamps have defaults, set to the current time.
     */
    fun loadDailyLogs(): List<DailyLogEntry> {
        if (!dailyLogsFile.exists()) return emptyList()
        val array = JSONArray(dailyLogsFile.readText())
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    DailyLogEntry(
                        id = item.getString("id"),
                        dayKey = item.getString("dayKey"),
                        startMillis = item.getLong("startMillis"),
                        endMillis = item.getLong("endMillis"),
                        timeRange = item.getString("timeRange"),
                        text = item.getString("text"),
                        createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis()),
                        updatedAtMillis = item.optLong("updatedAtMillis", System.currentTimeMillis())
                    )
                )
            }
        }
    }

    /**
     * Sorted by dayKey, then endMillis, so entries of one day stay together in end-time order,
     * provided dayKey strings sort by date.
     */
    fun saveDailyLogs(entries: List<DailyLogEntry>) {
        val array = JSONArray()
        entries.sortedWith(
            compareBy<DailyLogEntry> { it.dayKey }
                .thenBy { it.endMillis }
        ).forEach { entry ->
            array.put(JSONObject()
                .put("id", entry.id)
                .put("dayKey", entry.dayKey)
                .put("startMillis", entry.startMillis)
                .put("endMillis", entry.endMillis)
                .put("timeRange", entry.timeRange)
                .put("text", entry.text)
                .put("createdAtMillis", entry.createdAtMillis)
                .put("updatedAtMillis", entry.updatedAtMillis)
            )
        }
        dailyLogsFile.writeText(array.toString(2))
    }

    /**
     * Reuses the log's id, so a daily entry made here shares its id with its log. dayKey and
     * timeRange come from the log's dayKey and displayRange.
     */
    fun dailyEntryFromLog(log: FiveMinuteLog): DailyLogEntry =
        DailyLogEntry(
            id = log.id,
            dayKey = log.dayKey,
            startMillis = log.startMillis,
            endMillis = log.endMillis,
            timeRange = log.displayRange,
            text = log.text,
            createdAtMillis = log.createdAtMillis,
            updatedAtMillis = log.updatedAtMillis
        )

    /**
     * A missing file is seeded with defaultRoles and written at once, so later calls read the file
     * instead of the defaults.
     */
    fun loadRoles(): List<UserRole> {
        if (!rolesFile.exists()) return defaultRoles().also { saveRoles(it) }
        val array = JSONArray(rolesFile.readText())
        val loaded = buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // description is optional and reads as "" when absent; id and name are required
                // and throw when missing.
                add(UserRole(item.getString("id"), item.getString("name"), item.optString("description")))
            }
        }
        // A role whose name matches a default, and whose description still equals the text in
        // legacyDefaultRoleDescriptions for that name, gets the current default description. A
        // description the user changed does not match and stays as it is.
        val defaultsByName = defaultRoles().associateBy { it.name }
        val migrated = loaded.map { role ->
            val oldDescription = legacyDefaultRoleDescriptions[role.name]
            val newRole = defaultsByName[role.name]
            if (oldDescription != null && newRole != null && role.description == oldDescription) {
                role.copy(description = newRole.description)
            } else role
        }
        // Data-class equality compares the lists element by element, so the file is rewritten only
        // when at least one description was replaced.
        if (migrated != loaded) saveRoles(migrated)
        return migrated
    }

    /**
     * Keeps the given order, unlike saveLogs and saveDailyLogs, which sort.
     */
    fun saveRoles(roles: List<UserRole>) {
        val array = JSONArray()
        roles.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)) }
        rolesFile.writeText(array.toString(2))
    }

    /**
     * As in loadRoles, a missing file is seeded with defaultPurposes and saved before returning.
     */
    fun loadPurposes(): List<ConsultationPurpose> {
        if (!purposesFile.exists()) return defaultPurposes().also { savePurposes(it) }
        val array = JSONArray(purposesFile.readText())
        val loaded = buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // instruction is optional and reads as "" when absent.
                add(ConsultationPurpose(item.getString("id"), item.getString("name"), item.optString("instruction")))
            }
        }
        // Guarantees a purpose named 議事録作成. When none is loaded, the default one is put at the
        // front and the merged list is saved, so a user who removed it gets it back on the next
        // load.
        if (loaded.any { it.name == "議事録作成" }) return loaded
        val meeting = defaultPurposes().first { it.name == "議事録作成" }
        val merged = listOf(meeting) + loaded
        savePurposes(merged)
        return merged
    }

    fun savePurposes(purposes: List<ConsultationPurpose>) {
        val array = JSONArray()
        purposes.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("instruction", it.instruction)) }
        purposesFile.writeText(array.toString(2))
    }

    /**
     * Unlike loadLogs, any parse failure anywhere in the file yields an empty list, so one broken
     * entry hides every answer in the file.
     */
    fun loadAiAnswers(): List<SavedAiAnswer> {
        if (!aiAnswersFile.exists()) return emptyList()
        return runCatching {
            val array = JSONArray(aiAnswersFile.readText())
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        SavedAiAnswer(
                            id = item.getString("id"),
                            createdAtMillis = item.optLong("createdAtMillis", System.currentTimeMillis()),
                            targetTime = item.optString("targetTime"),
                            role = item.optString("role"),
                            purpose = item.optString("purpose"),
                            responseStyle = item.optString("responseStyle"),
                            question = item.optString("question"),
                            body = item.optString("body"),
                            trashed = item.optBoolean("trashed", false)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveAiAnswers(answers: List<SavedAiAnswer>) {
        // Keeps the 300 newest answers by createdAtMillis and stores them newest first. With 305
        // answers, the five oldest are dropped from the file for good.
        val limited = answers.sortedByDescending { it.createdAtMillis }.take(300)
        val array = JSONArray()
        limited.forEach { answer ->
            array.put(
                JSONObject()
                    .put("id", answer.id)
                    .put("createdAtMillis", answer.createdAtMillis)
                    .put("targetTime", answer.targetTime)
                    .put("role", answer.role)
                    .put("purpose", answer.purpose)
                    .put("responseStyle", answer.responseStyle)
                    .put("question", answer.question)
                    .put("body", answer.body)
                    .put("trashed", answer.trashed)
            )
        }
        aiAnswersFile.writeText(array.toString(2))
    }

    /**
     * An empty string means no preferred role has been chosen.
     */
    fun loadPreferredRoleId(): String = prefs.getString("consultRoleId", "") ?: ""

    fun savePreferredRoleId(id: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("consultRoleId", id).apply()
    }

    /**
     * Custom terms are stored as a JSON array string. If that string cannot be parsed the terms
     * come back empty, while the industry is still read normally.
     */
    fun loadVocabulary(): VocabularySettings {
        val industry = prefs.getString("vocabIndustry", "general") ?: "general"
        val raw = prefs.getString("vocabCustomTerms", "[]") ?: "[]"
        val terms = runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
        return VocabularySettings(industry, terms)
    }

    fun saveVocabulary(settings: VocabularySettings) {
        // Terms are written in list order as one JSON array string.
        val arr = JSONArray().also { a -> settings.customTerms.forEach { a.put(it) } }
        prefs.edit().putString("vocabIndustry", settings.industryId).putString("vocabCustomTerms", arr.toString()).apply()
    }

    /**
     * Every setting has a default when absent. Doubles are stored as the raw bits of a Long,
     * because SharedPreferences has no double type, and Double.fromBits restores the exact value.
     */
    fun loadSettings(): AppSettings {
        val rawModel = prefs.getString("openAiModel", "gpt-5.4-mini") ?: "gpt-5.4-mini"
        // One stored model name is replaced on read. The new name reaches prefs only when
        // saveSettings is next called.
        val migratedModel = if (rawModel == "gpt-5-mini") "gpt-5.4-mini" else rawModel
        // valueOf throws for a name that matches no constant, so an unknown stored engine or
        // provider falls back to the default instead of failing the whole load.
        val engine = runCatching {
            TranscriptionEngine.valueOf(prefs.getString("transcriptionEngine", TranscriptionEngine.AndroidSpeech.name)!!)
        }.getOrDefault(TranscriptionEngine.AndroidSpeech)
        val provider = runCatching {
            ApiProvider.valueOf(prefs.getString("apiProvider", ApiProvider.Gemini.name)!!)
        }.getOrDefault(ApiProvider.Gemini)
        return AppSettings(
            openAiModel = migratedModel,
            apiCostConsent = prefs.getBoolean("apiCostConsent", false),
            alwaysConfirmBeforeApiSend = prefs.getBoolean("alwaysConfirmBeforeApiSend", true),
            transcriptionEngine = engine,
            transcribeModel = prefs.getString("transcribeModel", "gpt-4o-mini-transcribe") ?: "gpt-4o-mini-transcribe",
            blockScreenCapture = prefs.getBoolean("blockScreenCapture", true),
            provider = provider,
            geminiModel = prefs.getString("geminiModel", "gemini-2.5-flash-lite") ?: "gemini-2.5-flash-lite",
            autoStopNoResultMinutes = prefs.getInt("autoStopNoResultMinutes", 0),
            logsCollapsedByDate = prefs.getBoolean("logsCollapsedByDate", false),
            dailyBudgetYen = Double.fromBits(prefs.getLong("dailyBudgetYenBits", 150.0.toBits())),
            maxApiRequestsPerDay = prefs.getInt("maxApiRequestsPerDay", 1000),
            maxTranscribeMinutesPerDay = prefs.getInt("maxTranscribeMinutesPerDay", 120),
            maxApiSendsPerDay = prefs.getInt("maxApiSendsPerDay", 20),
            maxApiInputYenPerDay = Double.fromBits(prefs.getLong("maxApiInputYenPerDayBits", 50.0.toBits())),
            readAloudAutoPlay = prefs.getBoolean("readAloudAutoPlay", false),
            readAloudSpeed = prefs.getFloat("readAloudSpeed", 1.0f),
            readAloudResumeAfterInterruption = prefs.getBoolean("readAloudResumeAfterInterruption", true),
            sharePromptPrefix = prefs.getString(
                "sharePromptPrefix",
                "以下は音声の文字起こしです。内容を整理し、意見をください。"
            ) ?: "以下は音声の文字起こしです。内容を整理し、意見をください。",
            audioRetentionDays = prefs.getInt("audioRetentionDays", 0),
            audioMaxTotalMb = prefs.getInt("audioMaxTotalMb", 500)
        )
    }

    /**
     * All fields go into one edit, so they are applied together. Keys and bit encodings must match
     * loadSettings exactly, or a value reads back as its default.
     */
    fun saveSettings(settings: AppSettings) {
        prefs.edit()
            .putString("openAiModel", settings.openAiModel)
            .putBoolean("apiCostConsent", settings.apiCostConsent)
            .putBoolean("alwaysConfirmBeforeApiSend", settings.alwaysConfirmBeforeApiSend)
            .putString("transcriptionEngine", settings.transcriptionEngine.name)
            .putString("transcribeModel", settings.transcribeModel)
            .putBoolean("blockScreenCapture", settings.blockScreenCapture)
            .putString("apiProvider", settings.provider.name)
            .putString("geminiModel", settings.geminiModel)
            .putInt("autoStopNoResultMinutes", settings.autoStopNoResultMinutes)
            .putBoolean("logsCollapsedByDate", settings.logsCollapsedByDate)
            .putLong("dailyBudgetYenBits", settings.dailyBudgetYen.toBits())
            .putInt("maxApiRequestsPerDay", settings.maxApiRequestsPerDay)
            .putInt("maxTranscribeMinutesPerDay", settings.maxTranscribeMinutesPerDay)
            .putInt("maxApiSendsPerDay", settings.maxApiSendsPerDay)
            .putLong("maxApiInputYenPerDayBits", settings.maxApiInputYenPerDay.toBits())
            .putBoolean("readAloudAutoPlay", settings.readAloudAutoPlay)
            .putFloat("readAloudSpeed", settings.readAloudSpeed)
            .putBoolean("readAloudResumeAfterInterruption", settings.readAloudResumeAfterInterruption)
            .putString("sharePromptPrefix", settings.sharePromptPrefix)
            .putInt("audioRetentionDays", settings.audioRetentionDays)
            .putInt("audioMaxTotalMb", settings.audioMaxTotalMb)
            .apply()
    }

    /**
     * Today only: transcription yen plus API input yen, each read as zero once its stored day
     * differs from today.
     */
    fun loadDailySpentYen(nowMillis: Long = System.currentTimeMillis()): Double =
        loadTranscribeUsage(nowMillis).estimatedYen + loadApiUsage(nowMillis).estimatedInputYen

    /**
     * Reads the same key, with the same default, as the dailyBudgetYen field in loadSettings.
     */
    fun loadDailyBudgetYen(): Double =
        Double.fromBits(prefs.getLong("dailyBudgetYenBits", 150.0.toBits()))

    fun setRecordingDesired(desired: Boolean) {
        prefs.edit().putBoolean("recordingDesired", desired).apply()
    }

    fun isRecordingDesired(): Boolean = prefs.getBoolean("recordingDesired", false)

    fun isOnboardingDone(): Boolean = prefs.getBoolean("onboardingDone", false)

    fun setOnboardingDone(done: Boolean) {
        prefs.edit().putBoolean("onboardingDone", done).apply()
    }


    /**
     * A PIN exists when a non-blank hash is stored; clearPin removes the key, which makes this
     * false again.
     */
    fun hasPin(): Boolean = !prefs.getString("settingsPinHash", null).isNullOrBlank()

    /**
     * Only the hex digest of the PIN is stored, not the PIN itself.
     */
    fun setPin(pin: String) {
        prefs.edit().putString("settingsPinHash", sha256(pin)).apply()
    }

    fun clearPin() {
        prefs.edit().remove("settingsPinHash").apply()
    }

    /**
     * Hashes the given PIN the same way and compares the hex strings. With no stored hash, every
     * PIN fails.
     */
    fun verifyPin(pin: String): Boolean {
        val saved = prefs.getString("settingsPinHash", null) ?: return false
        return saved == sha256(pin)
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving a 64-character string. %02x on a
     * Byte prints its unsigned value, so a byte of -1 becomes "ff".
     */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    fun saveOpenAiKey(apiKey: String) {
        securePrefs.put("openAiKey", apiKey)
    }

    fun loadOpenAiKey(): String? = securePrefs.get("openAiKey")

    fun saveGeminiKey(apiKey: String) {
        securePrefs.put("geminiKey", apiKey)
    }

    fun loadGeminiKey(): String? = securePrefs.get("geminiKey")

    /**
     * The when must cover every ApiProvider, so adding a provider stops this from compiling until
     * a branch is added.
     */
    fun loadKey(provider: ApiProvider): String? = when (provider) {
        ApiProvider.OpenAI -> loadOpenAiKey()
        ApiProvider.Gemini -> loadGeminiKey()
    }

    /**
     * A stored day other than today means the counters are stale. A zeroed state for today is
     * returned without touching prefs, and the reset is stored only when recordApiUsage writes.
     * Example: a sendCount of 7 saved yesterday reads as 0 today.
     */
    fun loadApiUsage(nowMillis: Long = System.currentTimeMillis()): ApiUsageState {
        val today = formatDay(nowMillis)
        val savedDay = prefs.getString("apiUsageDay", "") ?: ""
        return if (savedDay != today) {
            ApiUsageState(dayKey = today)
        } else {
            ApiUsageState(
                dayKey = today,
                sendCount = prefs.getInt("apiUsageSendCount", 0),
                promptCharCount = prefs.getInt("apiUsagePromptCharCount", 0),
                estimatedInputYen = Double.fromBits(prefs.getLong("apiUsageEstimatedInputYenBits", 0L))
            )
        }
    }

    /**
     * Reads today's counters, adds to them and writes them back with today's key. The first send
     * of a new day starts from the zeroed state, so the stored count becomes 1 and the older
     * totals are overwritten. The same yen is also added to this provider's monthly estimate.
     */
    fun recordApiUsage(promptCharCount: Int, estimatedInputYen: Double, provider: ApiProvider, nowMillis: Long = System.currentTimeMillis()) {
        val current = loadApiUsage(nowMillis)
        prefs.edit()
            .putString("apiUsageDay", current.dayKey)
            .putInt("apiUsageSendCount", current.sendCount + 1)
            .putInt("apiUsagePromptCharCount", current.promptCharCount + promptCharCount)
            .putLong("apiUsageEstimatedInputYenBits", (current.estimatedInputYen + estimatedInputYen).toBits())
            .apply()
        addMonthlyEstimatedYen(estimatedInputYen, provider, nowMillis)
    }


    /**
     * Reads one provider's estimated yen for the month of nowMillis from the monthly history; 0.0
     * when the month or its key is missing.
     */
    fun loadMonthlyEstimatedYen(provider: ApiProvider, nowMillis: Long = System.currentTimeMillis()): Double {
        val month = formatMonth(nowMillis)
        return loadMonthlyHistoryMap().optJSONObject(month)?.optDouble(estYenKey(provider), 0.0) ?: 0.0
    }

    /** 両プロバイダー合計の推計。 */
    fun loadMonthlyEstimatedYen(nowMillis: Long = System.currentTimeMillis()): Double =
        loadMonthlyEstimatedYen(ApiProvider.OpenAI, nowMillis) + loadMonthlyEstimatedYen(ApiProvider.Gemini, nowMillis)

    /**
     * Creates the month record if absent, adds yen to the provider's field and rewrites the whole
     * history map.
     */
    fun addMonthlyEstimatedYen(yen: Double, provider: ApiProvider, nowMillis: Long = System.currentTimeMillis()) {
        val month = formatMonth(nowMillis)
        val map = loadMonthlyHistoryMap()
        val rec = monthRecord(map, month)
        rec.put(estYenKey(provider), rec.optDouble(estYenKey(provider), 0.0) + yen)
        saveMonthlyHistoryMap(map)
    }

    /**
     * Any provider other than Gemini is counted under the OpenAI key.
     */
    private fun estYenKey(provider: ApiProvider) =
        if (provider == ApiProvider.Gemini) "estGemini" else "estOpenAi"

    /**
     * Follows the same day-rollover rule as loadApiUsage, with its own day key.
     */
    fun loadTranscribeUsage(nowMillis: Long = System.currentTimeMillis()): TranscribeUsageState {
        val today = formatDay(nowMillis)
        val savedDay = prefs.getString("transcribeUsageDay", "") ?: ""
        return if (savedDay != today) {
            TranscribeUsageState(dayKey = today)
        } else {
            TranscribeUsageState(
                dayKey = today,
                usedSeconds = prefs.getInt("transcribeUsageSeconds", 0),
                estimatedYen = Double.fromBits(prefs.getLong("transcribeUsageYenBits", 0L))
            )
        }
    }

    /**
     * Transcription cost goes into the same per-provider monthly estimate as API input cost, so
     * the monthly estimate covers both.
     */
    fun recordTranscribeUsage(seconds: Int, estimatedYen: Double, provider: ApiProvider, nowMillis: Long = System.currentTimeMillis()) {
        val current = loadTranscribeUsage(nowMillis)
        prefs.edit()
            .putString("transcribeUsageDay", current.dayKey)
            .putInt("transcribeUsageSeconds", current.usedSeconds + seconds)
            .putLong("transcribeUsageYenBits", (current.estimatedYen + estimatedYen).toBits())
            .apply()
        addMonthlyEstimatedYen(estimatedYen, provider, nowMillis)
    }

    /**
     * The count is valid only for the day stored with it; any other day reads as 0.
     */
    fun loadDailyApiRequestCount(nowMillis: Long = System.currentTimeMillis()): Int {
        val today = formatDay(nowMillis)
        val savedDay = prefs.getString("dailyReqDay", "") ?: ""
        if (savedDay != today) return 0
        return prefs.getInt("dailyReqCount", 0)
    }

    /**
     * Example: a count of 5 stored for an earlier day reads as 0, so this stores 1 with today's
     * key.
     */
    fun incrementDailyApiRequestCount(nowMillis: Long = System.currentTimeMillis()) {
        val today = formatDay(nowMillis)
        val cur = loadDailyApiRequestCount(nowMillis)
        prefs.edit().putString("dailyReqDay", today).putInt("dailyReqCount", cur + 1).apply()
    }

    /**
     * Ids are compared as decimal strings against the stored list.
     */
    fun isChunkProcessed(chunkId: Long): Boolean {
        return chunkId.toString() in processedChunkIds()
    }

    /**
     * Adds an id only once. At most 400 ids are kept, dropping the oldest, so an id added 401
     * marks earlier is no longer recognised as processed.
     */
    fun markChunkProcessed(chunkId: Long) {
        val ids = processedChunkIds().toMutableList()
        if (chunkId.toString() in ids) return
        ids.add(chunkId.toString())
        val kept = if (ids.size > 400) ids.takeLast(400) else ids
        prefs.edit().putString("processedChunkIds", kept.joinToString(",")).apply()
    }

    /**
     * Stored as one comma-joined string. Blank pieces are dropped, so an empty preference gives an
     * empty list instead of one blank id.
     */
    private fun processedChunkIds(): List<String> =
        (prefs.getString("processedChunkIds", "") ?: "").split(",").filter { it.isNotBlank() }

    /**
     * A month without a record returns MonthlyUsage built from the month alone.
     */
    fun loadMonthlyUsage(nowMillis: Long = System.currentTimeMillis()): MonthlyUsage {
        val month = formatMonth(nowMillis)
        val rec = loadMonthlyHistoryMap().optJSONObject(month)
        return if (rec == null) MonthlyUsage(month)
        else MonthlyUsage(
            month = month,
            requestCount = rec.optInt("reqCount", 0),
            audioSeconds = rec.optInt("audioSec", 0),
            inputTokens = rec.optLong("inTok", 0L),
            outputTokens = rec.optLong("outTok", 0L),
            estimatedYen = rec.optDouble("usageYen", 0.0)
        )
    }

    /**
     * One call counts as one request. outTok takes output and thinking tokens together, so
     * outputTokens 200 and thinkingTokens 50 add 250.
     */
    fun addMonthlyUsage(audioSeconds: Int, usage: TokenUsage, estimatedYen: Double, nowMillis: Long = System.currentTimeMillis()) {
        val month = formatMonth(nowMillis)
        val map = loadMonthlyHistoryMap()
        val rec = monthRecord(map, month)
        rec.put("reqCount", rec.optInt("reqCount", 0) + 1)
        rec.put("audioSec", rec.optInt("audioSec", 0) + audioSeconds)
        rec.put("inTok", rec.optLong("inTok", 0L) + usage.inputTokens)
        rec.put("outTok", rec.optLong("outTok", 0L) + (usage.outputTokens + usage.thinkingTokens))
        rec.put("usageYen", rec.optDouble("usageYen", 0.0) + estimatedYen)
        saveMonthlyHistoryMap(map)
    }

    /**
     * Entries whose value is not an object are skipped. Sorting by the month string descending
     * gives newest first when keys are zero-padded YYYY-MM, because such strings sort like dates.
     */
    fun loadMonthlyHistory(): List<MonthlyUsageHistory> {
        val map = loadMonthlyHistoryMap()
        return map.keys().asSequence().mapNotNull { month ->
            val rec = map.optJSONObject(month) ?: return@mapNotNull null
            MonthlyUsageHistory(
                month = month,
                requestCount = rec.optInt("reqCount", 0),
                audioSeconds = rec.optInt("audioSec", 0),
                inputTokens = rec.optLong("inTok", 0L),
                outputTokens = rec.optLong("outTok", 0L),
                usageYen = rec.optDouble("usageYen", 0.0),
                estimatedYenOpenAi = rec.optDouble("estOpenAi", 0.0),
                estimatedYenGemini = rec.optDouble("estGemini", 0.0)
            )
        }.sortedByDescending { it.month }.toList()
    }

    /**
     * Runs the one-time legacy migration before reading, so imported figures are included. A
     * stored map that cannot be parsed is treated as empty.
     */
    private fun loadMonthlyHistoryMap(): JSONObject {
        migrateLegacyMonthlyIfNeeded()
        return runCatching {
            JSONObject(prefs.getString("monthlyHistory", "{}") ?: "{}")
        }.getOrDefault(JSONObject())
    }

    /**
     * Replaces the whole map, so callers must pass back the map they loaded and changed, or other
     * months are lost.
     */
    private fun saveMonthlyHistoryMap(map: JSONObject) {
        prefs.edit().putString("monthlyHistory", map.toString()).apply()
    }

    /**
     * Returns the existing month record, or inserts an empty one. Writes to the returned object
     * therefore change the map that is saved afterwards.
     */
    private fun monthRecord(map: JSONObject, month: String): JSONObject =
        map.optJSONObject(month) ?: JSONObject().also { map.put(month, it) }

    /** YYYY-MM を deltaMonths ずらす。 */
    private fun shiftMonthKey(month: String, deltaMonths: Int): String? {
        // Returns null for a key that is not two numeric parts joined by a dash.
        val parts = month.split("-")
        if (parts.size != 2) return null
        val year = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // clear() drops the current time fields, so only year, month and day 1 are set. Calendar
        // months are zero-based, hence m - 1. add rolls across years: month 1 shifted by -1 gives
        // month 12 of the year before.
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(year, m - 1, 1)
        cal.add(Calendar.MONTH, deltaMonths)
        return formatMonth(cal.timeInMillis)
    }

    /** デバッグ: 既存月別履歴のキーを months ずらす（実データ保持・月を遡らせる）。 */
    fun debugShiftMonthlyHistoryBack(months: Int = 1) {
        // Moves every month record to a key shifted back by the given number of months. Keys that
        // cannot be parsed keep their name, and values that are not objects are dropped, since
        // only object records are copied into out.
        val map = loadMonthlyHistoryMap()
        val out = JSONObject()
        val it = map.keys()
        while (it.hasNext()) {
            val k = it.next()
            val rec = map.optJSONObject(k) ?: continue
            val shifted = shiftMonthKey(k, -months) ?: k
            out.put(shifted, rec)
        }
        saveMonthlyHistoryMap(out)
    }

    /** デバッグ: 月別履歴に3ヶ月分のサンプルデータを投入（1ヶ月前・2ヶ月前・3ヶ月前）。 */
    fun debugSeedSampleMonths(nowMillis: Long = System.currentTimeMillis()) {
        // For i from 1 to 3, overwrites these fields in the record for i months before now with
        // values scaled by i. Two months back, for example, gets reqCount 20 and audioSec 1200.
        // Other fields in those records stay.
        val map = loadMonthlyHistoryMap()
        for (i in 1..3) {
            val key = shiftMonthKey(formatMonth(nowMillis), -i) ?: continue
            val rec = monthRecord(map, key)
            rec.put("reqCount", 10 * i)
            rec.put("audioSec", 600 * i)
            rec.put("inTok", 50_000L * i)
            rec.put("outTok", 30_000L * i)
            rec.put("usageYen", 12.3 * i)
            rec.put("estOpenAi", 8.0 * i)
            rec.put("estGemini", 4.0 * i)
            map.put(key, rec)
        }
        saveMonthlyHistoryMap(map)
    }

    /** デバッグ: 月別履歴を全消去。 */
    fun debugClearMonthlyHistory() {
        // Writes an empty map but leaves the migrated flag set, so legacy values are not imported
        // again.
        prefs.edit().putString("monthlyHistory", "{}").apply()
    }

    /** 既存の単月用キー(usageMonth/monthXxx/est系)を履歴に取り込む（1回のみ）。 */
    private fun migrateLegacyMonthlyIfNeeded() {
        // The flag makes this run once. It reads monthlyHistory directly instead of calling
        // loadMonthlyHistoryMap, because that method calls this one and would recurse.
        if (prefs.getBoolean("monthlyHistoryMigrated", false)) return
        val map = runCatching { JSONObject(prefs.getString("monthlyHistory", "{}") ?: "{}") }
            .getOrDefault(JSONObject())
        val umonth = prefs.getString("usageMonth", "") ?: ""
        // Legacy usage values fill only the fields the month record lacks, so figures already in
        // the history win.
        if (umonth.isNotBlank()) {
            val rec = map.optJSONObject(umonth) ?: JSONObject()
            if (!rec.has("reqCount")) rec.put("reqCount", prefs.getInt("monthReqCount", 0))
            if (!rec.has("audioSec")) rec.put("audioSec", prefs.getInt("monthAudioSec", 0))
            if (!rec.has("inTok")) rec.put("inTok", prefs.getLong("monthInTok", 0))
            if (!rec.has("outTok")) rec.put("outTok", prefs.getLong("monthOutTok", 0))
            if (!rec.has("usageYen")) rec.put("usageYen", Double.fromBits(prefs.getLong("monthUsageYenBits", 0L)))
            map.put(umonth, rec)
        }
        // The estimate month may differ from the usage month, so it is merged into its own record.
        val emonth = prefs.getString("estMonth", "") ?: ""
        if (emonth.isNotBlank()) {
            val rec = map.optJSONObject(emonth) ?: JSONObject()
            if (!rec.has("estOpenAi")) rec.put("estOpenAi", Double.fromBits(prefs.getLong("estMonthYenBits_openai", 0L)))
            if (!rec.has("estGemini")) rec.put("estGemini", Double.fromBits(prefs.getLong("estMonthYenBits_gemini", 0L)))
            map.put(emonth, rec)
        }
        // The map and the flag are written in one edit. The flag is set even when neither legacy
        // month was stored.
        prefs.edit().putString("monthlyHistory", map.toString()).putBoolean("monthlyHistoryMigrated", true).apply()
    }

    /** コストログに1件追加する（上限500件）。 */
    fun appendCostLog(entry: CostLogEntry) {
        // Appends to the stored JSON array; a missing or unparsable log starts a new array.
        var arr = runCatching { JSONArray(prefs.getString("costLog", "[]")) }.getOrDefault(JSONArray())
        arr.put(JSONObject()
            .put("t", entry.timeMillis)
            .put("model", entry.model)
            .put("kind", entry.kind)
            .put("audioSec", entry.audioSeconds)
            .put("inTok", entry.inputTokens)
            .put("outTok", entry.outputTokens)
            .put("thinkTok", entry.thinkingTokens)
            .put("ok", entry.success)
            .put("yen", entry.estimatedYen))
        // Keeps only the newest 500 entries: with 501 entries, indices 1 through 500 are copied
        // and index 0 is dropped.
        if (arr.length() > 500) {
            val trimmed = JSONArray()
            for (i in (arr.length() - 500) until arr.length()) trimmed.put(arr.get(i))
            arr = trimmed
        }
        prefs.edit().putString("costLog", arr.toString()).apply()
    }

    /**
     * Non-object entries are skipped, and missing fields read as 0, "" or false.
     */
    fun loadCostLog(): List<CostLogEntry> {
        val arr = runCatching { JSONArray(prefs.getString("costLog", "[]")) }.getOrDefault(JSONArray())
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(CostLogEntry(
                    timeMillis = o.optLong("t"),
                    model = o.optString("model"),
                    kind = o.optString("kind"),
                    audioSeconds = o.optInt("audioSec"),
                    inputTokens = o.optInt("inTok"),
                    outputTokens = o.optInt("outTok"),
                    thinkingTokens = o.optInt("thinkTok"),
                    success = o.optBoolean("ok"),
                    estimatedYen = o.optDouble("yen", 0.0)
                ))
            }
        }
    }

    /** 音声ファイルの保存先ディレクトリ。 */
    fun audioDir(): File = File(context.filesDir, "audio").apply { mkdirs() }

    /**
     * Saved log audio files begin with this prefix. deleteExpiredAudioFiles treats files without
     * it as temporary, and the retention methods look only at files with it.
     */
    companion object { const val AUDIO_LOG_PREFIX = "log_" }

    /**
     * The backup holds logs, daily logs, roles, purposes, vocabulary and AI answers. Settings,
     * usage counters, API keys and audio files are not included, and log entries omit
     * audioFilePath and audioMarks.
     */
    fun buildBackupJson(): String {
        val root = JSONObject()
        root.put("app", "AITalkNotes")
        root.put("backupVersion", 1)
        root.put("exportedAt", System.currentTimeMillis())

        val logs = loadLogs().map { log ->
            JSONObject()
                .put("id", log.id)
                .put("startMillis", log.startMillis)
                .put("endMillis", log.endMillis)
                .put("text", log.text)
                .put("important", log.important)
                .put("trashed", log.trashed)
                .put("aiSent", log.aiSent)
                .put("importedFrom", log.importedFrom ?: "")
                .put("source", log.source)
                .put("importedOriginalMillis", log.importedOriginalMillis ?: 0L)
                .put("createdAtMillis", log.createdAtMillis)
                .put("updatedAtMillis", log.updatedAtMillis)
        }
        root.put("fiveMinuteLogs", JSONArray(JSONArray(logs).toString()))

        val dailyLogs = loadDailyLogs().map { entry ->
            JSONObject()
                .put("id", entry.id)
                .put("dayKey", entry.dayKey)
                .put("startMillis", entry.startMillis)
                .put("endMillis", entry.endMillis)
                .put("timeRange", entry.timeRange)
                .put("text", entry.text)
                .put("createdAtMillis", entry.createdAtMillis)
                .put("updatedAtMillis", entry.updatedAtMillis)
        }
        root.put("dailyLogs", JSONArray(dailyLogs))

        val rolesArray = JSONArray()
        // loadRoles and loadPurposes may write seeded or migrated data to disk while the backup is
        // being built.
        loadRoles().forEach { role ->
            rolesArray.put(JSONObject().put("id", role.id).put("name", role.name).put("description", role.description))
        }
        root.put("roles", rolesArray)

        val purposesArray = JSONArray()
        loadPurposes().forEach { purpose ->
            purposesArray.put(JSONObject().put("id", purpose.id).put("name", purpose.name).put("instruction", purpose.instruction))
        }
        root.put("purposes", purposesArray)

        val vocab = loadVocabulary()
        root.put("vocabulary", JSONObject()
            .put("industryId", vocab.industryId)
            .put("customTerms", JSONArray(vocab.customTerms)))

        val aiAnswersArray = JSONArray()
        loadAiAnswers().forEach { answer ->
            aiAnswersArray.put(
                JSONObject()
                    .put("id", answer.id)
                    .put("createdAtMillis", answer.createdAtMillis)
                    .put("targetTime", answer.targetTime)
                    .put("role", answer.role)
                    .put("purpose", answer.purpose)
                    .put("responseStyle", answer.responseStyle)
                    .put("question", answer.question)
                    .put("body", answer.body)
                    .put("trashed", answer.trashed)
            )
        }
        root.put("aiAnswers", aiAnswersArray)

        return root.toString(2)
    }

    /**
     * Exports daily logs only, as plain text: days newest first, and the entries of each day by
     * startMillis.
     */
    fun buildReadableText(): String {
        val out = StringBuilder()
        out.appendLine("AI Talk Notes ログエクスポート")
        out.appendLine("出力日時: ${formatDay(System.currentTimeMillis())} ${formatTime(System.currentTimeMillis())}")
        out.appendLine()
        loadDailyLogs()
            .groupBy { it.dayKey }
            .toSortedMap(compareByDescending { it })
            .forEach { (dayKey, entries) ->
                out.appendLine("=== $dayKey ===")
                entries.sortedBy { it.startMillis }.forEach { entry ->
                    out.appendLine("【${entry.timeRange}】")
                    out.appendLine(entry.text)
                    out.appendLine()
                }
            }
        return out.toString()
    }

    /**
     * Only log and daily-log counts are fields here; the number of added AI answers appears only
     * inside message.
     */
    data class RestoreResult(val addedLogs: Int, val addedDailyLogs: Int, val ok: Boolean, val message: String)

    /**
     * バックアップJSONから復元する。既存データを消さず、id重複は追加しない（統合）。
     * 形式が不正な場合は ok=false。
     */
    fun restoreFromBackupJson(json: String): RestoreResult {
        /**
         * Any exception, including invalid JSON, ends in the catch with ok false. The early return
         * for a document with neither log array happens before anything is written.
         */
        return try {
            val root = JSONObject(json)
            if (!root.has("fiveMinuteLogs") && !root.has("dailyLogs")) {
                return RestoreResult(0, 0, false, "このファイルはAI Talk Notesのバックアップではないようです。")
            }
            var addedLogs = 0
            val logs = loadLogs().toMutableList()
            // Merges by id. Existing records stay unchanged, and incoming ones with a blank or
            // already present id are skipped. Each added id joins the set, so duplicates inside
            // the backup itself are added once.
            val logIds = logs.map { it.id }.toMutableSet()
            root.optJSONArray("fiveMinuteLogs")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // 壊れた要素は読み飛ばす
                    runCatching {
                        // Each element runs in its own runCatching, so a non-object element is
                        // skipped without stopping the rest.
                        val it = arr.getJSONObject(i)
                        val id = it.optString("id")
                        if (id.isNotBlank() && id !in logIds) {
                            logs.add(FiveMinuteLog(
                                id = id,
                                startMillis = it.optLong("startMillis"),
                                endMillis = it.optLong("endMillis"),
                                text = it.optString("text"),
                                important = it.optBoolean("important"),
                                trashed = it.optBoolean("trashed"),
                                aiSent = it.optBoolean("aiSent"),
                                importedFrom = it.optString("importedFrom").ifBlank { null },
                                source = it.optString("source"),
                                importedOriginalMillis = it.optLong("importedOriginalMillis", 0L).takeIf { v -> v > 0 },
                                createdAtMillis = it.optLong("createdAtMillis", System.currentTimeMillis()),
                                updatedAtMillis = it.optLong("updatedAtMillis", System.currentTimeMillis())
                            ))
                            logIds.add(id); addedLogs++
                        }
                    }
                }
            }
            // Logs are saved before daily logs are read. If a later step throws, the catch reports
            // failure while the logs already written stay on disk.
            saveLogs(logs)

            var addedDaily = 0
            val daily = loadDailyLogs().toMutableList()
            val dailyIds = daily.map { it.id }.toMutableSet()
            root.optJSONArray("dailyLogs")?.let { arr ->
                for (i in 0 until arr.length()) {
                    runCatching {
                        val it = arr.getJSONObject(i)
                        val id = it.optString("id")
                        if (id.isNotBlank() && id !in dailyIds) {
                            // A blank or missing dayKey is rebuilt from startMillis with
                            // formatDay.
                            val start = it.optLong("startMillis")
                            daily.add(DailyLogEntry(
                                id = id,
                                dayKey = it.optString("dayKey").ifBlank { formatDay(start) },
                                startMillis = start,
                                endMillis = it.optLong("endMillis"),
                                timeRange = it.optString("timeRange"),
                                text = it.optString("text"),
                                createdAtMillis = it.optLong("createdAtMillis", System.currentTimeMillis()),
                                updatedAtMillis = it.optLong("updatedAtMillis", System.currentTimeMillis())
                            ))
                            dailyIds.add(id); addedDaily++
                        }
                    }
                }
            }
            // saveDailyLogs re-sorts the merged list by dayKey and endMillis.
            saveDailyLogs(daily)

            var addedAi = 0
            val aiAnswers = loadAiAnswers().toMutableList()
            val aiIds = aiAnswers.map { it.id }.toMutableSet()
            root.optJSONArray("aiAnswers")?.let { arr ->
                for (i in 0 until arr.length()) {
                    runCatching {
                        val it = arr.getJSONObject(i)
                        val id = it.optString("id")
                        if (id.isNotBlank() && id !in aiIds) {
                            aiAnswers.add(
                                SavedAiAnswer(
                                    id = id,
                                    createdAtMillis = it.optLong("createdAtMillis", System.currentTimeMillis()),
                                    targetTime = it.optString("targetTime"),
                                    role = it.optString("role"),
                                    purpose = it.optString("purpose"),
                                    responseStyle = it.optString("responseStyle"),
                                    question = it.optString("question"),
                                    body = it.optString("body"),
                                    trashed = it.optBoolean("trashed", false)
                                )
                            )
                            aiIds.add(id); addedAi++
                        }
                    }
                }
            }
            // saveAiAnswers keeps only the newest 300, so restored answers beyond that are dropped
            // even though they were counted.
            saveAiAnswers(aiAnswers)

            // ok is true even when nothing was added, for example when the same backup is restored
            // twice; every count then reads 0.
            RestoreResult(addedLogs, addedDaily, true,
                "復元しました。5分ログ ${addedLogs}件、1日ログ ${addedDaily}件、AI回答 ${addedAi}件を追加しました。")
        } catch (t: Throwable) {
            RestoreResult(0, 0, false, "復元に失敗しました。ファイルが壊れているか、形式が異なります。")
        }
    }

    /** 48時間を超えた一時音声ファイルを削除する（保存済み log_* は対象外）。 */
    fun deleteExpiredAudioFiles(nowMillis: Long = System.currentTimeMillis()): Int {
        // Only direct files in the audio directory are examined; directories are skipped.
        var deleted = 0
        audioDir().listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            if (f.name.startsWith(AUDIO_LOG_PREFIX)) return@forEach // 保存済みログ音声は削除しない
            // 48 hours is 172,800,000 ms, measured from each file's lastModified time.
            if (nowMillis - f.lastModified() > 48L * 60 * 60 * 1000) {
                if (f.delete()) deleted++
            }
        }
        return deleted
    }

    /** あるログに紐づく保存済み音声ファイル（log_*.m4a）。 */
    fun audioFileForLog(logId: String): File = File(audioDir(), AUDIO_LOG_PREFIX + logId + ".m4a")

    /**
     * Only files carrying AUDIO_LOG_PREFIX count as saved audio, so temporary files are ignored
     * for size and retention.
     */
    private fun savedAudioFiles(): List<File> =
        audioDir().listFiles()?.filter { it.isFile && it.name.startsWith(AUDIO_LOG_PREFIX) } ?: emptyList()

    fun audioTotalBytes(): Long = savedAudioFiles().sumOf { it.length() }

    /** 指定ログの保存済み音声を削除する。 */
    fun deleteAudioForLog(logId: String) {
        // Any failure, such as a file that does not exist, is ignored.
        runCatching { audioFileForLog(logId).delete() }
    }

    /** 保存済み音声をすべて削除する。 */
    fun deleteAllSavedAudio(): Int {
        var n = 0
        // Counts only files whose delete call returned true.
        savedAudioFiles().forEach { if (it.delete()) n++ }
        return n
    }

    /** 保存上限（日数・容量）を超えた保存済み音声を削除する。 */
    fun enforceAudioRetention(retentionDays: Int, maxTotalMb: Int, nowMillis: Long = System.currentTimeMillis()): Int {
        var deleted = 0
        // Zero or negative retentionDays removes all saved audio. loadSettings defaults
        // audioRetentionDays to 0, so under that default every call clears saved audio.
        if (retentionDays <= 0) return deleteAllSavedAudio()
        // Example: 7 days gives 604,800,000 ms. The Long literal keeps the product from
        // overflowing Int.
        val limitMs = retentionDays * 86_400_000L
        savedAudioFiles().forEach { f ->
            if (nowMillis - f.lastModified() > limitMs) { if (f.delete()) deleted++ }
        }
        // Example: 500 MB is 524,288,000 bytes, computed in Long.
        val maxBytes = maxTotalMb * 1024L * 1024L
        // Recomputed after the age pass, so files deleted there no longer count toward the total.
        var total = audioTotalBytes()
        if (total > maxBytes) {
            // 古い順に削除して maxTotalMb 以下にする
            savedAudioFiles().sortedBy { it.lastModified() }.forEach { f ->
                if (total > maxBytes) {
                    // Oldest files by lastModified go first until the total is at or below
                    // maxBytes. A file that fails to delete leaves the total unchanged, so the
                    // next one is tried. With 600 MB stored and a 500 MB limit, old files are
                    // removed until at least 100 MB is freed.
                    val sz = f.length()
                    if (f.delete()) { deleted++; total -= sz }
                }
            }
        }
        // Counts files removed by both the age pass and the size pass.
        return deleted
    }
}
