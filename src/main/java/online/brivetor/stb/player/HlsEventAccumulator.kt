package online.brivetor.stb.player

/**
 * Накапливает сегменты из последовательных опросов source playlist.
 *
 * ## Логика:
 * - Первый опрос инициализирует базовый набор сегментов.
 * - Каждый следующий опрос ищет последний уже имеющийся сегмент
 *   по resolvedUrl и добавляет только сегменты, идущие после него.
 * - Если совпадения по resolvedUrl нет, новые сегменты отбираются
 *   по mediaSequence. При разрыве в нумерации или сбросе последовательности
 *   первый добавленный сегмент получает флаг discontinuityBefore.
 * - Флаг discontinuityBefore, пришедший из source playlist, сохраняется.
 * - MEDIA-SEQUENCE берётся из первого сегмента первого опроса и растёт
 *   по мере обрезки окна до maxSegments.
 */
class HlsEventAccumulator(
    private val maxSegments: Int = 1800
) {
    private val segments = ArrayDeque<HlsSegmentEntry>()
    private var targetDuration: Int = 6
    private var totalDuration: Double = 0.0
    private var version: Int = 3

    @Synchronized
    fun ingest(parsed: ParsedMediaPlaylist) {
        if (parsed.segments.isEmpty()) return

        // Version and target duration only ever grow, so the rendered header still covers every
        // segment kept from earlier polls.
        version = maxOf(version, parsed.version)
        targetDuration = maxOf(targetDuration, parsed.targetDuration)

        if (!initialized) {
            initialized = true
            baseMediaSequence = parsed.segments.first().mediaSequence
            parsed.segments.forEach {
                segments.addLast(it)
                totalDuration += it.durationSec
            }
            trimIfNeeded()
            return
        }

        // Reached when the window holds nothing after initialization, e.g. with maxSegments of 0,
        // where every trim empties it; the poll is taken as a fresh start.
        if (segments.isEmpty()) {
            baseMediaSequence = parsed.segments.first().mediaSequence
            parsed.segments.forEach {
                segments.addLast(it)
                totalDuration += it.durationSec
            }
            trimIfNeeded()
            return
        }

        val lastExisting = segments.last()
        // indexOfLast anchors on the latest occurrence of the known tail. If it is the poll's last
        // segment, the sublist is empty and nothing is added.
        val matchIdx = parsed.segments.indexOfLast { it.resolvedUrl == lastExisting.resolvedUrl }

        val toAppend: List<HlsSegmentEntry>
        var forceDiscontinuity = false

        when {
            matchIdx >= 0 -> {
                toAppend = parsed.segments.subList(matchIdx + 1, parsed.segments.size)
            }
            else -> {
                // Without a URL match, only segments numbered after the stored tail count as new.
                val newerBySeq = parsed.segments.filter { it.mediaSequence > lastExisting.mediaSequence }
                if (newerBySeq.isNotEmpty()) {
                    // E.g. tail 100 and first newer 103 is a gap, so a discontinuity is forced.
                    // With 101 it is not.
                    val gap = newerBySeq.first().mediaSequence - lastExisting.mediaSequence > 1L
                    forceDiscontinuity = gap
                    toAppend = newerBySeq
                } else if (parsed.segments.first().mediaSequence < baseMediaSequence ||
                    // A source that restarted with new URLs may number from the base or above.
                    (parsed.segments.last().mediaSequence < lastExisting.mediaSequence &&
                        parsed.segments.none { p -> segments.any { it.resolvedUrl == p.resolvedUrl } })
                ) {
                    forceDiscontinuity = true
                    toAppend = parsed.segments
                } else {
                    // Every segment is at or below the stored tail and the poll is no restart, so it
                    // adds nothing.
                    toAppend = emptyList()
                }
            }
        }

        toAppend.forEachIndexed { idx, seg ->
            val entry = if (idx == 0 && forceDiscontinuity && !seg.discontinuityBefore) {
                seg.copy(discontinuityBefore = true)
            } else seg
            segments.addLast(entry)
            totalDuration += entry.durationSec
        }

        trimIfNeeded()
    }

    private var baseMediaSequence = 0L
    private var initialized = false

    private fun trimIfNeeded() {
        while (segments.size > maxSegments) {
            totalDuration -= segments.removeFirst().durationSec
            // Clamped so floating-point drift from repeated subtraction never leaves a negative
            // total.
            totalDuration = maxOf(0.0, totalDuration)
            // Each dropped head segment advances MEDIA-SEQUENCE, so the numbering of the remaining
            // segments stays the same.
            baseMediaSequence++
        }
    }

    @Synchronized
    fun getTargetDuration(): Int = targetDuration

    @Synchronized
    fun getTotalDurationSec(): Double = totalDuration

    @Synchronized
    fun getSegmentCount(): Int = segments.size

    /**
     * Сериализует текущее состояние в EVENT-плейлист.
     *
     * При переходе через discontinuityBefore=true (кроме первого сегмента)
     * записываем #EXT-X-DISCONTINUITY.
     */
    @Synchronized
    fun renderEventPlaylist(): String {
        // Rough capacity guess of about 128 characters per segment.
        val sb = StringBuilder(maxOf(512, segments.size * 128))
        sb.append("#EXTM3U\n")
        sb.append("#EXT-X-VERSION:").append(version).append('\n')
        sb.append("#EXT-X-TARGETDURATION:").append(targetDuration).append('\n')
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(baseMediaSequence).append('\n')
        sb.append("#EXT-X-PLAYLIST-TYPE:EVENT\n")

        var lastKeyTag: String? = null
        var lastMapTag: String? = null

        segments.forEachIndexed { index, seg ->
            // Дискретность — только если это не первый сегмент в окне
            if (seg.discontinuityBefore && index > 0) {
                sb.append("#EXT-X-DISCONTINUITY\n")
            }

            // EXT-X-KEY — пишем только при смене тега
            if (seg.keyTag != null && seg.keyTag != lastKeyTag) {
                sb.append(seg.keyTag).append('\n')
                lastKeyTag = seg.keyTag
            } else if (seg.keyTag == null && lastKeyTag != null) {
                // Returning from an encrypted run to clear segments needs an explicit METHOD=NONE,
                // or the previous key would still apply.
                sb.append("#EXT-X-KEY:METHOD=NONE\n")
                lastKeyTag = null
            }

            if (seg.mapTag != null && seg.mapTag != lastMapTag) {
                sb.append(seg.mapTag).append('\n')
                lastMapTag = seg.mapTag
            }

            if (seg.programDateTime != null) {
                sb.append(seg.programDateTime).append('\n')
            }

            sb.append(seg.infLine).append('\n')
            sb.append(seg.resolvedUrl).append('\n')
        }

        return sb.toString()
    }
}
