/*
 * Turns an update manifest given as JSON text into a RemoteUpdateInfo, and decides whether a
 * remote version is newer than the running build. parseManifest picks one entry and
 * parseSingleEntry reads it through the key-priority helpers. resolveApkUrl then makes its
 * download field absolute against the normalized base URL. derivePortalLatestUrls and
 * resolveApkUrl both treat the last base path segment as the project and its parent as the portal
 * root. Parse and URI failures are caught and give null, an empty list or a plainly concatenated
 * URL.
 */
package online.brivetor.stb.core

import java.net.URI
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object UpdateManifestParser {
    const val DEFAULT_APK_NAME = ""
    const val DEFAULT_BASE_URL = "https://updates.example/iptvclient/"

    val MANIFEST_CANDIDATES = listOf(
        "version.json",
        "update.json"
    )

    fun normalizeBaseUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim().ifEmpty { DEFAULT_BASE_URL }
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /**
     * Для базового URL вида .../<проект>/ возвращает endpoint'ы портала.
     */
    fun derivePortalLatestUrls(rawBaseUrl: String): List<String> {
        return try {
            val uri = URI(normalizeBaseUrl(rawBaseUrl))
            // Relative bases yield no endpoints, and malformed ones throw URISyntaxException,
            // which is caught below.
            val scheme = uri.scheme ?: return emptyList()
            val authority = uri.authority ?: return emptyList()
            val path = uri.path.orEmpty().trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }

            // With no path segments there is no project, so no endpoints are returned.
            val project = path.lastOrNull() ?: return emptyList()
            // The last segment is the project and the rest forms the root, e.g. segments [a, proj]
            // give root "/a/"; a single segment gives root "/".
            val rootPath = if (path.size > 1) "/" + path.dropLast(1).joinToString("/") + "/" else "/"
            val root = "$scheme://$authority$rootPath"
            listOf(
                "${root}index.php?project=$project&latest=json",
                "${root}index.php?project=$project&ajax=1"
            )
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun parseManifest(jsonText: String, baseUrl: String = DEFAULT_BASE_URL): RemoteUpdateInfo? {
        val clean = jsonText.trim()
        // Anything that is not a JSON object, such as an array or an HTML error page, is rejected
        // before parsing.
        if (!clean.startsWith("{")) return null

        return try {
            val json = JSONObject(clean)

            // "files" is used only when it is really an array; otherwise the top-level object is
            // read as the single entry.
            if (json.has("files") && json.opt("files") is JSONArray) {
                val files = json.getJSONArray("files")
                var chosen: JSONObject? = null
                // The first entry flagged isLatest wins; without one, the first object entry is
                // used, and non-object items are skipped.
                for (i in 0 until files.length()) {
                    val item = files.optJSONObject(i) ?: continue
                    if (item.optBoolean("isLatest", false)) {
                        chosen = item
                        break
                    }
                    if (chosen == null) chosen = item
                }
                // Once an entry is chosen its result is returned even when null, without falling
                // back to the top-level object.
                chosen?.let { return parseSingleEntry(it, baseUrl) }
            }

            parseSingleEntry(json, baseUrl)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseSingleEntry(obj: JSONObject, baseUrl: String): RemoteUpdateInfo? {
        // Keys are tried in list order, so versionCode beats build and code.
        val code = parseIntField(obj, listOf("versionCode", "build", "code"))
        val name = parseStringField(obj, listOf("versionName", "version", "tag"))
        val fileField = parseStringField(obj, listOf("name", "filename"))
        // The download field falls back to the file name keys, so a bare "app.apk" is later
        // resolved against the base URL.
        val rawApk = parseStringField(obj, listOf("apk", "apkUrl", "url", "file", "filename", "name"))

        // An entry counts as a release only with a positive code, a version name or a file name.
        if (code <= 0 && name.isEmpty() && fileField.isEmpty()) return null

        val apkUrl = resolveApkUrl(rawApk, baseUrl)
        // Without an explicit file name, the last path segment of the resolved URL is used.
        val apkName = fileField.ifEmpty {
            UriPathHelper.extractFileName(apkUrl)
        }

        // Negative codes are clamped to 0, and a missing name is filled from a positive code, e.g.
        // code 42 gives name "42".
        return RemoteUpdateInfo(
            versionCode = code.coerceAtLeast(0),
            versionName = name.ifEmpty { if (code > 0) code.toString() else "" },
            apkUrl = apkUrl,
            changelog = parseChangelog(obj),
            fileName = apkName
        )
    }

    fun resolveApkUrl(apkField: String, baseUrl: String = DEFAULT_BASE_URL): String {
        val raw = apkField.trim()
        // Absolute http and https links, matched case-insensitively, are returned untouched.
        if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
            return raw
        }

        val base = normalizeBaseUrl(baseUrl)
        if (raw.startsWith("?") || raw.startsWith("index.php", true)) {
            return try {
                val baseUri = URI(base)
                val path = baseUri.path.orEmpty().trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotEmpty() }
                val projectRootPath = if (path.size > 1) {
                    "/" + path.dropLast(1).joinToString("/") + "/"
                } else {
                    "/"
                }
                val relative = if (raw.startsWith("?")) "index.php$raw" else raw.removePrefix("/")
                "${baseUri.scheme}://${baseUri.authority}$projectRootPath$relative"
            } catch (_: Exception) {
                base + raw
            }
        }

        return try {
            URI(base).resolve(raw.removePrefix("/")).toString()
        } catch (_: Exception) {
            base + raw.removePrefix("/")
        }
    }

    fun isNewerVersion(
        currentCode: Int,
        currentName: String,
        remoteCode: Int,
        remoteName: String
    ): Boolean {
        // A positive remote code decides alone, and names are then ignored.
        if (remoteCode > 0) {
            return remoteCode > currentCode
        }

        val cleanName = remoteName.trim()
        if (cleanName.isBlank()) return false

        // Dotted names are compared with currentName; other names are checked against currentCode.
        return if (cleanName.contains('.')) {
            compareSemver(cleanName, currentName) > 0
        } else {
            Regex("").matchEntire(cleanName)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?.let { it > currentCode }
                ?: false
        }
    }

    fun compareSemver(left: String, right: String): Int {
        val leftParts = extractNumericParts(left)
        val rightParts = extractNumericParts(right)
        // Shorter part lists are padded with zeros, so [1, 2] and [1, 2, 0] compare equal; the
        // first differing part decides the sign.
        val size = max(leftParts.size, rightParts.size)
        for (i in 0 until size) {
            val l = leftParts.getOrElse(i) { 0 }
            val r = rightParts.getOrElse(i) { 0 }
            if (l != r) return l.compareTo(r)
        }
        return 0
    }

    private fun extractNumericParts(version: String): List<Int> {
        return Regex("").findAll(version)
            .mapNotNull { it.value.toIntOrNull() }
            .toList()
    }

    private fun parseIntField(obj: JSONObject, keys: List<String>): Int {
        keys.forEach { key ->
            if (!obj.has(key) || obj.isNull(key)) return@forEach
            // A Number is truncated, e.g. 3.9 gives 3, and a non-numeric string moves on to the
            // next key.
            when (val value = obj.opt(key)) {
                is Number -> return value.toInt()
                is String -> value.trim().toIntOrNull()?.let { return it }
            }
        }
        return 0
    }

    private fun parseStringField(obj: JSONObject, keys: List<String>): String {
        keys.forEach { key ->
            if (!obj.has(key) || obj.isNull(key)) return@forEach
            // optString turns numbers into text, so "version": 2 yields "2"; the text "null"
            // counts as missing.
            val value = obj.optString(key, "").trim()
            if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                return value
            }
        }
        return ""
    }

    private fun parseChangelog(obj: JSONObject): String {
        val keys = listOf("changelog", "notes", "changes", "description")
        keys.forEach { key ->
            if (obj.has(key) && !obj.isNull(key)) {
                when (val value = obj.opt(key)) {
                    is JSONArray -> {
                        // An array returns at once, even if the result is empty, so later keys are
                        // not tried.
                        return buildString {
                            val lines = mutableListOf<String>()
                            // Items are trimmed, empty ones dropped and the rest joined with
                            // newlines.
                            for (i in 0 until value.length()) {
                                val item = value.optString(i, "").trim()
                                if (item.isNotEmpty()) {
                                    lines += if (item.startsWith("") || item.startsWith("-")) item else "$item"
                                }
                            }
                            append(lines.joinToString("\n"))
                        }
                    }
                    else -> {
                        // Other values are taken as text; empty or "null" text falls through to
                        // the next key.
                        val txt = obj.optString(key, "").trim()
                        if (txt.isNotEmpty() && !txt.equals("null", ignoreCase = true)) return txt
                    }
                }
            }
        }
        return ""
    }
}
