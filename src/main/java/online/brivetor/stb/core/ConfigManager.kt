/*
 * Holds the set-top box settings, the last and previous watched channel, and the active
 * translation table as state flows, backed by JSON files in two directories. Call load() after
 * construction to replace the defaults with stored values. updateSettings and toggleFavorite
 * normalize values, publish them and write settings.json at once. recordWatchedChannel updates
 * channel state immediately but writes last_channel.json from a delayed job on ioScope, and
 * flushLastChannel can force that write. Both files are written to a temp file and then renamed,
 * with a direct overwrite if the rename fails.
 */
package online.brivetor.stb.core

import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ConfigManager(
    private val configDir: File,
    private val dataDir: File,
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) {
    val settingsFile: File get() = File(configDir, "settings.json")
    val lastChannelFile: File get() = File(dataDir, "last_channel.json")
    val epgDbFile: File get() = File(dataDir, "epg.db")
    val cachedM3uFile: File get() = File(dataDir, "playlist.m3u8")

    /**
     * Any system language other than Russian falls back to "de", so "en" becomes "de".
     */
    private val defaultLang: String = if (Locale.getDefault().language.lowercase(Locale.ROOT) == "ru") "ru" else "de"

    private val _settings = MutableStateFlow(StbSettings(language = defaultLang))
    val settings: StateFlow<StbSettings> = _settings.asStateFlow()

    private val _lastChannel = MutableStateFlow(LastChannelState())
    val lastChannel: StateFlow<LastChannelState> = _lastChannel.asStateFlow()

    /**
     * Starts with the default language's strings so that tr works before load(); load and language
     * changes replace the whole map.
     */
    private val _translations = MutableStateFlow(I18n.stringsFor(defaultLang))
    val translations: StateFlow<Map<String, String>> = _translations.asStateFlow()

    init {
        configDir.mkdirs()
        dataDir.mkdirs()
    }

    fun load() {
        loadSettings()
        loadLastChannel()
        // Translations are set here again because loadSettings only sets them when it succeeds, so
        // a missing settings.json still gets the default table.
        _translations.value = I18n.stringsFor(_settings.value.language)
    }

    private fun loadSettings() {
        val file = settingsFile
        // A missing or unreadable file leaves the defaults untouched, and a JSON error is
        // swallowed below, so a corrupt file acts like no file.
        if (!file.exists() || !file.canRead()) return
        try {
            val json = JSONObject(file.readText())
            // Unknown values fall back to the locale default, so "en" on a Russian system becomes
            // "ru".
            val lang = json.optString("language", defaultLang).let { if (it in listOf("ru", "de")) it else defaultLang }
            val epgUrl = json.optString("epgUrl", "").trim()
            val favsArr = json.optJSONArray("favorites")
            val favs = mutableListOf<String>()
            if (favsArr != null) {
                for (i in 0 until favsArr.length()) {
                    val favStr = favsArr.optString(i, "")
                    // Skips empty entries and duplicates and keeps first-seen order, so
                    // ["a","","a","b"] becomes ["a","b"].
                    if (favStr.isNotEmpty() && !favs.contains(favStr)) {
                        favs.add(favStr)
                    }
                }
            }
            val bufProf = json.optString("bufferProfile", "normal").let { if (it in listOf("low", "normal", "high", "max")) it else "normal" }
            val fpsMode = json.optString("fpsAdaptionMode", "seamless").let { if (it in listOf("off", "seamless", "full")) it else "seamless" }
            val engType = json.optString("playerEngineType", "exoplayer").let { if (it in listOf("exoplayer", "mpv")) it else "exoplayer" }

            // Numeric fields are clamped to the same ranges updateSettings uses, so catchupDays 45
            // becomes 30, uiScaleLevel -9 becomes -4 and epgTimeOffsetMinutes 900 becomes 720.
            _settings.value = StbSettings(
                m3uUrl = json.optString("m3uUrl", "").trim(),
                epgUrl = epgUrl,
                updateIntervalHours = json.optInt("updateIntervalHours", 12),
                catchupEnabled = json.optBoolean("catchupEnabled", true),
                catchupDays = json.optInt("catchupDays", 7).coerceIn(1, 30),
                cecEnabled = json.optBoolean("cecEnabled", true),
                language = lang,
                aspectMode = json.optString("aspectMode", "original"),
                uiScaleLevel = json.optInt("uiScaleLevel", 0).coerceIn(-4, 2),
                bufferProfile = bufProf,
                liveStreamPrebuffer = json.optBoolean("liveStreamPrebuffer", true),
                fpsAdaptionMode = fpsMode,
                playerEngineType = engType,
                hdmiPassthrough = json.optBoolean("hdmiPassthrough", false),
                localTimeshiftEnabled = json.optBoolean("localTimeshiftEnabled", false),
                epgTimeOffsetMinutes = json.optInt("epgTimeOffsetMinutes", 0).coerceIn(-12 * 60, 12 * 60),
                favorites = favs,
            )
            _translations.value = I18n.stringsFor(lang)
        } catch (e: Exception) {
            // パース失敗時はデフォルト状態のまま維持
        }
    }

    /**
     * Writes the current snapshot and returns false if the write fails; in-memory settings are not
     * rolled back.
     */
    fun saveSettings(): Boolean {
        val s = _settings.value
        val json = JSONObject()
        json.put("m3uUrl", s.m3uUrl)
        json.put("epgUrl", s.epgUrl)
        json.put("updateIntervalHours", s.updateIntervalHours)
        json.put("catchupEnabled", s.catchupEnabled)
        json.put("catchupDays", s.catchupDays)
        json.put("cecEnabled", s.cecEnabled)
        json.put("language", s.language)
        json.put("aspectMode", s.aspectMode)
        json.put("uiScaleLevel", s.uiScaleLevel)
        json.put("bufferProfile", s.bufferProfile)
        json.put("liveStreamPrebuffer", s.liveStreamPrebuffer)
        json.put("fpsAdaptionMode", s.fpsAdaptionMode)
        json.put("playerEngineType", s.playerEngineType)
        json.put("hdmiPassthrough", s.hdmiPassthrough)
        json.put("localTimeshiftEnabled", s.localTimeshiftEnabled)
        json.put("epgTimeOffsetMinutes", s.epgTimeOffsetMinutes)
        json.put("favorites", JSONArray(s.favorites))
        return writeAtomicJson(settingsFile, json)
    }

    private fun loadLastChannel() {
        val file = lastChannelFile
        if (!file.exists() || !file.canRead()) return
        try {
            val json = JSONObject(file.readText())
            val lastId = json.optString("lastChannelId", "")
            // Numbers below 1 become 1, and absent prev fields copy the last values, so "previous
            // channel" lands on the same channel.
            val lastNum = json.optInt("lastChannelNumber", 1).coerceAtLeast(1)
            val prevId = json.optString("prevChannelId", lastId)
            val prevNum = json.optInt("prevChannelNumber", lastNum).coerceAtLeast(1)
            _lastChannel.value = LastChannelState(lastId, lastNum, prevId, prevNum)
        } catch (e: Exception) {
            // 障害発生時はスキップ
        }
    }

    /**
     * Only the newest pending delayed flush is kept; recordWatchedChannel cancels the older one.
     */
    private var debounceJob: Job? = null
    private var lastChannelDirty = false

    /**
     * Does nothing when nothing changed. The dirty flag clears only after a successful write of the
     * latest channel, so a failed write, or a change made while writing, is written by the next flush.
     */
    fun flushLastChannel() {
        if (!lastChannelDirty) return
        val lc = _lastChannel.value
        val json = JSONObject()
        json.put("lastChannelId", lc.lastChannelId)
        json.put("lastChannelNumber", lc.lastChannelNumber)
        json.put("prevChannelId", lc.prevChannelId)
        json.put("prevChannelNumber", lc.prevChannelNumber)
        // Comparing with the snapshot detects a recordWatchedChannel that replaced the state
        // during the write; the flag then stays set for the next flush.
        if (writeAtomicJson(lastChannelFile, json) && _lastChannel.value == lc) {
            lastChannelDirty = false
        }
    }

    fun recordWatchedChannel(channelId: String, channelNumber: Int) {
        // Non-positive numbers are ignored, and recording the current channel again does nothing,
        // so prev is not overwritten with itself and no write is scheduled.
        if (channelNumber <= 0) return
        val cur = _lastChannel.value
        if (cur.lastChannelId == channelId && cur.lastChannelNumber == channelNumber) return

        // The old current channel moves into prev; when no last id or positive number is stored
        // yet, prev mirrors the new channel.
        _lastChannel.value = LastChannelState(
            lastChannelId = channelId,
            lastChannelNumber = channelNumber,
            prevChannelId = if (cur.lastChannelId.isNotEmpty()) cur.lastChannelId else channelId,
            prevChannelNumber = if (cur.lastChannelNumber > 0) cur.lastChannelNumber else channelNumber,
        )
        lastChannelDirty = true

        // Cancelling restarts the wait, so zapping through several channels produces one write 5 s
        // after the last change.
        debounceJob?.cancel()
        debounceJob = ioScope.launch {
            delay(5000) // 5秒間のデバウンス
            flushLastChannel()
        }
    }

    fun updateSettings(transform: (StbSettings) -> StbSettings) {
        val next = transform(_settings.value)
        // Uses the same normalization as loadSettings, except that any language other than "ru"
        // becomes "de" regardless of system locale.
        val clean = next.copy(
            m3uUrl = next.m3uUrl.trim(),
            epgUrl = next.epgUrl.trim(),
            catchupDays = next.catchupDays.coerceIn(1, 30),
            language = if (next.language == "ru") "ru" else "de",
            uiScaleLevel = next.uiScaleLevel.coerceIn(-4, 2),
            bufferProfile = next.bufferProfile.let { if (it in listOf("low", "normal", "high", "max")) it else "normal" },
            fpsAdaptionMode = next.fpsAdaptionMode.let { if (it in listOf("off", "seamless", "full")) it else "seamless" },
            playerEngineType = next.playerEngineType.let { if (it in listOf("exoplayer", "mpv")) it else "exoplayer" },
            epgTimeOffsetMinutes = next.epgTimeOffsetMinutes.coerceIn(-12 * 60, 12 * 60),
        )
        val previousLanguage = _settings.value.language
        _settings.value = clean
        // The table is rebuilt only on a real language change.
        if (previousLanguage != clean.language) {
            _translations.value = I18n.stringsFor(clean.language)
        }
        // The save result is ignored, so after a failed write the new settings live only in
        // memory.
        saveSettings()
    }

    fun toggleFavorite(channelKey: String): Boolean {
        if (channelKey.isEmpty()) return false
        val current = _settings.value.favorites.toMutableList()
        // removeAll also clears any duplicate copies of the key.
        val isNowFav = if (current.contains(channelKey)) {
            current.removeAll { it == channelKey }
            false
        } else {
            current.add(channelKey)
            true
        }
        // Goes through updateSettings, so every toggle also writes settings.json.
        updateSettings { it.copy(favorites = current) }
        return isNowFav
    }

    fun isFavorite(channelKey: String): Boolean {
        return _settings.value.favorites.contains(channelKey)
    }

    fun hasValidM3u(): Boolean {
        val url = _settings.value.m3uUrl
        if (url.isEmpty()) return false
        return try {
            val parsed = URI(url)
            val scheme = parsed.scheme?.lowercase() ?: ""
            // http, https and file schemes pass without a reachability check; otherwise the string
            // is taken as a local path, so "/sdcard/list.m3u" passes only if that file exists.
            scheme == "http" || scheme == "https" || scheme == "file" || File(url).exists()
        } catch (e: Exception) {
            // Strings that are not valid URI syntax, such as a path with spaces, fall back to the
            // file check.
            File(url).exists()
        }
    }

    /**
     * A missing key returns the key itself.
     */
    fun tr(key: String): String = _translations.value[key] ?: key

    private fun writeAtomicJson(target: File, json: JSONObject): Boolean {
        return try {
            // Recreates the directories in case they were removed after construction.
            configDir.mkdirs()
            dataDir.mkdirs()
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(json.toString(2))
            // If the rename fails, the target is written directly and the temp file is removed.
            if (!tmp.renameTo(target)) {
                target.writeText(json.toString(2))
                tmp.delete()
            }
            true
        } catch (e: Exception) {
            // Any exception during the write is reported as false.
            false
        }
    }
}
