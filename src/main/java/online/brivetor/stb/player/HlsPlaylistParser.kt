/*
 * Parses HLS playlists: it tells master from media content, resolves relative URIs against the
 * playlist URL, and turns a media playlist into segment entries that carry the tags in force at
 * each URI. Media parsing reads the lines once. Key and map tags stay in force across segments,
 * while the info line, date-time and discontinuity flag wait for the next URI line and are then
 * cleared. Master rewriting replaces each rendition and variant URI with a local URL built from a
 * running index, and returns that index-to-upstream map with the new text.
 */
package online.brivetor.stb.player

import kotlin.math.ceil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object HlsPlaylistParser {
    fun isMasterPlaylist(content: String): Boolean = content.lineSequence().any {
        it.trim().startsWith("#EXT-X-STREAM-INF")
    }

    /**
     * A leading byte order mark, spaces and line breaks are skipped before the header check, so
     * such files still count as valid.
     */
    fun isValidHls(content: String): Boolean = content.trimStart('\uFEFF', ' ', '\t', '\r', '\n').startsWith("#EXTM3U")

    fun resolveUrl(baseUrl: String, candidate: String): String {
        val clean = candidate.trim()
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        // Absolute http(s) candidates are returned as they are; if the base does not parse or
        // resolution fails, the trimmed candidate comes back unchanged instead of an error.
        val base = baseUrl.toHttpUrlOrNull() ?: return clean
        return base.resolve(clean)?.toString() ?: clean
    }

    fun rewriteAttributeUri(line: String, baseUrl: String): String {
        // Only double-quoted, non-empty values match, and every URI attribute on the line is
        // resolved.
        val regex = Regex("URI=\"([^\"]+)\"")
        return regex.replace(line) { m -> "URI=\"${resolveUrl(baseUrl, m.groupValues[1])}\"" }
    }

    fun parseMediaPlaylist(content: String, baseUrl: String): ParsedMediaPlaylist {
        var version = 3
        var targetDuration = 6
        var mediaSequence = 0L
        var isEndList = false

        var currentKeyTag: String? = null
        var currentMapTag: String? = null
        var pendingInfLine: String? = null
        var pendingDuration = 6.0
        var pendingPdt: String? = null
        var pendingDiscontinuity = false
        val segments = ArrayList<HlsSegmentEntry>()

        // Segments are numbered from the first MEDIA-SEQUENCE value, or from zero when that tag is
        // missing or comes after the first URI, because seqInitialized then stops the tag from
        // being read; a bad value also gives zero.
        var seqCursor = 0L
        var seqInitialized = false

        content.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            when {
                !seqInitialized && line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                    mediaSequence = line.substringAfter(":").trim().toLongOrNull() ?: 0L
                    seqCursor = mediaSequence
                    seqInitialized = true
                }
                line.startsWith("#EXT-X-VERSION:") -> version = line.substringAfter(":").trim().toIntOrNull() ?: version
                line.startsWith("#EXT-X-TARGETDURATION:") -> targetDuration = line.substringAfter(":").trim().toIntOrNull() ?: targetDuration
                // METHOD=NONE lines are kept verbatim; other key lines get an absolute URI, and
                // the tag applies to every later segment until another key tag.
                line.startsWith("#EXT-X-KEY:") -> currentKeyTag = if (line.contains("METHOD=NONE")) line else rewriteAttributeUri(line, baseUrl)
                line.startsWith("#EXT-X-MAP:") -> currentMapTag = rewriteAttributeUri(line, baseUrl)
                // The second check keeps DISCONTINUITY-SEQUENCE from setting the flag.
                line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> pendingDiscontinuity = true
                line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") -> pendingPdt = line
                line.startsWith("#EXTINF:") -> {
                    pendingInfLine = line
                    val durStr = line.substringAfter("#EXTINF:").substringBefore(",").trim()
                    // For "#EXTINF:4.004,title" this gives 4.004; a missing or bad number falls
                    // back to 6.0.
                    pendingDuration = durStr.toDoubleOrNull() ?: 6.0
                }
                line.startsWith("#EXT-X-ENDLIST") -> isEndList = true
                !line.startsWith("#") -> {
                    if (!seqInitialized) {
                        seqInitialized = true
                    }
                    val resolvedUrl = resolveUrl(baseUrl, line)
                    segments.add(
                        HlsSegmentEntry(
                            mediaSequence = seqCursor,
                            resolvedUrl = resolvedUrl,
                            durationSec = pendingDuration,
                            infLine = pendingInfLine ?: "#EXTINF:$pendingDuration,",
                            keyTag = currentKeyTag,
                            mapTag = currentMapTag,
                            programDateTime = pendingPdt,
                            discontinuityBefore = pendingDiscontinuity
                        )
                    )
                    // pendingDuration is not cleared, so a URI without its own EXTINF reuses the
                    // previous duration with a built info line.
                    seqCursor++
                    pendingInfLine = null
                    pendingPdt = null
                    pendingDiscontinuity = false
                }
            }
        }

        // Only a non-positive declared value is replaced, by the ceiling of the longest segment: a
        // longest of 5.2 gives 6.
        if (targetDuration <= 0 && segments.isNotEmpty()) {
            targetDuration = ceil(segments.maxOf { it.durationSec }).toInt().coerceAtLeast(1)
        }

        return ParsedMediaPlaylist(
            version = version.coerceAtLeast(3),
            targetDuration = targetDuration.coerceAtLeast(1),
            mediaSequence = mediaSequence,
            segments = segments,
            isEndList = isEndList
        )
    }

    fun rewriteMasterPlaylist(
        content: String,
        baseUrl: String,
        localTrackUrlBuilder: (Int) -> String
    ): Pair<String, Map<Int, String>> {
        // One index counter is shared by renditions and variants, so each local URL maps to
        // exactly one upstream URL, in input order.
        val tracks = linkedMapOf<Int, String>()
        var idx = 0
        val out = StringBuilder()
        // Only the first bare line after STREAM-INF is taken as a variant; other bare lines are
        // just made absolute.
        var expectVariantUri = false
        content.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXT-X-MEDIA:") && line.contains("URI=\"") -> {
                    val regex = Regex("URI=\"([^\"]+)\"")
                    val m = regex.find(line)
                    if (m != null) {
                        val upstream = resolveUrl(baseUrl, m.groupValues[1])
                        tracks[idx] = upstream
                        // Every URI match on the line gets the same local URL.
                        val replaced = regex.replace(line, "URI=\"${localTrackUrlBuilder(idx)}\"")
                        out.appendLine(replaced)
                        idx++
                    } else {
                        out.appendLine(line)
                    }
                }
                line.startsWith("#EXT-X-STREAM-INF") -> {
                    expectVariantUri = true
                    out.appendLine(line)
                }
                // URI attributes of other tags (I-frame streams, session keys) are made absolute.
                line.startsWith("#") -> out.appendLine(rewriteAttributeUri(line, baseUrl))
                else -> {
                    if (expectVariantUri) {
                        expectVariantUri = false
                        val upstream = resolveUrl(baseUrl, line)
                        tracks[idx] = upstream
                        out.appendLine(localTrackUrlBuilder(idx))
                        idx++
                    } else {
                        out.appendLine(resolveUrl(baseUrl, line))
                    }
                }
            }
        }
        return out.toString() to tracks
    }
}
