/*
 * Imports an XMLTV guide, plain or gzip-compressed, from an HTTP(S) URL or a local path into
 * SQLite, and answers per-channel and multi-channel programme queries from it. refreshNow closes
 * the cached read connection, streams the download through a byte-counting wrapper into
 * importXmltvStream, and publishes progress and the outcome through state. The import fills
 * staging tables and then swaps them in for the live channels and programmes tables in one
 * transaction. Each query first resolves the channel to an id stored in the database, by id or
 * else by display name, and then runs its SQL on times with the offset removed.
 */
package online.brivetor.stb.core

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.zip.GZIPInputStream
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Keeps the XMLTV guide in a SQLite file. Imports run under writeLock, while queries use a cached
 * read-only connection, one at a time on this instance's monitor so that closeReadDb waits for
 * them, and return times shifted by the caller's EPG offset.
 */
class EpgManager(
    private val dbFile: File,
    private val configManager: ConfigManager? = null,
) {
    companion object {
        /**
         * Number of inserted channel and programme rows after which the import commits its
         * transaction and starts a new one. It also sets how often onProgress fires.
         */
        private const val BATCH_SIZE = 2000

        /**
         * DateTimeFormatter instances are immutable and thread-safe, so one shared instance serves
         * every call. ofPattern without a locale takes the default locale at class initialisation,
         * which decides the weekday names that fmtDayFull prints.
         */
        private val fmtTimeHm: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        private val fmtDateDmy: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        private val fmtDayDm: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")
        private val fmtDayFull: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE dd.MM.yyyy")

        /**
         * Reads two ASCII digits starting at offset. Returns -1 if either character is not a
         * digit, for example "07" gives 7 and "7a" gives -1. The caller must guarantee that offset
         * + 1 is inside the string, otherwise indexing throws.
         */
        private fun parseDigits2(s: String, offset: Int): Int {
            val d0 = s[offset] - '0'
            val d1 = s[offset + 1] - '0'
            if (d0 !in 0..9 || d1 !in 0..9) return -1
            return d0 * 10 + d1
        }

        /**
         * Combines two two-digit reads, so "1234" gives 12 * 100 + 34 = 1234. It returns -1 if any
         * of the four characters is not a digit.
         */
        private fun parseDigits4(s: String, offset: Int): Int {
            val hi = parseDigits2(s, offset)
            val lo = parseDigits2(s, offset + 2)
            if (hi < 0 || lo < 0) return -1
            return hi * 100 + lo
        }

        /**
         * Counts days from the Unix epoch for a proleptic Gregorian date. January and February are
         * treated as months 11 and 12 of the previous year, which puts the leap day at the end of
         * the shifted year. era counts 400-year cycles of 146097 days, yoe is the year inside the
         * cycle and doy is the day inside the shifted year. For example, month 3 day 1 gives doy
         * 0, and month 1 day 1 gives (153 * 10 + 2) / 5 = 306.
         */
        private fun daysFromCivil(year: Long, month: Int, day: Int): Long {
            val y = year - if (month <= 2) 1 else 0
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = (y - era * 400).toInt()
            val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            return era * 146097L + doe - 719468L
        }

        /**
         * Turns an XMLTV time of the form YYYYMMDDhhmm[ss] [+|-hh[:]mm] into UTC epoch seconds. It
         * returns 0 for anything too short, non-numeric, out of range or before 1970, and callers
         * treat 0 as "no time". An offset of "+0300" subtracts 10800 seconds and "-0130" adds
         * 5400. If there is no offset, or the offset is malformed, the time is read as UTC.
         */
        fun parseXmltvTimestamp(raw: String): Long {
            val s = raw.trim()
            // Twelve characters are the minimum needed to reach the minutes. The length check also
            // keeps the fixed-position digit reads below inside the string.
            if (s.length < 12) return 0L
            val year = parseDigits4(s, 0)
            val month = parseDigits2(s, 4)
            val day = parseDigits2(s, 6)
            val hour = parseDigits2(s, 8)
            val minute = parseDigits2(s, 10)
            var pos = 12
            // Seconds are optional. pos marks where the zone part may start, at index 12 without
            // seconds and 14 with them.
            val second: Int = if (s.length >= 14 && s[12].isDigit() && s[13].isDigit()) {
                pos = 14
                parseDigits2(s, 12)
            } else {
                0
            }
            // A failed digit read returns -1, which fails these range checks, so one test covers
            // both non-digits and out-of-range values. A seconds value of 60 is accepted and rolls
            // into the next minute.
            if (year < 1970 || month !in 1..12 || day !in 1..31 ||
                hour !in 0..23 || minute !in 0..59 || second !in 0..60
            ) return 0L
            var offsetSecs = 0L
            // XMLTV normally puts a space before the zone, but it may be missing. Any amount of
            // whitespace is skipped.
            while (pos < s.length && s[pos].isWhitespace()) pos++
            if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
                val sign = if (s[pos] == '-') -1L else 1L
                // The sign plus two hour digits must be present. Otherwise offsetSecs stays 0 and
                // the time counts as UTC.
                if (pos + 3 <= s.length) {
                    val tzH = parseDigits2(s, pos + 1)
                    if (tzH >= 0) {
                        var minPos = pos + 3
                        // Accepts both "+0300" and "+03:00".
                        if (minPos < s.length && s[minPos] == ':') minPos++
                        val tzM = if (minPos + 2 <= s.length && s[minPos].isDigit() && s[minPos + 1].isDigit()) {
                            parseDigits2(s, minPos)
                        } else {
                            0
                        }
                        if (tzM >= 0) offsetSecs = sign * (tzH * 3600L + tzM * 60L)
                    }
                }
            }
            // The timestamp is wall-clock time at the given offset, so subtracting the offset
            // gives UTC.
            return daysFromCivil(year.toLong(), month, day) * 86400L +
                hour * 3600L + minute * 60L + second - offsetSecs
        }

        /**
         * Idempotent creation of the live tables and their indexes. The programmes table has only
         * a surrogate key, so repeated entries in a feed are stored as separate rows.
         * idx_prog_chan_time serves per-channel time-range lookups and idx_prog_time serves
         * time-only scans.
         */
        private fun ensureSchema(db: SQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS channels (
                    id TEXT PRIMARY KEY,
                    display_name TEXT,
                    icon_url TEXT
                );
            """.trimIndent())
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS programmes (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    channel_id TEXT NOT NULL,
                    start_utc INTEGER NOT NULL,
                    end_utc INTEGER NOT NULL,
                    title TEXT NOT NULL,
                    description TEXT,
                    icon_url TEXT,
                    category TEXT
                );
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_prog_chan_time ON programmes(channel_id, start_utc, end_utc);")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_prog_time ON programmes(start_utc, end_utc);")
        }

        /**
         * Runs on its own writable connection, separate from the instance's read connection. It
         * returns the number of programme rows inserted, and channels are not counted. onProgress
         * receives the running programme count after each batch commit, not after the final one.
         * Parse, I/O and SQL exceptions propagate to the caller, and the live tables are left as
         * they were.
         */
        fun importXmltvStream(
            rawStream: InputStream,
            dbFile: File,
            retentionDays: Int,
            onProgress: ((Int) -> Unit)? = null,
        ): Int {
            dbFile.parentFile?.mkdirs()
            SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { db ->
                db.enableWriteAheadLogging()
                db.execSQL("PRAGMA synchronous=NORMAL;")
                db.execSQL("PRAGMA temp_store=MEMORY;")
                ensureSchema(db)
                // Leftover staging tables from an interrupted import are dropped first so old rows
                // never mix into the new guide. The staging columns copy the live schema, so the
                // later rename produces the same layout.
                db.execSQL("DROP TABLE IF EXISTS channels_staging;")
                db.execSQL("DROP TABLE IF EXISTS programmes_staging;")
                db.execSQL("CREATE TABLE channels_staging (\n    id TEXT PRIMARY KEY,\n    display_name TEXT,\n    icon_url TEXT\n);")
                db.execSQL("CREATE TABLE programmes_staging (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    channel_id TEXT NOT NULL,\n    start_utc INTEGER NOT NULL,\n    end_utc INTEGER NOT NULL,\n    title TEXT NOT NULL,\n    description TEXT,\n    icon_url TEXT,\n    category TEXT\n);")

                // mark(4) lets the two sniffed bytes be pushed back before parsing. Compression is
                // detected from the gzip magic bytes in the content, not from the URL or headers.
                // On an empty stream both reads return -1, which counts as not gzip.
                val buffered = rawStream.buffered(65536)
                buffered.mark(4)
                val b0 = buffered.read()
                val b1 = buffered.read()
                buffered.reset()
                val isGzip = b0 == 0x1F && b1 == 0x8B

                val xmlStream: InputStream = if (isGzip) {
                    GZIPInputStream(buffered, 65536)
                } else {
                    buffered
                }

                // Only programmes that overlap the range from (retentionDays + 1) days ago to 14
                // days ahead are kept. For example, a retentionDays of 0 is raised to 1, which
                // makes the lower bound now - 172800.
                val nowUtc = Instant.now().epochSecond
                val safeDays = maxOf(1, retentionDays)
                val cutoffMinUtc = nowUtc - (safeDays.toLong() + 1L) * 86400L
                val cutoffMaxUtc = nowUtc + 14L * 86400L

                // With namespaces off, tag names are compared literally. Because the parser gets a
                // Reader, the bytes are always decoded as UTF-8, whatever encoding the XML
                // declaration names.
                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = false
                val parser = factory.newPullParser()
                parser.setInput(InputStreamReader(xmlStream, StandardCharsets.UTF_8))

                // If a channel id repeats, the later channel element replaces the earlier one.
                // Programmes use a plain insert.
                val insertChan = db.compileStatement(
                    "INSERT OR REPLACE INTO channels_staging(id, display_name, icon_url) VALUES (?, ?, ?);",
                )
                val insertProg = db.compileStatement(
                    "INSERT INTO programmes_staging(channel_id, start_utc, end_utc, title, description, icon_url, category) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?);",
                )

                db.beginTransaction()

                var batchOps = 0
                var totalProg = 0
                // The in* flags say which top-level element is open. The cur* variables collect
                // that element's fields until its end tag writes them out.
                var inChannel = false
                var inProgramme = false
                var curChanId = ""
                var curChanName = ""
                var curChanIcon = ""
                var curProgChanId = ""
                var curProgStart = 0L
                var curProgEnd = 0L
                var curProgTitle = ""
                var curProgDesc = ""
                var curProgIcon = ""
                var curProgCategory = ""
                // textTarget says where collected text goes: 0 nowhere, 1 channel display-name, 2
                // title, 3 desc, 4 category. textBuf joins text that the parser may deliver as
                // several TEXT events.
                var textTarget = 0
                val textBuf = StringBuilder()

                try {
                    var eventType = parser.eventType
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        when (eventType) {
                            XmlPullParser.START_TAG -> {
                                when (parser.name) {
                                    "channel" -> {
                                        inChannel = true
                                        // A channel without an id becomes "" and is not inserted
                                        // at its end tag.
                                        curChanId = parser.getAttributeValue(null, "id")?.trim() ?: ""
                                        curChanName = ""
                                        curChanIcon = ""
                                    }
                                    "programme" -> {
                                        inProgramme = true
                                        curProgChanId = parser.getAttributeValue(null, "channel")?.trim() ?: ""
                                        // A missing or unparsable start gives 0. That rules the
                                        // programme out at its end tag, and the 30-minute fallback
                                        // below does not apply to it.
                                        curProgStart = parseXmltvTimestamp(parser.getAttributeValue(null, "start") ?: "")
                                        curProgEnd = parseXmltvTimestamp(parser.getAttributeValue(null, "stop") ?: "")
                                        // Без корректного stop считаем длительность программы 30 минут.
                                        if (curProgEnd <= curProgStart && curProgStart > 0L) {
                                            curProgEnd = curProgStart + 1800L
                                        }
                                        curProgTitle = ""
                                        curProgDesc = ""
                                        curProgIcon = ""
                                        curProgCategory = ""
                                    }
                                    else -> {
                                        // Child elements are read only while a channel or
                                        // programme is open. Any tag outside both is ignored.
                                        if (inChannel) {
                                            when (parser.name) {
                                                "display-name" -> {
                                                    textTarget = 1
                                                    textBuf.setLength(0)
                                                }
                                                "icon" -> if (curChanIcon.isEmpty()) {
                                                    curChanIcon = parser.getAttributeValue(null, "src")?.trim() ?: ""
                                                }
                                            }
                                        } else if (inProgramme) {
                                            when (parser.name) {
                                                "title" -> {
                                                    textTarget = 2
                                                    textBuf.setLength(0)
                                                }
                                                "desc" -> {
                                                    textTarget = 3
                                                    textBuf.setLength(0)
                                                }
                                                "category" -> {
                                                    textTarget = 4
                                                    textBuf.setLength(0)
                                                }
                                                "icon" -> if (curProgIcon.isEmpty()) {
                                                    curProgIcon = parser.getAttributeValue(null, "src")?.trim() ?: ""
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Text outside a tracked child element, such as whitespace between
                            // tags, is dropped.
                            XmlPullParser.TEXT -> if (textTarget != 0) textBuf.append(parser.text)
                            XmlPullParser.END_TAG -> {
                                val endTag = parser.name
                                // The first end tag after a tracked start commits the collected
                                // text. The isEmpty guards keep only the first occurrence of each
                                // field, so with two title elements the first one is stored.
                                if (textTarget != 0) {
                                    val txt = textBuf.toString().trim()
                                    when (textTarget) {
                                        1 -> if (curChanName.isEmpty()) curChanName = txt
                                        2 -> if (curProgTitle.isEmpty()) curProgTitle = txt
                                        3 -> if (curProgDesc.isEmpty()) curProgDesc = txt
                                        4 -> if (curProgCategory.isEmpty()) curProgCategory = txt
                                    }
                                    textTarget = 0
                                    textBuf.setLength(0)
                                }
                                when {
                                    // inChannel is cleared even when nothing was inserted, so
                                    // later child tags are not taken as channel data.
                                    endTag == "channel" && inChannel -> {
                                        if (curChanId.isNotEmpty()) {
                                            insertChan.bindString(1, curChanId)
                                            insertChan.bindString(2, curChanName)
                                            insertChan.bindString(3, curChanIcon)
                                            insertChan.executeInsert()
                                            batchOps++
                                        }
                                        inChannel = false
                                    }
                                    endTag == "programme" && inProgramme -> {
                                        // A programme is stored only if it has a channel, a valid
                                        // start and a non-empty title, and it overlaps the
                                        // retention window. Its end must be at or after the lower
                                        // bound and its start at or before the upper bound.
                                        if (curProgChanId.isNotEmpty() && curProgStart > 0L && curProgTitle.isNotEmpty() &&
                                            curProgEnd >= cutoffMinUtc && curProgStart <= cutoffMaxUtc
                                        ) {
                                            insertProg.bindString(1, curProgChanId)
                                            insertProg.bindLong(2, curProgStart)
                                            insertProg.bindLong(3, curProgEnd)
                                            insertProg.bindString(4, curProgTitle)
                                            insertProg.bindString(5, curProgDesc)
                                            insertProg.bindString(6, curProgIcon)
                                            insertProg.bindString(7, curProgCategory)
                                            insertProg.executeInsert()
                                            totalProg++
                                            batchOps++
                                        }
                                        inProgramme = false
                                    }
                                }

                                // Batches are checked only at end tags, so a batch can pass
                                // BATCH_SIZE by one row. Committing in batches keeps each
                                // transaction bounded, and everything still goes into staging,
                                // invisible to the live tables.
                                if (batchOps >= BATCH_SIZE) {
                                    db.setTransactionSuccessful()
                                    db.endTransaction()
                                    db.beginTransaction()
                                    batchOps = 0
                                    onProgress?.invoke(totalProg)
                                }
                            }
                        }
                        eventType = parser.next()
                    }

                    // On an exception, the finally block ends the transaction without success.
                    // This rolls back only the open batch, and earlier batches stay in staging
                    // until the next import drops them. The swap below is not reached.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()

                    insertChan.close()
                    insertProg.close()
                }
                // The swap runs in one transaction, so readers on other connections see either the
                // complete old guide or the complete new one. The staging table has no indexes, so
                // both are built after the bulk insert, on the renamed table.
                db.beginTransaction()

                try {
                    db.execSQL("DROP INDEX IF EXISTS idx_prog_chan_time;")
                    db.execSQL("DROP INDEX IF EXISTS idx_prog_time;")
                    db.execSQL("DROP TABLE IF EXISTS channels;")
                    db.execSQL("DROP TABLE IF EXISTS programmes;")
                    db.execSQL("ALTER TABLE channels_staging RENAME TO channels;")
                    db.execSQL("ALTER TABLE programmes_staging RENAME TO programmes;")
                    db.execSQL("CREATE INDEX IF NOT EXISTS idx_prog_chan_time ON programmes(channel_id, start_utc, end_utc);")
                    db.execSQL("CREATE INDEX IF NOT EXISTS idx_prog_time ON programmes(start_utc, end_utc);")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }

                // The count covers only programmes that passed the filter, across all batches.
                return totalProg
            }
        }
    }

    // ── State ────────────────────────────────────────────────────────────────────

    private var readDb: SQLiteDatabase? = null
    /**
     * Written from the thread that calls refreshNow, including from inside the byte-counting
     * stream during a download.
     */
    private val _state = MutableStateFlow(EpgProgressState())
    val state: StateFlow<EpgProgressState> = _state.asStateFlow()

    /**
     * Serialises refreshNow and clearDatabase against each other. Queries synchronise on the
     * instance monitor instead.
     */
    private val writeLock = Any()

    fun refreshNow(
        client: OkHttpClient,
        urlStr: String,
        retentionDays: Int,
    ): Boolean {
        if (_state.value.updating) return false
        val trimmed = urlStr.trim()
        if (trimmed.isEmpty()) return false

        // A bytesTotal of -1 means the size is not known yet. The whole progress state is reset so
        // stale numbers from an earlier run are not shown.
        _state.value = _state.value.copy(
            updating = true, progressPercent = 0, parsedCount = 0,
            bytesReceived = 0, bytesTotal = -1, lastError = "",
        )

        synchronized(writeLock) {
            try {
                // closeReadDb takes the instance monitor, so it waits for a query that is already
                // running. This is done before the import opens its own writable connection.
                closeReadDb()
                val imported = if (trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true)
                ) {
                    val request = Request.Builder().url(trimmed)
                        .header("User-Agent", "IPTV-STB/1.0").build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            // Non-2xx responses become exceptions here, and the catch below
                            // reports them through lastError.
                            throw IllegalStateException("HTTP ${response.code}: ${response.message}")
                        }
                        val body = response.body ?: throw IllegalStateException("Empty EPG response")
                        // contentLength is -1 when the server sends no length. In that case the
                        // reported percent stays 0 and only the byte counts move.
                        val totalBytes = body.contentLength()
                        // Wraps the body stream to count bytes as the parser pulls them. Both read
                        // overloads update the total, and other InputStream methods keep their
                        // defaults.
                        val countingStream = object : InputStream() {
                            private val inner = body.byteStream()
                            private var total = 0L
                            private var lastReported = 0L
                            override fun read(): Int {
                                val b = inner.read()
                                if (b >= 0) { total++; maybeReport() }
                                return b
                            }
                            override fun read(b: ByteArray, off: Int, len: Int): Int {
                                val n = inner.read(b, off, len)
                                if (n > 0) { total += n; maybeReport() }
                                return n
                            }
                            private fun maybeReport() {
                                // Reports at most once per 64 KiB. The percent is capped at 95 so
                                // that 100 appears only after the import finishes. For example,
                                // 5,000,000 of 10,000,000 bytes gives 5,000,000 * 95 / 10,000,000
                                // = 47. Any nonzero progress shows at least 1.
                                if (total - lastReported >= 65536L) {
                                    lastReported = total
                                    val pct = if (totalBytes > 0L) {
                                        (total * 95L / totalBytes).toInt().coerceIn(1, 95)
                                    } else 0
                                    _state.value = _state.value.copy(
                                        progressPercent = pct,
                                        bytesReceived = total,
                                        bytesTotal = totalBytes,
                                    )
                                }
                            }
                            // Closing the wrapper closes only the inner byte stream. The response
                            // is closed separately by the surrounding use block.
                            override fun close() { inner.close() }
                        }
                        // Import progress updates only parsedCount. The download percent keeps
                        // being driven by the counting stream.
                        importXmltvStream(countingStream, dbFile, retentionDays) { count ->
                            _state.value = _state.value.copy(parsedCount = count)
                        }
                    }
                } else {
                    // A missing file throws FileNotFoundException, which the catch below reports.
                    val file = File(trimmed.removePrefix("file://"))
                    file.inputStream().use { stream ->
                        importXmltvStream(stream, dbFile, retentionDays) { count ->
                            _state.value = _state.value.copy(parsedCount = count)
                        }
                    }
                }

                // A new state replaces the old one, keeping only the byte counters. For a file
                // import these are still 0 and -1.
                _state.value = EpgProgressState(
                    updating = false, progressPercent = 100, parsedCount = imported,
                    bytesReceived = _state.value.bytesReceived,
                    bytesTotal = _state.value.bytesTotal,
                    lastUpdatedUtc = Instant.now().epochSecond,
                    lastError = "",
                )
                return true
            } catch (e: Exception) {
                // Partial progress fields stay as they were when the failure happened. Only the
                // updating flag and the error change.
                _state.value = _state.value.copy(updating = false, lastError = e.message ?: "EPG error")
                return false
            }
        }
    }

    /**
     * Removes the database together with the -wal and -shm files that SQLite keeps beside it in
     * WAL mode. Holding writeLock keeps this from interleaving with an import. The results of the
     * delete calls are not checked.
     */
    fun clearDatabase() {
        synchronized(writeLock) {
            closeReadDb()
            dbFile.delete()
            File(dbFile.parentFile, dbFile.name + "-wal").delete()
            File(dbFile.parentFile, dbFile.name + "-shm").delete()
            _state.value = EpgProgressState()
        }
    }

    private fun getReadDb(): SQLiteDatabase? {
        if (!dbFile.exists()) return null
        readDb?.let { if (it.isOpen) return it }
        return try {
            SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                .also { readDb = it }
        } catch (_: Exception) { null }
    }

    /**
     * Synchronized on this instance, a separate monitor from writeLock, like the queries.
     */
    @Synchronized
    fun closeReadDb() {
        // Errors while closing are ignored. The field is always cleared, so the next query opens a
        // new connection.
        try { readDb?.close() } catch (_: Exception) {}
        readDb = null
    }

    // ── Query ────────────────────────────────────────────────────────────────────

    private fun resolveChannelId(db: SQLiteDatabase, channelId: String, fallbackName: String): String {
        if (channelId.isNotEmpty()) {
            if (db.rawQuery("SELECT 1 FROM programmes WHERE channel_id = ? LIMIT 1;", arrayOf(channelId))
                    .use { it.moveToFirst() }
            ) return channelId
        }
        if (fallbackName.isNotEmpty()) {
            return db.rawQuery(
                "SELECT id FROM channels WHERE display_name = ? COLLATE NOCASE LIMIT 1;",
                arrayOf(fallbackName),
            ).use { c -> if (c.moveToFirst()) c.getString(0) ?: channelId else channelId }
        }
        return channelId
    }

    /**
     * nowUtc of 0 or less means the current clock. epgOffsetSec is subtracted before the SQL and
     * added back to the returned start and end. elapsed and duration then compare now with the
     * shifted times.
     */
    @Synchronized
    fun getCurrentAndNext(
        channelId: String,
        fallbackName: String,
        nowUtc: Long = 0L,
        epgOffsetSec: Long = 0L,
    ): CurrentAndNextEpg {
        val db = getReadDb() ?: return CurrentAndNextEpg(null, null)
        val now = if (nowUtc > 0) nowUtc else Instant.now().epochSecond
        val dbNow = now - epgOffsetSec
        val resolvedId = resolveChannelId(db, channelId, fallbackName)
        if (resolvedId.isEmpty()) return CurrentAndNextEpg(null, null)

        var currentInfo: EpgCurrentInfo? = null
        // If programmes overlap at dbNow, the one that started latest is taken as current.
        db.rawQuery(
            """
            SELECT start_utc, end_utc, title, description, icon_url
            FROM programmes
            WHERE channel_id = ? AND start_utc <= ? AND end_utc > ?
            ORDER BY start_utc DESC LIMIT 1;
            """.trimIndent(),
            arrayOf(resolvedId, dbNow.toString(), dbNow.toString()),
        ).use { c ->
            if (c.moveToFirst()) {
                val start = c.getLong(0) + epgOffsetSec
                val end = c.getLong(1) + epgOffsetSec
                // The minimum of 1 keeps the division and the fraction defined for zero-length
                // rows.
                val duration = maxOf(1L, end - start)
                val elapsed = (now - start).coerceIn(0L, duration)
                val nowItem = EpgProgramme(
                    channelId = resolvedId,
                    startUtc = start,
                    endUtc = end,
                    title = c.getString(2) ?: "",
                    description = c.getString(3) ?: "",
                    iconUrl = c.getString(4) ?: "",
                )
                // Passes the elapsed fraction, whole minutes elapsed, minutes remaining rounded
                // up, and total minutes. For start 0, end 3600 and now 1000 these are about 0.278,
                // 16, (2600 + 59) / 60 = 44 and 60.
                currentInfo = EpgCurrentInfo(
                    nowItem,
                    elapsed.toFloat() / duration.toFloat(),
                    (elapsed / 60L).toInt(),
                    ((duration - elapsed + 59L) / 60L).toInt(),
                    (duration / 60L).toInt(),
                )
            }
        }

        var nextProg: EpgProgramme? = null
        // The next programme is the first one starting strictly after now, regardless of when the
        // current one ends. If the schedule has a gap, the programme after the gap is returned.
        db.rawQuery(
            """
            SELECT start_utc, end_utc, title, description, icon_url
            FROM programmes
            WHERE channel_id = ? AND start_utc > ?
            ORDER BY start_utc ASC LIMIT 1;
            """.trimIndent(),
            arrayOf(resolvedId, dbNow.toString()),
        ).use { c ->
            if (c.moveToFirst()) {
                nextProg = EpgProgramme(
                    channelId = resolvedId,
                    startUtc = c.getLong(0) + epgOffsetSec,
                    endUtc = c.getLong(1) + epgOffsetSec,
                    title = c.getString(2) ?: "",
                    description = c.getString(3) ?: "",
                    iconUrl = c.getString(4) ?: "",
                )
            }
        }

        return CurrentAndNextEpg(currentInfo, nextProg)
    }

    /**
     * Returns rows that overlap the window, meaning they end after from and start before to,
     * sorted by start. Times are shifted by epgOffsetSec.
     */
    @Synchronized
    fun queryChannelProgrammes(
        channelId: String,
        fallbackName: String,
        fromUtc: Long,
        toUtc: Long,
        epgOffsetSec: Long = 0L,
    ): List<EpgProgramme> {
        val db = getReadDb() ?: return emptyList()
        val resolvedId = resolveChannelId(db, channelId, fallbackName)
        if (resolvedId.isEmpty()) return emptyList()
        // The caller's window is in shifted time, so it is moved back into stored time. With an
        // offset of 3600, a fromUtc of 10000 queries from 6400.
        val dbFrom = fromUtc - epgOffsetSec
        val dbTo = toUtc - epgOffsetSec
        val out = mutableListOf<EpgProgramme>()
        db.rawQuery(
            """
            SELECT channel_id, start_utc, end_utc, title, description, icon_url, category
            FROM programmes
            WHERE channel_id = ? AND end_utc > ? AND start_utc < ?
            ORDER BY start_utc ASC;
            """.trimIndent(),
            arrayOf(resolvedId, dbFrom.toString(), dbTo.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    EpgProgramme(
                        channelId = c.getString(0) ?: "",
                        startUtc = c.getLong(1) + epgOffsetSec,
                        endUtc = c.getLong(2) + epgOffsetSec,
                        title = c.getString(3) ?: "",
                        description = c.getString(4) ?: "",
                        iconUrl = c.getString(5) ?: "",
                        category = c.getString(6) ?: "",
                    ),
                )
            }
        }
        return out
    }

    /**
     * Builds display rows for one channel and the index to focus on. That is the live row, else
     * the first row not yet ended, else the last row, and -1 when there are no rows. The window
     * starts 1 day back, or 1 to 30 catch-up days back when the channel has an archive, and ends 2
     * days ahead.
     */
    fun buildChannelProgrammeRows(
        channel: ChannelInfo,
        globalCatchupEnabled: Boolean,
        defaultCatchupDays: Int,
        globalEpgOffsetSec: Long = 0L,
    ): Pair<List<EpgRowItem>, Int> {
        val now = Instant.now().epochSecond
        val hasArchive = channel.hasCatchup(globalCatchupEnabled)
        val chDays = if (channel.catchupDays > 0) channel.catchupDays else defaultCatchupDays
        val daysBack = if (hasArchive) chDays.coerceIn(1, 30) else 1
        val fromUtc = now - daysBack.toLong() * 86400L
        val toUtc = now + 2L * 86400L
        val archiveCutoff = now - daysBack.toLong() * 86400L
        // The channel's shift is added to the global offset. For example, a tvgShiftMinutes of -60
        // with a global offset of 0 gives -3600 seconds.
        val channelEpgOffset = globalEpgOffsetSec + channel.tvgShiftMinutes.toLong() * 60L
        val progs = queryChannelProgrammes(channel.id, channel.name, fromUtc, toUtc, channelEpgOffset)

        // Times and day labels use the device's default time zone. today is computed once, so
        // every row is labelled against the same day.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)

        var liveIdx = -1
        val rows = ArrayList<EpgRowItem>(progs.size)
        progs.forEachIndexed { i, p ->
            val startZdt = Instant.ofEpochSecond(p.startUtc).atZone(zone)
            val endZdt = Instant.ofEpochSecond(p.endUtc).atZone(zone)
            // Each row is live, future or past. Only past rows can be archive rows, and only when
            // the channel has catch-up and the row ends within the catch-up window.
            val isLive = p.startUtc <= now && p.endUtc > now
            val isFuture = p.startUtc > now
            val isArchive = hasArchive && !isFuture && !isLive && p.endUtc >= archiveCutoff
            val totalSec = max(1L, p.endUtc - p.startUtc)
            val progress = if (isLive) {
                ((now - p.startUtc).coerceIn(0L, totalSec).toFloat() / totalSec.toFloat())
            } else {
                0f
            }
            if (isLive) liveIdx = i

            val dateStr = fmtDateDmy.format(startZdt)
            val relDay = formatDayLabel(startZdt.toLocalDate(), today)

            rows.add(
                EpgRowItem(
                    startUtc = p.startUtc,
                    endUtc = p.endUtc,
                    title = p.title,
                    description = p.description,
                    iconUrl = p.iconUrl,
                    timeText = "${fmtTimeHm.format(startZdt)} – ${fmtTimeHm.format(endZdt)}",
                    dateText = dateStr,
                    dayLabel = relDay,
                    durationMin = max(1L, (p.endUtc - p.startUtc) / 60L).toInt(),
                    isLive = isLive,
                    isArchive = isArchive,
                    isFuture = isFuture,
                    progress = progress,
                ),
            )
        }

        // With nothing on air, focus moves to the first programme that has not ended. If all have
        // ended, it moves to the last one.
        if (liveIdx < 0 && rows.isNotEmpty()) {
            liveIdx = rows.indexOfFirst { it.endUtc > now }
            if (liveIdx < 0) liveIdx = rows.lastIndex
        }

        return rows to liveIdx
    }

    /**
     * For days from two before today to two after, it gives a translated relative word and
     * "dd.MM", but only when a configManager was supplied. Otherwise it gives the weekday and the
     * full date. For example, the day before today becomes tr("yesterday") + " • " + dd.MM.
     */
    private fun formatDayLabel(
        date: LocalDate,
        today: LocalDate,
    ): String {
        // Both values are LocalDate, so this counts calendar days, with negative values for the
        // past.
        val diff = ChronoUnit.DAYS.between(today, date)
        return when {
            diff == -2L && configManager != null -> "${configManager.tr("day_before_yesterday")} • ${fmtDayDm.format(date)}"
            diff == -1L && configManager != null -> "${configManager.tr("yesterday")} • ${fmtDayDm.format(date)}"
            diff == 0L && configManager != null -> "${configManager.tr("today")} • ${fmtDayDm.format(date)}"
            diff == 1L && configManager != null -> "${configManager.tr("tomorrow")} • ${fmtDayDm.format(date)}"
            diff == 2L && configManager != null -> "${configManager.tr("day_plus_2")} • ${fmtDayDm.format(date)}"
            else -> fmtDayFull.format(date)
        }
    }

    /**
     * Возвращает программы для нескольких каналов в одном SQL-запросе — для сетки телегида.
     *
     * Каждый канал может иметь свой tvgShiftMinutes. Запрос охватывает окно
     * [windowStartUtc, windowEndUtc], расширенное на крайние сдвиги каналов,
     * чтобы сдвинутые программы не выпадали из выборки.
     *
     * Результат — Map канал → список программ в «пользовательском» времени (с применением
     * globalEpgOffsetSec + channel.tvgShiftMinutes).
     */
    @Synchronized
    fun queryGridWindow(
        channels: List<ChannelInfo>,
        windowStartUtc: Long,
        windowEndUtc: Long,
        globalEpgOffsetSec: Long = 0L,
    ): Map<String, List<EpgProgramme>> {
        // The result is keyed by channel id, or by name when the id is empty. A channel with no
        // rows in the window has no entry. Each channel listed under a shared resolved id gets its
        // own copy of the rows, shifted by its own offset.
        val db = getReadDb() ?: return emptyMap()
        if (channels.isEmpty()) return emptyMap()

        // Резолвим id → канонический id в БД. resolveChannelId требует вызова на каждый канал,
        // поэтому делаем один проход по списку.
        data class ChMeta(val originalKey: String, val resolvedId: String, val shiftSec: Long)
        // resolveChannelId runs one or two queries per channel, so the cost grows with the list
        // even though the programme rows come from a single query.
        val chMetas = channels.map { ch ->
            val key = ch.id.ifEmpty { ch.name }
            // Сдвиг канала применяем на формировании результата (после чтения из БД).
            // Для расширения SQL-окна берём минимальный и максимальный сдвиг ниже (по всем каналам сразу).
            val shiftSec = globalEpgOffsetSec + ch.tvgShiftMinutes * 60L
            val resolved = resolveChannelId(db, ch.id, ch.name)
            ChMeta(key, resolved, shiftSec)
        }
        // Группируем: для каждого resolvedId — список исходных ключей (могут быть дубли).
        val resolvedToOriginal = HashMap<String, MutableList<String>>()
        val origShiftMap = HashMap<String, Long>(channels.size)
        var minShift = Long.MAX_VALUE
        var maxShift = Long.MIN_VALUE
        for (m in chMetas) {
            origShiftMap[m.originalKey] = m.shiftSec
            if (m.shiftSec < minShift) minShift = m.shiftSec
            if (m.shiftSec > maxShift) maxShift = m.shiftSec
            // Channels that resolve to an empty id get no programmes, but their shift still counts
            // toward the bounds.
            if (m.resolvedId.isEmpty()) continue
            resolvedToOriginal.getOrPut(m.resolvedId) { mutableListOf() }.add(m.originalKey)
        }
        if (resolvedToOriginal.isEmpty()) return emptyMap()
        if (minShift == Long.MAX_VALUE) minShift = 0L
        if (maxShift == Long.MIN_VALUE) maxShift = 0L

        val resolvedIds = resolvedToOriginal.keys.toList()
        // One "?" per resolved id. Each id and both bounds are bound as string arguments.
        val placeholders = resolvedIds.joinToString(",") { "?" }
        val sql = """
            SELECT channel_id, start_utc, end_utc, title, description, icon_url, category
            FROM programmes
            WHERE channel_id IN ($placeholders) AND end_utc > ? AND start_utc < ?
            ORDER BY channel_id, start_utc ASC;
        """.trimIndent()
        // The stored-time bounds are widened so that every channel's shifted rows can fall inside.
        // With shifts of -3600 and +7200 and a window of 100000 to 110000, the SQL asks for
        // end_utc > 92800 and start_utc < 113600.
        val args = ArrayList<String>(resolvedIds.size + 2).apply {
            addAll(resolvedIds)
            add((windowStartUtc - maxShift).toString())
            add((windowEndUtc - minShift).toString())
        }

        val out = HashMap<String, MutableList<EpgProgramme>>()
        db.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) {
                // Rows whose channel_id is null or not among the requested ids are skipped.
                val resolvedId = c.getString(0) ?: continue
                val start = c.getLong(1)
                val end = c.getLong(2)
                val title = c.getString(3) ?: ""
                val desc = c.getString(4) ?: ""
                val icon = c.getString(5) ?: ""
                val cat = c.getString(6) ?: ""
                val originals = resolvedToOriginal[resolvedId] ?: continue
                for (origKey in originals) {
                    // Применяем к каждому исходному каналу его персональный сдвиг.
                    val chShift = origShiftMap[origKey] ?: globalEpgOffsetSec
                    val sStart = start + chShift
                    val sEnd = end + chShift
                    // The widened query returns extra rows, so each copy is checked again against
                    // the exact window after its channel's shift.
                    if (sEnd <= windowStartUtc || sStart >= windowEndUtc) continue
                    out.getOrPut(origKey) { mutableListOf() }.add(
                        EpgProgramme(resolvedId, sStart, sEnd, title, desc, icon, cat),
                    )
                }
            }
        }
        return out
    }

    /**
     * Finds the first programme starting at or after currentEndUtc, converting between shifted and
     * stored time with epgOffsetSec. It returns null when there is no database, the channel does
     * not resolve, or no later row exists.
     */
    @Synchronized
    fun getNextArchiveProgramme(
        channelId: String,
        fallbackName: String,
        currentEndUtc: Long,
        epgOffsetSec: Long = 0L,
    ): EpgProgramme? {
        val db = getReadDb() ?: return null
        val resolvedId = resolveChannelId(db, channelId, fallbackName)
        if (resolvedId.isEmpty()) return null
        // Backs off 5 seconds so a programme that starts exactly at, or slightly before, the
        // current end still matches. For example, an end of 10000 with offset 0 searches from
        // start_utc 9995.
        val dbTarget = currentEndUtc - epgOffsetSec - 5L
        return db.rawQuery(
            """
            SELECT channel_id, start_utc, end_utc, title, description, icon_url, category
            FROM programmes
            WHERE channel_id = ? AND start_utc >= ?
            ORDER BY start_utc ASC LIMIT 1;
            """.trimIndent(),
            arrayOf(resolvedId, dbTarget.toString()),
        ).use { c ->
            if (c.moveToFirst()) EpgProgramme(
                channelId = c.getString(0) ?: resolvedId,
                startUtc = c.getLong(1) + epgOffsetSec,
                endUtc = c.getLong(2) + epgOffsetSec,
                title = c.getString(3) ?: "",
                description = c.getString(4) ?: "",
                iconUrl = c.getString(5) ?: "",
                category = c.getString(6) ?: "",
            ) else null
        }
    }
}
