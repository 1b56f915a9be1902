/*
 * Turns M3U playlist text into a list of ChannelInfo. The text can come from a string, a UTF-8
 * stream, a local file or an HTTP(S) download. parseReader reads line by line and keeps one
 * MutableChannel under construction. An #EXTINF line fills that channel through parseExtInfLine,
 * which splits the title off at findTitleComma and passes the attribute part to parseAttributes.
 * #EXTM3U attributes become playlist-wide catchup and shift defaults, and the next non-directive
 * line completes the channel. fetchAndCache routes local paths through parseFile and http(s) URLs
 * through OkHttp, and it writes the cache only after parsing has produced at least one channel.
 */
package online.brivetor.stb.core

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Zero-regex M3U/M3U8 parser.
 * Reads tvg-id, tvg-name, tvg-logo, group-title, tvg-shift, catchup-days and similar attributes.
 * Handles double-quoted, single-quoted and unquoted attribute values.
 * Uses a char scanner instead of regex.
 */
object M3uParser {

    /**
     * Returns the index of the first comma outside single or double quotes, or -1.
     */
    private fun findTitleComma(line: String): Int {
        // A quote character inside the other kind of quote is literal. For `tvg-name="A, B",Title`
        // the comma inside the double quotes is skipped, and the index returned is that of the
        // comma before Title.
        var inDoubleQuote = false
        var inSingleQuote = false
        for (i in line.indices) {
            val ch = line[i]
            when (ch) {
                '"' -> if (!inSingleQuote) inDoubleQuote = !inDoubleQuote
                '\'' -> if (!inDoubleQuote) inSingleQuote = !inSingleQuote
                ',' -> if (!inDoubleQuote && !inSingleQuote) return i
                else -> { }
            }
        }
        // Also reached when a quote is never closed, since every later comma then counts as
        // quoted.
        return -1
    }

    // ── Internal mutable channel ────────────────────────────────────

    private data class MutableChannel(
        var number: Int = 0,
        var id: String = "",
        var name: String = "",
        var tvgId: String = "",
        var tvgName: String = "",
        var logoUrl: String = "",
        var group: String = "",
        var streamUrl: String = "",
        var catchup: String = "",
        var catchupSource: String = "",
        var catchupDays: Int = 0,
        var tvgShiftMinutes: Int = 0,
        var hasExplicitShift: Boolean = false
    ) {
        /**
         * hasExplicitShift is left out because it only matters while parsing, where it tells an
         * explicit zero shift apart from no shift at all.
         */
        fun toImmutable() = ChannelInfo(
            number, id, name, tvgId, tvgName, logoUrl,
            group, streamUrl, catchup, catchupSource, catchupDays, tvgShiftMinutes
        )
    }

    // ── Fast attribute scanner ──────────────────────────────────────

    private fun parseAttributes(attrSection: String, info: MutableChannel) {
        // Pairs are separated by whitespace. Unknown keys are ignored, and a repeated key
        // overwrites the earlier value.
        var i = 0
        val n = attrSection.length

        while (i < n) {
            while (i < n && attrSection[i].isWhitespace()) i++
            if (i >= n) break

            val keyStart = i
            while (i < n && attrSection[i] != '=' && !attrSection[i].isWhitespace()) i++
            val key = attrSection.substring(keyStart, i).lowercase()

            // A token with no '=' is dropped, and i is already past it. For `foo tvg-id=x`, foo is
            // skipped and tvg-id is still read.
            if (i >= n || attrSection[i] != '=') continue
            i++ // skip '='

            var value: String
            if (i < n && (attrSection[i] == '"' || attrSection[i] == '\'')) {
                val quote = attrSection[i]; i++
                val valStart = i
                // An unclosed quote makes the value run to the end of the section.
                while (i < n && attrSection[i] != quote) i++
                value = attrSection.substring(valStart, i)
                if (i < n) i++ // skip closing quote
            } else {
                val valStart = i
                // An unquoted value stops at whitespace, so `group-title=News Sports` stores
                // "News", and "Sports" is then skipped as a token without '='.
                while (i < n && !attrSection[i].isWhitespace()) i++
                value = attrSection.substring(valStart, i)
            }

            val trimmed = value.trim()
            when (key) {
                "tvg-id" -> info.tvgId = trimmed
                "tvg-name" -> info.tvgName = trimmed
                "tvg-logo" -> info.logoUrl = trimmed
                "group-title" -> info.group = trimmed
                "catchup" -> info.catchup = trimmed.lowercase()
                "catchup-source" -> info.catchupSource = trimmed
                "catchup-days", "tvg-rec", "timeshift" -> {
                    // Non-numeric, zero or negative values leave the field unchanged. The three
                    // keys share one field, so the last positive one wins.
                    trimmed.toIntOrNull()?.let { if (it > 0) info.catchupDays = it }
                }
                "tvg-shift", "x-tvg-shift" -> {
                    // Hours may use a decimal comma and are rounded to whole minutes, then clamped
                    // to ±12 hours. For example, "-1,5" gives -90, "2.25" gives 135, and "20" is
                    // clamped to 720.
                    trimmed.replace(',', '.').toDoubleOrNull()?.let { hrs ->
                        info.tvgShiftMinutes = Math.rint(hrs * 60.0).toInt().coerceIn(-720, 720)
                        // Set only when a number parsed, so an explicit "0" later beats a non-zero
                        // header default.
                        info.hasExplicitShift = true
                    }
                }
            }
        }
    }

    // ── Channel builder ─────────────────────────────────────────────

    private fun parseExtInfLine(line: String, info: MutableChannel) {
        // For "#EXTINF:-1 tvg-id=x,Name" the payload is "-1 tvg-id=x,Name".
        val colonPos = line.indexOf(':')
        val payload = if (colonPos >= 0) line.substring(colonPos + 1) else line

        val commaPos = findTitleComma(payload)
        val headerPart = if (commaPos >= 0) {
            // The title is everything after the first unquoted comma, so any commas in the title
            // itself are kept.
            info.name = payload.substring(commaPos + 1).trim()
            payload.substring(0, commaPos)
        } else {
            payload
        }

        // Find first whitespace in headerPart
        val spacePos = headerPart.indices.firstOrNull { headerPart[it].isWhitespace() } ?: -1
        // Attributes start after the first whitespace, past the duration token. "-1,Name" has
        // none, so no attributes are read.
        if (spacePos >= 0) {
            parseAttributes(headerPart.substring(spacePos + 1), info)
        }

        // The id prefers tvg-id, then tvg-name, then the title. All three may be empty here, in
        // which case parseReader fills in both name and id when the URL line arrives.
        if (info.name.isEmpty()) info.name = info.tvgName
        info.id = when {
            info.tvgId.isNotEmpty() -> info.tvgId
            info.tvgName.isNotEmpty() -> info.tvgName
            else -> info.name
        }
    }

    // ── Public API ──────────────────────────────────────────────────

    /** Parse from an M3U string already in memory. */
    fun parseContent(content: String): List<ChannelInfo> {
        return parseReader(BufferedReader(StringReader(content)))
    }

    /** Parse from a UTF-8 InputStream. */
    fun parseStream(inputStream: InputStream): List<ChannelInfo> {
        return parseReader(BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)))
    }

    /** Parse from a local file. */
    fun parseFile(file: File): List<ChannelInfo> {
        // A missing or unreadable file yields an empty list, which fetchAndCache reports as no
        // channels found.
        if (!file.exists() || !file.canRead()) return emptyList()
        // use closes the file stream once parsing has finished.
        return file.inputStream().use { parseStream(it) }
    }

    // ── Core streaming parser (single pass) ─────────────────────────

    private fun parseReader(reader: BufferedReader): List<ChannelInfo> {
        val channels = ArrayList<ChannelInfo>(256)

        // Playlist-wide defaults from #EXTM3U header
        val headerDefaults = MutableChannel()
        // Replaced at every #EXTINF, so an #EXTINF with no URL line before the next one is
        // discarded.
        var current = MutableChannel()
        var hasPendingExtInf = false
        // Cleared each time a channel is emitted, so it never carries over to the following
        // channel.
        var pendingExtGrp = ""  // #EXTGRP seen before #EXTINF
        var channelNum = 1

        // forEachLine reads to the end and closes the reader.
        reader.forEachLine { rawLine ->
            val line = rawLine.trim()

            // 1) Skip empty lines
            if (line.isEmpty()) return@forEachLine

            // 2) #EXTM3U header
            if (line.startsWith("#EXTM3U", ignoreCase = true)) {
                // Only catchup, catchup-source, catchup-days and the shift taken from these header
                // attributes are applied to channels later.
                val sp = line.indexOf(' ')
                if (sp > 0) parseAttributes(line.substring(sp + 1), headerDefaults)
                return@forEachLine
            }

            // 3) #EXTINF — parse attributes into current MutableChannel
            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                current = MutableChannel()
                parseExtInfLine(line, current)
                // Header defaults fill only fields the #EXTINF left empty. A catchupDays of 0
                // counts as unset.
                if (current.catchup.isEmpty()) current.catchup = headerDefaults.catchup
                if (current.catchupSource.isEmpty()) current.catchupSource = headerDefaults.catchupSource
                if (current.catchupDays == 0) current.catchupDays = headerDefaults.catchupDays
                if (!current.hasExplicitShift && headerDefaults.hasExplicitShift) {
                    current.tvgShiftMinutes = headerDefaults.tvgShiftMinutes
                }
                // apply pending #EXTGRP if it came before #EXTINF
                if (pendingExtGrp.isNotEmpty() && current.group.isEmpty()) {
                    current.group = pendingExtGrp
                }
                hasPendingExtInf = true
                return@forEachLine
            }

            // 4) #EXTGRP — group tag for current channel
            if (line.startsWith("#EXTGRP:", ignoreCase = true)) {
                // 8 is the length of "#EXTGRP:".
                val grp = line.substring(8).trim()
                // After an #EXTINF with no group yet, the group goes straight onto the channel.
                // Otherwise it waits for the next #EXTINF, but it is dropped if the current
                // channel completes first.
                if (hasPendingExtInf && current.group.isEmpty()) {
                    current.group = grp
                } else {
                    pendingExtGrp = grp
                }
                return@forEachLine
            }

            // 5) Other directives — ignore
            if (line.startsWith("#")) return@forEachLine

            // 6) URL line — only if we have pending #EXTINF
            if (hasPendingExtInf) {
                // The trimmed line is taken as the URL verbatim. URL lines with no preceding
                // #EXTINF are ignored.
                current.streamUrl = line
                // Numbers run from 1 in the order channels are emitted, not the order of #EXTINF
                // lines.
                current.number = channelNum++
                if (current.name.isEmpty()) current.name = "Channel ${current.number}"
                if (current.id.isEmpty()) current.id = current.name
                // Clearing the flag makes any further URL lines before the next #EXTINF get
                // ignored.
                channels.add(current.toImmutable())
                hasPendingExtInf = false
                pendingExtGrp = ""
            }
        }

        return channels
    }

    // ── fetchAndCache ───────────────────────────────────────────────

    data class FetchResult(
        val success: Boolean,
        val channels: List<ChannelInfo>,
        val error: String = ""
    )

    fun fetchAndCache(client: OkHttpClient, urlStr: String, cacheFile: File?): FetchResult {
        val trimmed = urlStr.trim()
        if (trimmed.isEmpty()) return FetchResult(false, emptyList(), "Empty M3U URL")

        if (!trimmed.startsWith("http://", true) && !trimmed.startsWith("https://", true)) {
            val localPath = if (trimmed.startsWith("file://", true)) {
                trimmed.removePrefix("file://")
            } else {
                trimmed
            }
            val src = File(localPath)
            return try {
                val parsed = parseFile(src)
                if (parsed.isEmpty()) {
                    // This return leaves fetchAndCache directly, so nothing is cached for an empty
                    // or unreadable file.
                    return FetchResult(false, emptyList(), "No channels found in local file")
                }
                // Copying is skipped when the source already is the cache file.
                if (cacheFile != null && src.absolutePath != cacheFile.absolutePath) {
                    cacheFile.parentFile?.mkdirs()
                    // The temporary file sits next to the cache file, so the rename stays within
                    // one directory.
                    val tmpDst = File(cacheFile.parentFile, cacheFile.name + ".tmp")
                    src.copyTo(tmpDst, overwrite = true)
                    // As for the network, a failed rename is followed by a direct copy.
                    if (!tmpDst.renameTo(cacheFile)) {
                        src.copyTo(cacheFile, overwrite = true)
                        tmpDst.delete()
                    }
                }
                FetchResult(true, parsed)
            } catch (e: IOException) {
                // A read or cache write error is a failed fetch, as on the network path.
                FetchResult(false, emptyList(), e.message ?: "I/O error")
            }
        }

        return try {
            val req = Request.Builder()
                .url(trimmed)
                .header("User-Agent", "IPTV-STB/1.0")
                .build()

            // use closes the response on every exit, including the early returns inside the block.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return FetchResult(false, emptyList(), "HTTP ${resp.code}: ${resp.message}")
                }
                // A missing body becomes empty content and ends as the zero-channels failure.
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                val content = String(bytes, Charsets.UTF_8)

                // Parse first, cache only if channels found
                val channels = parseContent(content)
                if (channels.isEmpty()) {
                    return FetchResult(false, emptyList(), "Playlist contains 0 valid channels")
                }

                // Cache to disk through a temp file, falling back to a direct write
                if (cacheFile != null) {
                    cacheFile.parentFile?.mkdirs()
                    val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
                    // The whole body is written to the temporary file first, so the cache file is
                    // only replaced by the rename or the fallback write.
                    tmp.writeBytes(bytes)
                    if (!tmp.renameTo(cacheFile)) {
                        cacheFile.writeBytes(bytes)
                        tmp.delete()
                    }
                }

                FetchResult(true, channels)
            }
        } catch (e: Exception) {
            // This also catches a malformed URL rejected by Request.Builder and cache write
            // errors, so either one turns the whole fetch into a failure.
            FetchResult(false, emptyList(), e.message ?: "Network error")
        }
    }
}
