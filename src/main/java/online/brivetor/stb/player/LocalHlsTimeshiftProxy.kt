/*
 * Runs a loopback HTTP server that hands a player HLS playlists built from repeatedly fetched
 * upstream playlists. start fetches the upstream URL, binds the server, and then does one of two
 * things: for a master playlist it stores a rewritten copy whose variants point at /track/N.m3u8,
 * and for a media playlist it registers that playlist as track 0. A background poller and
 * on-demand refreshes in handleClient feed each track's accumulator. The tracks map,
 * masterContent, activeLocalUrl and primaryTrackIdx are shared between the caller, the poller and
 * per-client coroutines. stopSession clears only session state, while release also closes the
 * server socket.
 */
package online.brivetor.stb.player

import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.text.Charsets

/**
 * In-process HLS timeshift proxy backed by a local loopback server.
 *
 * Upstream media playlists are polled and fed into an [HlsEventAccumulator], which keeps
 * already seen segments and serves them as an EVENT playlist on `127.0.0.1`.
 */
class LocalHlsTimeshiftProxy(
    baseHttpClient: OkHttpClient,
    private val scope: CoroutineScope,
) {
    /**
     * Redirects are followed, so fetchText can return a final URL that differs from the requested
     * one, and that URL becomes the base for resolving playlist entries.
     */
    private val httpClient: OkHttpClient = baseHttpClient.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * The socket and port outlive stopSession, so later start calls reuse the same server.
     */
    private var serverSocket: ServerSocket? = null
    private var serverPort = 0
    private var acceptJob: Job? = null
    private var pollJob: Job? = null

    /**
     * This stays null for media-only upstreams, and handleClient then answers /master.m3u8 with a
     * 404.
     */
    @Volatile
    private var masterContent: String? = null

    /**
     * upstreamUrl is reassigned after each successful refresh, so redirects are followed once and
     * then remembered.
     */
    private class TrackSession(
        var upstreamUrl: String,
        val accumulator: HlsEventAccumulator = HlsEventAccumulator(),
    ) {
        /**
         * Zero means the track has never been fetched; the poller skips non-primary tracks in that
         * state until the player requests them once.
         */
        @Volatile
        var lastFetchMs: Long = 0L
    }

    private val tracks = ConcurrentHashMap<Int, TrackSession>()

    @Volatile
    var activeLocalUrl: String? = null
        private set

    @Volatile
    private var primaryTrackIdx: Int = 0

    val isActive: Boolean get() = activeLocalUrl != null

    /**
     * Reads 0.0 when no session exists for the primary index, for example after stopSession.
     */
    val accumulatedDurationSec: Double
        get() = tracks[primaryTrackIdx]?.accumulator?.getTotalDurationSec() ?: 0.0

    /**
     * Starts the loopback server and fills the initial buffer from the upstream playlist.
     * @param upstreamUrl The original remote stream URL.
     * @return Local player URL (e.g., http://127.0.0.1:54321/master.m3u8) or null
     */
    suspend fun start(upstreamUrl: String): String? = withContext(Dispatchers.IO) {
        // Clears tracks and cancels in-flight calls from any previous session before anything new
        // is registered.
        stopSession()

        val (effectiveUrl, body) = fetchText(upstreamUrl) ?: return@withContext null
        if (!HlsPlaylistParser.isValidHls(body)) return@withContext null

        // A bind failure makes start return null, leaving no server and no active URL.
        val port = try {
            ensureServerStarted()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind local timeshift proxy socket", e)
            return@withContext null
        }
        var localPlayUrl: String

        if (HlsPlaylistParser.isMasterPlaylist(body)) {
            val (masterText, realTracks) = HlsPlaylistParser.rewriteMasterPlaylist(body, effectiveUrl) { idx ->
                "http://127.0.0.1:$port/track/$idx.m3u8"
            }
            if (realTracks.isEmpty()) return@withContext null

            realTracks.forEach { (idx, rawVariant) ->
                tracks[idx] = TrackSession(upstreamUrl = rawVariant)
            }
            // The lowest variant index becomes primary, so keys {2, 0, 5} give 0; the forced
            // refresh fills its buffer before the player asks.
            primaryTrackIdx = realTracks.keys.minOrNull() ?: 0
            refreshTrack(primaryTrackIdx, force = true)

            masterContent = masterText
            localPlayUrl = "http://127.0.0.1:$port/master.m3u8"
        } else {
            val session = TrackSession(upstreamUrl = effectiveUrl)
            val parsed = HlsPlaylistParser.parseMediaPlaylist(body, effectiveUrl)
            // A media playlist with no segments returns null and registers no track.
            if (parsed.segments.isEmpty()) return@withContext null
            session.accumulator.ingest(parsed)
            session.lastFetchMs = System.currentTimeMillis()
            tracks[0] = session
            primaryTrackIdx = 0
            masterContent = null
            localPlayUrl = "http://127.0.0.1:$port/track/0.m3u8"
        }

        // Set only after the tracks exist, because the poller loop and isActive both depend on
        // this being non-null.
        activeLocalUrl = localPlayUrl
        startBackgroundPoller()
        localPlayUrl
    }

    private fun ensureServerStarted(): Int {
        if (serverSocket?.isClosed == false && serverPort > 0) return serverPort
        val ss = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1")).also {
            serverSocket = it
            serverPort = it.localPort
        }
        acceptJob = scope.launch(Dispatchers.IO) {
            while (isActive && !ss.isClosed) {
                val client = try {
                    ss.accept()
                } catch (_: Exception) {
                    // release closes the socket, which makes the blocking accept throw and this
                    // loop exit; other accept errors just retry.
                    if (ss.isClosed) break else continue
                }
                // Each client runs in its own child coroutine, so a slow upstream refresh does not
                // block accepting others.
                // A client that drops the connection or times out ends only its own request.
                launch(Dispatchers.IO) { try { handleClient(client) } catch (_: IOException) {} }
            }
        }
        return serverPort
    }

    private fun startBackgroundPoller() {
        pollJob?.cancel()
        pollJob = scope.launch(Dispatchers.IO) {
            while (isActive && activeLocalUrl != null) {
                val primaryTarget = tracks[primaryTrackIdx]?.accumulator?.getTargetDuration() ?: 6
                // Waits half the target duration, clamped to 2–4.5 s: a target of 6 gives 3000 ms,
                // 10 gives 4500 ms, 2 gives 2000 ms, and no primary track defaults to 6.
                val delayMs = (primaryTarget * 500L).coerceIn(2000L, 4500L)
                delay(delayMs)
                if (!isActive || activeLocalUrl == null) break
                // Only the primary track and tracks the player has already requested are kept fresh.
                tracks.keys.toList().forEach { idx ->
                    val session = tracks[idx] ?: return@forEach
                    if (idx == primaryTrackIdx || session.lastFetchMs > 0L) {
                        refreshTrack(idx, force = false)
                    }
                }
            }
        }
    }

    private fun refreshTrack(trackIdx: Int, force: Boolean) {
        val session = tracks[trackIdx] ?: return
        val now = System.currentTimeMillis()
        // Unforced calls within 1400 ms of the last successful fetch are skipped, so a player
        // request right after a poll serves the existing accumulator.
        if (!force && (now - session.lastFetchMs) < 1400L) return

        // On failure lastFetchMs is left unchanged and the accumulator untouched, so the next call
        // retries.
        val (effectiveUrl, body) = fetchText(session.upstreamUrl) ?: return
        if (!HlsPlaylistParser.isValidHls(body)) return
        session.upstreamUrl = effectiveUrl

        val parsed = HlsPlaylistParser.parseMediaPlaylist(body, effectiveUrl)
        session.accumulator.ingest(parsed)
        session.lastFetchMs = System.currentTimeMillis()
    }

    /**
     * Returns the post-redirect URL and body, or null on any exception, non-2xx status or missing
     * body; use closes the response either way.
     */
    private fun fetchText(url: String): Pair<String, String>? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36",
                )
                .header("Accept", "*/*")
                .build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val effective = resp.request.url.toString()
                effective to (resp.body?.string() ?: return null)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Implements just enough HTTP/1.1: it reads the request line, discards headers up to the blank
     * line, ignores the method and answers exactly once.
     */
    internal fun handleClient(socket: Socket) {
        socket.use { s ->
            s.soTimeout = 5000
            val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            val requestLine = reader.readLine() ?: return
            while (true) {
                val h = reader.readLine() ?: break
                if (h.isEmpty()) break
            }
            val parts = requestLine.split(' ')
            // "GET /track/3.m3u8?t=1 HTTP/1.1" yields "/track/3.m3u8" and therefore track 3, while
            // a malformed request line yields "" and a 404.
            val path = (parts.getOrNull(1)?.substringBefore('?') ?: "")

            val payload: String? = when {
                path == "/master.m3u8" -> masterContent
                path.startsWith("/track/") && path.endsWith(".m3u8") -> {
                    val trackId = path.removePrefix("/track/").removeSuffix(".m3u8").toIntOrNull()
                    if (trackId != null && tracks.containsKey(trackId)) {
                        // A successful on-demand fetch sets lastFetchMs, which enrols a
                        // non-primary track in background polling.
                        refreshTrack(trackId, force = false)
                        tracks[trackId]?.accumulator?.renderEventPlaylist()
                    } else null
                }
                else -> null
            }

            val os = s.getOutputStream()
            // Reached for unknown paths, non-numeric or unregistered track ids, and master
            // requests when masterContent is null.
            if (payload == null) {
                val msg = "Not Found"
                val head = "HTTP/1.1 404 Not Found\r\n" +
                    "Content-Length: ${msg.length}\r\n" +
                    "Connection: close\r\n\r\n"
                os.write(head.toByteArray(Charsets.US_ASCII))
                os.write(msg.toByteArray(Charsets.UTF_8))
            } else {
                // Content-Length must count UTF-8 bytes rather than characters, because playlists
                // may contain non-ASCII text.
                val out = payload.toByteArray(Charsets.UTF_8)
                val head = buildString {
                    append("HTTP/1.1 200 OK\r\n")
                    append("Content-Type: application/vnd.apple.mpegurl; charset=utf-8\r\n")
                    append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                    append("Content-Length: ${out.size}\r\n")
                    append("Connection: close\r\n\r\n")
                }
                os.write(head.toByteArray(Charsets.US_ASCII))
                os.write(out)
            }
            os.flush()
        }
    }

    /** Stops tracking playlists and releases active upstream connections. */
    fun stopSession() {
        pollJob?.cancel()
        pollJob = null
        activeLocalUrl = null
        masterContent = null
        tracks.clear()
        // OkHttp's newBuilder shares the dispatcher with baseHttpClient, so this cancels that
        // client's in-flight calls as well.
        httpClient.dispatcher.cancelAll()
    }

    /** Full teardown including the server socket and pooled connections. */
    fun release() {
        stopSession()
        // Cancelling the job does not interrupt a blocking accept; closing the socket below is
        // what ends the loop.
        acceptJob?.cancel()
        acceptJob = null
        try {
            serverSocket?.close()
        } catch (_: Exception) { /* ignore */ }
        serverSocket = null
        // Resetting the port makes the next ensureServerStarted bind a fresh socket.
        serverPort = 0
        // The connection pool is also shared with baseHttpClient through newBuilder.
        httpClient.connectionPool.evictAll()
    }

    companion object {
        private const val TAG = "LocalHlsTimeshift"
    }
}
