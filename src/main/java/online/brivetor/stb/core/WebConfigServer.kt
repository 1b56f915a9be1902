/*
 * Serves a small configuration page and JSON API over plain HTTP on the given port, listening on
 * all interfaces. start launches an accept loop on Dispatchers.IO in the caller's scope, and each
 * accepted socket gets its own child coroutine. That coroutine reads the headers and body,
 * dispatches on method and path, writes one response and closes the connection. GET requests read
 * stored settings from configManager, the channel count from channelRepository and progress from
 * epgManager. A POST writes settings through configManager.updateSettings and then calls
 * onConfigUpdated with flags saying which sources to reload. m3uLoading and m3uError are set from
 * outside and only reported back in the status JSON.
 */
package online.brivetor.stb.core

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Kleiner eingebauter HTTP-Server auf Basis normaler Coroutines.
 *
 * Dient Handy/PC im selben Netz (LAN) im Webbrowser als einfache Konfigseite.
 */
class WebConfigServer(
    private val configManager: ConfigManager,
    private val channelRepository: ChannelRepository,
    private val epgManager: EpgManager,
    private val port: Int = 8080,
    private val onConfigUpdated: (m3uChanged: Boolean, epgChanged: Boolean) -> Unit
) {
    /**
     * Job of the accept loop; start checks it to avoid running a second loop, and stop cancels and
     * clears it.
     */
    private var acceptJob: Job? = null
    /**
     * Listening socket, published by the loop once bound, so that stop can close it and wake a
     * blocked accept, which cancelling the coroutine alone does not interrupt.
     */
    private var serverSocket: ServerSocket? = null

    /**
     * Written by other threads and read by client coroutines when building the status JSON, hence
     * volatile; nothing in this class assigns it.
     */
    @Volatile
    var m3uLoading: Boolean = false

    /**
     * Last playlist error text, empty when there is none; the page shows it only while m3uLoading
     * is false.
     */
    @Volatile
    var m3uError: String = ""

    /**
     * Does nothing while a previous loop is still active. Client coroutines are children of the
     * accept job, so cancelling the given scope ends the loop and any running requests together.
     */
    fun start(scope: CoroutineScope) {
        if (acceptJob?.isActive == true) return

        acceptJob = scope.launch(Dispatchers.IO) {
            var s: ServerSocket? = null
            try {
                // Created unbound so reuseAddress can be set before bind, which lets a restart
                // bind the port while old connections still linger in TIME_WAIT.
                s = ServerSocket()
                s.reuseAddress = true
                s.bind(InetSocketAddress("0.0.0.0", port))
                serverSocket = s

                // accept blocks here; once stop closes the socket it throws, the catch below
                // swallows that, and the loop ends.
                while (isActive && !s.isClosed) {
                    val client = s.accept()
                    // Each client runs in its own child coroutine, so a slow client does not hold
                    // up the next accept.
                    launch(Dispatchers.IO) {
                        // A client that times out or drops the connection ends only its own request.
                        try { handleClient(client) } catch (_: IOException) {}
                    }
                }
            } catch (e: Exception) {
                // bewusst still: Fehler beim Binden oder Annehmen beenden nur die Schleife
            } finally {
                // The port is freed however the loop ends, so a later start can bind it again.
                try { s?.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Closing the socket is what actually wakes the blocked accept. Both fields are cleared so
     * that a later start passes its isActive check and binds again.
     */
    fun stop() {
        acceptJob?.cancel()
        acceptJob = null
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
    }

    private fun handleClient(socket: Socket) {
        // use closes the socket after the single response, which matches the Connection: close
        // header written by sendResponse.
        socket.use { s ->
            s.soTimeout = 5000
            // Buffered, because the header loop below reads one byte at a time.
            val input = BufferedInputStream(s.getInputStream())

            // Read HTTP headers until \r\n\r\n (max 64 KB)
            val headerBuffer = ByteArrayOutputStream()
            // The last three bytes seen. Together with the current byte they detect the blank line
            // that ends the headers, without searching the buffer.
            var prev3 = 0
            var prev2 = 0
            var prev1 = 0
            // Header reading stops at 64 KB even without a terminator, and whatever was read by
            // then is parsed as is.
            val maxHeaderBytes = 64 * 1024
            var headerBytesRead = 0

            // Example: for "GET / HTTP/1.1\r\n\r\n" the loop stops on the final \n, because the
            // three earlier bytes are \r, \n and \r. Stopping there leaves the body unread in the
            // stream for the code below.
            while (headerBytesRead < maxHeaderBytes) {
                val byte = input.read()
                // End of stream also ends the header read, and the partial text still goes on to
                // parsing.
                if (byte < 0) break
                headerBuffer.write(byte)
                headerBytesRead++

                if (prev3 == '\r'.code && prev2 == '\n'.code && prev1 == '\r'.code && byte == '\n'.code) break
                prev3 = prev2
                prev2 = prev1
                prev1 = byte
            }

            val headerStr = headerBuffer.toString(StandardCharsets.UTF_8.name())

            // The closing blank line leaves empty strings at the end of the list; they match none
            // of the header prefixes below.
            val headerLines = headerStr.split("\r\n")
            if (headerLines.isEmpty()) {
                sendResponse(s, 400, "Bad Request", "text/plain", "Bad Request".toByteArray())
                return
            }

            // A line like "GET /api/status?x=1 HTTP/1.1" splits into method, target and version. A
            // line with fewer than two parts is refused.
            val requestLine = headerLines[0].trim().split(" ")
            if (requestLine.size < 2) {
                sendResponse(s, 400, "Bad Request", "text/plain", "Bad Request".toByteArray())
                return
            }

            val method = requestLine[0].uppercase()
            // The query string is dropped, so /api/status?x=1 is routed the same as /api/status.
            val path = requestLine[1].substringBefore('?')

            // These are the defaults when a header is absent: no body, and an empty origin and
            // host.
            var contentLength = 0
            var origin = ""
            var host = ""
            for (i in 1 until headerLines.size) {
                // Header names are matched case-insensitively on a lowercased copy. Origin and
                // host values are also taken from that copy, so they compare in lower case.
                val line = headerLines[i].lowercase()
                if (line.startsWith("content-length:")) {
                    // The value comes from the original line. A non-numeric value counts as 0,
                    // meaning no body, and a repeated header keeps its last value.
                    contentLength = headerLines[i].substringAfter(':').trim().toIntOrNull() ?: 0
                }
                if (line.startsWith("origin:")) origin = line.substringAfter(':').trim()
                if (line.startsWith("host:")) host = line.substringAfter(':').trim()
            }

            // Read body bytes if Content-Length is valid and reasonable (<= 64 KB)
            val bodyBytes = if (contentLength in 1..65536) {
                // Only declared lengths from 1 to 65536 are read here. Any other value, including
                // a negative one, gives an empty body.
                val bytes = ByteArray(contentLength)
                var bytesRead = 0
                // read may return fewer bytes than requested, so the loop continues until the
                // declared length is filled or the stream ends.
                while (bytesRead < contentLength) {
                    val read = input.read(bytes, bytesRead, contentLength - bytesRead)
                    if (read < 0) break
                    bytesRead += read
                }
                // If the stream ends early, only the bytes actually received are kept, for example
                // 10 of a declared 20.
                bytes.copyOf(bytesRead)
            } else {
                ByteArray(0)
            }

            // ---- dispatch ----
            if (method == "GET" && (path == "/" || path == "/index.html")) {
                // The page is a constant string that is encoded again on each request.
                val htmlBytes = HTML_PAGE.toByteArray(Charsets.UTF_8)
                sendResponse(s, 200, "OK", "text/html; charset=utf-8", htmlBytes)
                return
            }

            // Both paths return the same JSON, mixing stored settings with live counts and
            // progress. The page uses /api/config to fill its form and /api/status for its polling
            // pill.
            if (method == "GET" && (path == "/api/config" || path == "/api/status")) {
                // These values are snapshots read at this moment; nothing holds the three sources
                // consistent with each other.
                val settings = configManager.settings.value
                val epgState = epgManager.state.value
                val json = JSONObject().apply {
                    put("m3uUrl", settings.m3uUrl)
                    put("epgUrl", settings.epgUrl)
                    put("updateIntervalHours", settings.updateIntervalHours)
                    put("catchupEnabled", settings.catchupEnabled)
                    put("catchupDays", settings.catchupDays)
                    put("language", settings.language)
                    put("uiScaleLevel", settings.uiScaleLevel)
                    put("bufferProfile", settings.bufferProfile)
                    put("fpsAdaptionMode", settings.fpsAdaptionMode)
                    put("playerEngineType", settings.playerEngineType)
                    put("hdmiPassthrough", settings.hdmiPassthrough)
                    put("localTimeshiftEnabled", settings.localTimeshiftEnabled)
                    put("epgTimeOffsetMinutes", settings.epgTimeOffsetMinutes)
                    put("channelCount", channelRepository.totalCount.value)
                    put("m3uLoading", m3uLoading)
                    put("m3uError", m3uError)
                    put("epgUpdating", epgState.updating)
                    put("epgProgress", epgState.progressPercent)
                    put("epgParsedCount", epgState.parsedCount)
                    put("epgBytesReceived", epgState.bytesReceived)
                    put("epgBytesTotal", epgState.bytesTotal)
                }
                sendResponse(s, 200, "OK", "application/json; charset=utf-8", json.toString().toByteArray())
                return
            }

            if (method == "POST" && path == "/api/config") {
                // A browser names the page's origin; a page from another site may not change the
                // settings. Clients that send no Origin (curl, scripts) are taken as before.
                if (origin.isNotEmpty() && origin.substringAfter("://") != host) {
                    sendResponse(s, 403, "Forbidden", "application/json", "{\"ok\":false}".toByteArray())
                    return
                }
                // Snapshot taken before the update; it is compared with the one taken after to
                // decide which reloads to request.
                val before = configManager.settings.value
                // An empty or non-JSON body makes the JSONObject constructor throw, which sends
                // the request to the form branch below.
                val bodyStr = String(bodyBytes, Charsets.UTF_8)
                var updated = false
                try {
                    // JSON-Body (modernes SPA)
                    val json = JSONObject(bodyStr)
                    // Only keys present in the JSON replace values. A value of the wrong type
                    // falls back to the current one through the opt getters, so "catchupDays":"x"
                    // keeps the stored days. Settings such as bufferProfile are reported by GET
                    // but are not changed here.
                    configManager.updateSettings { current ->
                        current.copy(
                            m3uUrl = if (json.has("m3uUrl")) json.optString("m3uUrl", current.m3uUrl) else current.m3uUrl,
                            epgUrl = if (json.has("epgUrl")) json.optString("epgUrl", current.epgUrl) else current.epgUrl,
                            updateIntervalHours = if (json.has("updateIntervalHours")) json.optInt("updateIntervalHours", current.updateIntervalHours) else current.updateIntervalHours,
                            catchupEnabled = if (json.has("catchupEnabled")) json.optBoolean("catchupEnabled", current.catchupEnabled) else current.catchupEnabled,
                            catchupDays = if (json.has("catchupDays")) json.optInt("catchupDays", current.catchupDays) else current.catchupDays,
                            language = if (json.has("language")) json.optString("language", current.language) else current.language
                        )
                    }
                    // A JSON object with none of the known keys still counts as an update, so the
                    // request succeeds and reloads may still be triggered.
                    updated = true
                } catch (_: Exception) {
                    // Rückfallebene: klassisches Formular
                    // A malformed percent escape makes the body unreadable, so it is refused as such.
                    val form = runCatching { parseForm(bodyStr) }.getOrDefault(emptyMap())
                    // The form branch applies only when at least one URL field is present; a body
                    // with neither ends in the 400 below.
                    if (form.containsKey("m3uUrl") || form.containsKey("epgUrl")) {
                        configManager.updateSettings { current ->
                            current.copy(
                                m3uUrl = form["m3uUrl"] ?: current.m3uUrl,
                                epgUrl = form["epgUrl"] ?: current.epgUrl
                            )
                        }
                        updated = true
                    }
                }

                // Reached both for a form without URL fields and for a body that is neither JSON
                // nor a readable form.
                if (!updated) {
                    sendResponse(s, 400, "Bad Request", "application/json", "{\"ok\":false}".toByteArray())
                    return
                }

                val after = configManager.settings.value
                // Neu laden, wenn sich die URL geändert hat oder eine URL gesetzt ist
                val m3uNeeds = (before.m3uUrl != after.m3uUrl) || after.m3uUrl.isNotEmpty()
                val epgNeeds = (before.epgUrl != after.epgUrl) || after.epgUrl.isNotEmpty()

                // The callback runs synchronously on this client's IO thread before the reply is
                // written, so a slow callback delays the response.
                onConfigUpdated(m3uNeeds, epgNeeds)
                sendResponse(s, 200, "OK", "application/json; charset=utf-8", "{\"ok\":true}".toByteArray())
                return
            }

            // 404
            sendResponse(s, 404, "Not Found", "text/plain", "Not Found".toByteArray())
        }
    }

    /** einfache application/x-www-form-urlencoded Auswertung */
    private fun parseForm(body: String): Map<String, String> {
        // Pairs without '=' or with an empty name (idx <= 0) are skipped, and a later duplicate
        // key overwrites an earlier one.
        val map = HashMap<String, String>()
        for (pair in body.split('&')) {
            val idx = pair.indexOf('=')
            if (idx <= 0) continue
            // URLDecoder turns '+' into a space and decodes %XX escapes. A malformed escape throws
            // IllegalArgumentException, which the caller's runCatching turns into an empty map.
            val key = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
            val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
            map[key] = value
        }
        return map
    }

    /**
     * Writes one complete HTTP/1.1 response. Content-Length is the byte count of body, not its
     * character count, which matters for non-ASCII JSON.
     */
    private fun sendResponse(
        socket: Socket,
        status: Int,
        statusText: String,
        contentType: String,
        body: ByteArray
    ) {
        val headBuilder = StringBuilder()
        headBuilder.append("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n")
        headBuilder.append("Content-Type: ").append(contentType).append("\r\n")
        headBuilder.append("Content-Length: ").append(body.size).append("\r\n")
        headBuilder.append("Connection: close\r\n\r\n")

        val out = socket.getOutputStream()
        // The header text is pure ASCII, and the body bytes follow it unchanged.
        out.write(headBuilder.toString().toByteArray(StandardCharsets.US_ASCII))
        out.write(body)
        out.flush()
    }

    /**
     * The page script loads the config once, polls /api/status every 1.5 seconds and posts its
     * fields as JSON, so its saves use the JSON branch of the POST handler rather than the form
     * fallback.
     */
    companion object {
        private const val HTML_PAGE = """<!DOCTYPE html>
<html lang="de">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>Kanelion STB (Android TV / Fire TV Setup)</title>
  <style>
    * { box-sizing: border-box; }
    body { margin: 0; padding: 20px; font-family: system-ui, -apple-system, sans-serif; background: #0b1020; color: #f0f4ff; }
    .card { max-width: 640px; margin: 0 auto; background: #141d38; border: 1px solid #2b4480; border-radius: 14px; padding: 24px; box-shadow: 0 10px 30px rgba(0,0,0,0.45); }
    h1 { margin: 0 0 6px; font-size: 22px; color: #fff; }
    p.sub { margin: 0 0 16px; color: #9eb0d8; font-size: 14px; }
    .live-pill { display: inline-block; padding: 6px 12px; border-radius: 999px; background: #0e1936; border: 1px solid #355296; color: #9ec5ff; font-size: 13px; margin-bottom: 14px; }
    label { display: block; margin: 14px 0 6px; font-weight: 600; font-size: 15px; }
    input[type=text], input[type=number], select { width: 100%; padding: 12px; border-radius: 8px; border: 1px solid #355296; background: #0b1224; color: #fff; font-size: 15px; }
    .row { display: flex; gap: 8px; flex-wrap: wrap; margin-top: 8px; }
    button { padding: 11px 16px; border: none; border-radius: 8px; cursor: pointer; font-weight: 600; font-size: 15px; }
    .btn-sec { background: #1f3366; color: #d8e5ff; font-size: 13px; padding: 8px 12px; }
    .btn-pri { background: #2b78c5; color: #fff; width: 100%; margin-top: 20px; font-size: 17px; padding: 14px; }
    .btn-pri:hover { background: #368ae0; }
    .check-row { display: flex; align-items: center; gap: 10px; margin-top: 14px; }
    .check-row input { width: 20px; height: 20px; }
    #status { margin-top: 14px; padding: 12px; border-radius: 8px; display: none; font-weight: 600; }
    .ok { background: #164b2e; color: #b6f5cf; }
    .err { background: #5a1c24; color: #ffc7ce; }
  </style>
</head>
<body>
  <div class="card">
    <h1>Kanelion Set-Top-Box (Android TV / Fire TV)</h1>
    <p class="sub">Konfiguration von M3U &amp; EPG / Настройка ссылок M3U и EPG</p>
    <div id="livePill" class="live-pill">Status wird geladen...</div>

    <label for="m3uUrl">M3U Playlist URL</label>
    <input id="m3uUrl" type="text" placeholder="https://example.com/playlist.m3u">

    <label for="epgUrl">EPG XMLTV URL</label>
    <input id="epgUrl" type="text" placeholder="https://example.com/epg.xml">

    <label for="updateInterval">EPG &amp; Playlist Update</label>
    <select id="updateInterval">
      <option value="6">Alle 6 Stunden / Каждые 6 часов</option>
      <option value="12">Alle 12 Stunden / Каждые 12 часов</option>
      <option value="24">Alle 24 Stunden / Каждые 24 часа</option>
      <option value="0">Nur beim Start / Только при запуске</option>
    </select>

    <div class="check-row">
      <input id="catchupEnabled" type="checkbox">
      <label for="catchupEnabled" style="margin:0;">TV-Archiv (Catchup) / ТВ-архив</label>
    </div>

    <label for="catchupDays">Archiv-Tage / Дней архива</label>
    <input id="catchupDays" type="number" min="1" max="30" value="7">

    <label for="language">Sprache / Язык</label>
    <select id="language">
      <option value="de">Deutsch</option>
      <option value="ru">Русский</option>
    </select>

    <button class="btn-pri" type="button" onclick="saveConfig()">Speichern &amp; Übernehmen / Сохранить</button>
    <div id="status"></div>
  </div>
  <script>
    function updatePill(data) {
      const pill = document.getElementById('livePill');
      const ch = data.channelCount || 0;
      let epgTxt = '';
      if (data.epgUpdating) {
        if ((data.epgBytesTotal || 0) > 0) epgTxt = 'EPG: ' + (data.epgProgress || 0) + '% (' + (data.epgParsedCount || 0) + ')';
        else epgTxt = 'EPG: ' + ((data.epgBytesReceived || 0) / 1048576).toFixed(1) + ' MB (' + (data.epgParsedCount || 0) + ')';
      } else {
        epgTxt = 'EPG: ' + (data.epgParsedCount || 0);
      }
      pill.textContent = 'Sender / Каналы: ' + ch + '  •  ' + epgTxt;
      if (data.m3uError && !data.m3uLoading) {
        const st = document.getElementById('status');
        st.style.display = 'block';
        st.className = 'err';
        st.textContent = 'M3U Fehler: ' + data.m3uError;
      }
    }
    async function refreshStatus() {
      try { const res = await fetch('/api/status'); updatePill(await res.json()); } catch (e) {}
    }
    async function loadConfig() {
      try {
        const res = await fetch('/api/config');
        const data = await res.json();
        document.getElementById('m3uUrl').value = data.m3uUrl || '';
        document.getElementById('epgUrl').value = data.epgUrl || '';
        document.getElementById('updateInterval').value = String(data.updateIntervalHours ?? 12);
        document.getElementById('catchupEnabled').checked = !!data.catchupEnabled;
        document.getElementById('catchupDays').value = data.catchupDays || 7;
        document.getElementById('language').value = data.language || 'de';
        updatePill(data);
      } catch (e) {}
    }
    async function saveConfig() {
      const status = document.getElementById('status');
      const payload = {
        m3uUrl: document.getElementById('m3uUrl').value.trim(),
        epgUrl: document.getElementById('epgUrl').value.trim(),
        updateIntervalHours: parseInt(document.getElementById('updateInterval').value, 10),
        catchupEnabled: document.getElementById('catchupEnabled').checked,
        catchupDays: parseInt(document.getElementById('catchupDays').value, 10) || 7,
        language: document.getElementById('language').value
      };
      try {
        const res = await fetch('/api/config', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(payload) });
        const data = await res.json();
        status.style.display = 'block';
        if (data.ok) {
          status.className = 'ok';
          status.textContent = 'Gespeichert! Playlist & EPG werden geladen... / Сохранено!';
          setTimeout(refreshStatus, 1500);
          setTimeout(refreshStatus, 4000);
        } else {
          status.className = 'err';
          status.textContent = 'Fehler beim Speichern / Ошибка сохранения';
        }
      } catch (e) {
        status.style.display = 'block';
        status.className = 'err';
        status.textContent = 'Verbindungsfehler / Ошибка соединения';
      }
    }
    loadConfig();
    setInterval(refreshStatus, 1500);
  </script>
</body>
</html>"""
    }
}
