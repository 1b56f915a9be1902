package online.brivetor.stb.core

/**
 * Pure utility that builds the catch-up URL.
 *
 * No Android dependencies — unit-testable on any JVM.
 *
 * ## Catchup formats
 *
 * **Pattern 1 – `catchup-source` attribute (M3U / M3U8 Plus):**
 * ```
 * #EXTINF:-1 tvg-id="rai1.it" catchup="default" catchup-source="http://host/mpegts?utc={start}&lutc={now}",
 * http://host/rai1.m3u8
 * ```
 * Resolve the catchup-source template by substituting `{start}`, `{end}`, `{duration}`, `{now}`.
 * If the resolved result is a relative path, it is resolved against the stream URL.
 *
 * **Pattern 2 – `catchup-type="flussonic"` (no explicit source):**
 * ```
 * #EXTINF:-1 catchup="flussonic",Channel
 * http://host/mpegts
 * ```
 * Build the standard Flussonic archive path:
 * `{baseUrl}/archive-{startUtc}-{durationSecs}.m3u8`
 */
object CatchupResolver {

    // ── UTC time tokens ──────────────────────────────────────────────────────

    /**
     * Replace all supported time tokens in [template] with the given UTC timestamps.
     *
     * Supported tokens:
     *  - `{start}` / `{utc}`               → [startUtc]
     *  - `{end}` / `{utcend}`              → [endUtc]
     *  - `{now}` / `{lutc}` / `{timestamp}` → [nowUtc]
     *  - `{duration}`                      → max(60, endUtc − startUtc)  (seconds)
     *  - `{offset}`                        → max(0, nowUtc − startUtc)  (seconds)
     *  - `${start}`, `${end}`, `${duration}`, `${offset}`, `${timestamp}`
     *  - `{Y}`, `{m}`, `{d}`, `{H}`, `{M}`, `{S}`  → date parts of [startUtc] (UTC),
     *    only when the template still contains `${` or `{Y}`
     */
    private val fmtY = java.time.format.DateTimeFormatter.ofPattern("yyyy").withZone(java.time.ZoneOffset.UTC)
    private val fmtM = java.time.format.DateTimeFormatter.ofPattern("MM").withZone(java.time.ZoneOffset.UTC)
    private val fmtD = java.time.format.DateTimeFormatter.ofPattern("dd").withZone(java.time.ZoneOffset.UTC)
    private val fmtH = java.time.format.DateTimeFormatter.ofPattern("HH").withZone(java.time.ZoneOffset.UTC)
    private val fmtMin = java.time.format.DateTimeFormatter.ofPattern("mm").withZone(java.time.ZoneOffset.UTC)
    private val fmtS = java.time.format.DateTimeFormatter.ofPattern("ss").withZone(java.time.ZoneOffset.UTC)

    private fun applyTokens(template: String, startUtc: Long, endUtc: Long, nowUtc: Long): String {
        val duration = maxOf(60L, endUtc - startUtc)
        var tpl = template
            .replace("\${start}",     startUtc.toString())
            .replace("\${end}",       endUtc.toString())
            .replace("\${timestamp}", nowUtc.toString())
            .replace("\${duration}",  duration.toString())
            .replace("\${offset}",    maxOf(0L, nowUtc - startUtc).toString())
            .replace("{start}",      startUtc.toString())
            .replace("{utc}",        startUtc.toString())
            .replace("{end}",        endUtc.toString())
            .replace("{utcend}",     endUtc.toString())
            .replace("{now}",        nowUtc.toString())
            .replace("{lutc}",       nowUtc.toString())
            .replace("{timestamp}",  nowUtc.toString())
            .replace("{duration}",   duration.toString())
            .replace("{offset}",     maxOf(0L, nowUtc - startUtc).toString())
        if (tpl.contains("\${") || tpl.contains("{Y}")) {
            val inst = java.time.Instant.ofEpochSecond(startUtc)
            val y = fmtY.format(inst)
            val m = fmtM.format(inst)
            val d = fmtD.format(inst)
            val h = fmtH.format(inst)
            val min = fmtMin.format(inst)
            val s = fmtS.format(inst)
            tpl = tpl
                .replace("\${Y}", y).replace("{Y}", y)
                .replace("\${m}", m).replace("{m}", m)
                .replace("\${d}", d).replace("{d}", d)
                .replace("\${H}", h).replace("{H}", h)
                .replace("\${M}", min).replace("{M}", min)
                .replace("\${S}", s).replace("{S}", s)
        }
        return tpl
    }

    /** Append [queryFragment] (e.g. "utc=123&lutc=456") to [baseUrl] using `?` or `&`. */
    private fun appendQueryParams(baseUrl: String, queryFragment: String): String {
        val cleanFrag = queryFragment.trimStart('?', '&')
        val sep = if ('?' in baseUrl) "&" else "?"
        return "$baseUrl$sep$cleanFrag"
    }

    /** Resolve a (possibly relative) [relative] URI against [baseUrl]. */
    private fun resolveRelativeUri(baseUrl: String, relative: String): String {
        return runCatching {
            val base = java.net.URI(baseUrl)
            base.resolve(relative).toString()
        }.getOrElse {
            // Minimal fallback: replace the last path segment of baseUrl with relative
            val lastSlash = baseUrl.lastIndexOf('/')
            if (lastSlash >= 0) baseUrl.substring(0, lastSlash + 1) + relative
            else relative
        }
    }

    // ── Main entry point ─────────────────────────────────────────────────────

    /**
     * Build the URL for a catch-up stream.
     *
     * @param streamUrl     The live stream URL.
     * @param catchupType   The `catchup="..."` attribute value (e.g. "flussonic", "default", "xc").
     * @param catchupSource The `catchup-source="..."` attribute value, or "" if absent.
     * @param startUtc      Programme start time as Unix epoch seconds (UTC).
     * @param endUtc        Programme end time as Unix epoch seconds (UTC).
     * @param nowUtc        Current Unix epoch seconds (UTC).  Pass 0 to use system clock.
     * @return              The archive URL.
     */
    fun resolveUrl(
        streamUrl: String,
        catchupType: String,
        catchupSource: String,
        startUtc: Long,
        endUtc: Long,
        nowUtc: Long = 0L,
    ): String {
        if (streamUrl.isEmpty() || startUtc <= 0L) return streamUrl

        val effectiveNow = if (nowUtc > 0L) nowUtc else (System.currentTimeMillis() / 1000L)
        // If the programme hasn't ended, use now as the upper bound for the duration.
        val rawEnd = if (endUtc > startUtc) endUtc else startUtc + 3_600L
        val effectiveEnd = if (rawEnd > effectiveNow && startUtc < effectiveNow)
            maxOf(startUtc + 60L, effectiveNow - 5L) // cap to now so {duration} is sane
        else rawEnd

        val type = catchupType.trim().lowercase()
        val src  = catchupSource.trim()

        if (src.isEmpty()) {
            // No explicit source → Flussonic-style path.
            // Only apply to flussonic-family types; for xc/unknown types with no source
            // we fall back to query-param approach (utc/lutc from M3U spec).
            when (type) {
                "flussonic", "fs", "flussonic-hls" -> { /* use archive path below */ }
                else -> {
                    val fallback = applyTokens("utc={start}&lutc={now}", startUtc, effectiveEnd, effectiveNow)
                    return appendQueryParams(streamUrl, fallback)
                }
            }
            val duration = maxOf(60L, effectiveEnd - startUtc)
            // Standard Flussonic archive path: {dir}/archive-{start}-{durationSecs}.m3u8
            val archivePart = "archive-$startUtc-$duration.m3u8"
            return try {
                val base = java.net.URI(streamUrl)
                base.resolve(archivePart).toString().let { resolved ->
                    // Preserve any query string from the base URL (e.g. auth tokens)
                    if (!base.rawQuery.isNullOrEmpty() && '?' !in resolved) "$resolved?${base.rawQuery}"
                    else resolved
                }
            } catch (_: Exception) {
                resolveRelativeUri(streamUrl, archivePart)
            }
        }

        // An explicit catchup-source is present.
        val resolvedSource = applyTokens(src, startUtc, effectiveEnd, effectiveNow)

        return when {
            // Absolute URL → use directly.
            resolvedSource.startsWith("http://", ignoreCase = true) ||
            resolvedSource.startsWith("https://", ignoreCase = true) -> resolvedSource

            // Relative pattern used with type="append" → append to stream URL as query params.
            type == "append" -> {
                if (resolvedSource.startsWith("?") || resolvedSource.startsWith("&")) {
                    appendQueryParams(streamUrl, resolvedSource)
                } else {
                    "$streamUrl$resolvedSource"
                }
            }

            // Relative path (e.g. "timeshift.php?timestamp=...") → resolve against stream URL.
            !resolvedSource.startsWith("?") && !resolvedSource.startsWith("&") -> {
                resolveRelativeUri(streamUrl, resolvedSource)
            }

            // Bare query string (starts with ? or &) → append to stream URL query.
            else -> appendQueryParams(streamUrl, resolvedSource)
        }
    }
}
