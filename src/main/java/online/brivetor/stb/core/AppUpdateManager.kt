/*
 * Checks remote update manifests, downloads a newer APK and hands it to the system package
 * installer, publishing every step through one StateFlow of AppUpdateState. checkForUpdates tries
 * several manifest URLs on an IO coroutine until one parses, then compares it with the built-in
 * version and sets the phase to AVAILABLE, UP_TO_DATE, ERROR or IDLE. startDownloadAndInstall
 * needs the remote info from a successful check; it streams the APK to a cache file and then calls
 * launchApkInstaller. The remaining methods let the UI cancel, dismiss, reopen and move focus in
 * the update modal, and they only rewrite copies of the shared state.
 */
package online.brivetor.stb.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Prüft die Update-Manifeste, lädt APK herunter und startet den Installer.
 */
class AppUpdateManager(
    private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val baseUrl: String = "https://updates.example/iptvclient/",
) {
    /**
     * Holds the only mutable state; each method replaces it with a copy so that the fields it does
     * not name keep their values. The starting version values must stay in step with the ones
     * passed to isNewerVersion in checkForUpdates.
     */
    private val _state = MutableStateFlow(
        AppUpdateState(
            currentVersionCode = 10,
            currentVersionName = "1.0.9",
            baseUrl = UpdateManifestParser.normalizeBaseUrl(baseUrl),
        )
    )
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()

    /**
     * Each job is kept so that a new check can cancel the previous one and a second download is
     * refused while one is running.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    /**
     * Holds "versionCode:versionName" of the last update the user dismissed, so that automatic
     * checks do not open the modal again for that same version.
     */
    private var dismissedVersionKey: String? = null

    /**
     * mkdirs runs on every call, so the directory exists before any file is written into it.
     */
    private fun getUpdateCacheDir(): File = File(context.cacheDir, "updates").also { it.mkdirs() }

    private fun getDownloadedApkFile(): File = File(getUpdateCacheDir(), "update.apk")

    fun checkForUpdates(manual: Boolean) {
        // While a download runs, checks are skipped; a manual check only brings the modal back.
        if (downloadJob?.isActive == true) {
            if (manual) _state.value = _state.value.copy(showModal = true)
            return
        }
        checkJob?.cancel()
        // Only manual checks show CHECKING, so background checks do not disturb the UI.
        if (manual) {
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.CHECKING,
                errorDetail = "",
            )
        }
        checkJob = scope.launch(Dispatchers.IO) {
            val base = UpdateManifestParser.normalizeBaseUrl(baseUrl)
            // Manifest candidates are tried first, then the portal URLs. The millisecond timestamp
            // makes each request URL unique, so a cached manifest is not reused.
            val manifestUrls = buildList {
                UpdateManifestParser.MANIFEST_CANDIDATES.forEach { name ->
                    add("$base$name?t=${System.currentTimeMillis()}")
                }
                addAll(
                    UpdateManifestParser.derivePortalLatestUrls(base).map {
                        "$it&_=${System.currentTimeMillis()}"
                    },
                )
            }
            var remote: RemoteUpdateInfo? = null
            var lastError = ""
            for (url in manifestUrls) {
                if (!isActive) return@launch
                try {
                    val request = Request.Builder().url(url).get().build()
                    okHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            // A 404 just means that this candidate does not exist, so it is not
                            // recorded as an error.
                            if (response.code == 404) return@use
                            // Only the first failure is kept, and it becomes the message shown to
                            // the user.
                            if (lastError.isEmpty()) lastError = "HTTP ${response.code}"
                            return@use
                        }
                        val body = response.body?.string().orEmpty()
                        val parsed = UpdateManifestParser.parseManifest(body, base)
                        if (parsed != null) {
                            remote = parsed
                        } else if (lastError.isEmpty()) {
                            lastError = "Ungültige Update-Datei"
                        }
                    }
                    // The break happens outside use, because return@use only leaves the lambda.
                    if (remote != null) break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (lastError.isEmpty()) lastError = e.localizedMessage ?: "Verbindungsfehler"
                }
            }
            // When no URL gave a valid manifest, a manual check ends in ERROR with a message and
            // an automatic check falls back quietly to IDLE.
            remote ?: run {
                _state.value = _state.value.copy(
                    phase = if (manual) AppUpdatePhase.ERROR else AppUpdatePhase.IDLE,
                    remote = null,
                    errorDetail = if (manual) {
                        lastError.ifEmpty { "Keine Update-Info unter $base" }
                    } else {
                        ""
                    },
                )
                return@launch
            }
            // The value is read again with a null check because remote is a var captured by the
            // lambda, so it cannot be smart-cast.
            val info = remote ?: return@launch
            // Installierte Version dieses Builds
            val hasUpdate = UpdateManifestParser.isNewerVersion(
                currentCode = 10,
                currentName = "1.0.9",
                remoteCode = info.versionCode,
                remoteName = info.versionName,
            )
            // The remote info is still stored when the app is up to date, but the modal is closed.
            if (!hasUpdate) {
                _state.value = _state.value.copy(
                    phase = AppUpdatePhase.UP_TO_DATE,
                    remote = info,
                    showModal = false,
                    errorDetail = "",
                )
                return@launch
            }
            val versionKey = "${info.versionCode}:${info.versionName}"
            // Example: the user dismissed "11:1.1.0", so a later automatic check with the same key
            // leaves showModal false, while a manual check shows it anyway.
            val showModal = manual || dismissedVersionKey != versionKey
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.AVAILABLE,
                remote = info,
                progressPercent = 0,
                downloadedBytes = 0L,
                totalBytes = 0L,
                showModal = showModal,
                focusedActionIndex = 0,
                errorDetail = "",
            )
        }
    }

    fun startDownloadAndInstall() {
        // Without remote info from an earlier check there is nothing to download.
        val remote = _state.value.remote ?: return
        if (downloadJob?.isActive == true) return
        _state.value = _state.value.copy(
            phase = AppUpdatePhase.DOWNLOADING,
            showModal = true,
            progressPercent = 0,
            downloadedBytes = 0L,
            totalBytes = 0L,
            errorDetail = "",
        )
        downloadJob = scope.launch(Dispatchers.IO) {
            val cacheDir = getUpdateCacheDir()
            // Data is written to a .part file and moved onto update.apk only when complete, so the
            // installer never sees a partly written download.
            val tempFile = File(cacheDir, "update.apk.part")
            val targetFile = getDownloadedApkFile()
            try {
                if (tempFile.exists()) tempFile.delete()
                val request = Request.Builder().url(remote.apkUrl).get().build()
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("HTTP ${response.code}")
                    }
                    val body = response.body ?: throw IllegalStateException("Leere Serverantwort")
                    // contentLength is -1 when the server sends no length; clamping it to 0 makes
                    // the progress stay at 0 in that case.
                    val contentLength = body.contentLength().coerceAtLeast(0L)
                    var downloaded = 0L
                    var lastUiUpdate = 0L
                    val buffer = ByteArray(16 * 1024)
                    body.byteStream().use { input ->
                        FileOutputStream(tempFile).use { output ->
                            while (isActive) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The first chunk must start with the ZIP local-header signature,
                                // since an APK is a ZIP archive; an HTML error page, for example,
                                // fails here.
                                if (downloaded == 0L && read >= 4) {
                                    val isZip = buffer[0] == 0x50.toByte() &&
                                        buffer[1] == 0x4B.toByte() &&
                                        buffer[2] == 0x03.toByte() &&
                                        buffer[3] == 0x04.toByte()
                                    if (!isZip) {
                                        throw IllegalStateException("Ungültige APK-Datei")
                                    }
                                }
                                output.write(buffer, 0, read)
                                downloaded += read.toLong()
                                val now = System.currentTimeMillis()
                                // The UI is updated at most every 150 ms. Example: 5,000,000 of
                                // 10,000,000 bytes gives 50; the value is capped at 99, so 100
                                // appears only in READY_TO_INSTALL.
                                if (now - lastUiUpdate >= 150L) {
                                    lastUiUpdate = now
                                    val progress = if (contentLength > 0) {
                                        ((downloaded * 100L) / contentLength).toInt().coerceIn(0, 99)
                                    } else {
                                        0
                                    }
                                    _state.value = _state.value.copy(
                                        progressPercent = progress,
                                        downloadedBytes = downloaded,
                                        totalBytes = contentLength,
                                    )
                                }
                            }
                        }
                    }
                    // A cancelled loop exits normally rather than by exception, so the partial
                    // file is removed here and no error state is set.
                    if (!isActive) {
                        tempFile.delete()
                        return@launch
                    }
                    // Anything under 1 KiB is rejected; launchApkInstaller uses the same
                    // threshold.
                    if (downloaded < 1024L) {
                        throw IllegalStateException("APK unvollständig")
                    }
                    if (targetFile.exists()) targetFile.delete()
                    // If the rename fails, for example across filesystems, the code copies the
                    // file and then deletes the original.
                    if (!tempFile.renameTo(targetFile)) {
                        tempFile.copyTo(targetFile, overwrite = true)
                        tempFile.delete()
                    }
                    _state.value = _state.value.copy(
                        phase = AppUpdatePhase.READY_TO_INSTALL,
                        progressPercent = 100,
                        downloadedBytes = downloaded,
                        totalBytes = contentLength.takeIf { it > 0 } ?: downloaded,
                        focusedActionIndex = 0,
                    )
                }
                // This is called after use has closed the response, so the file is fully on disk
                // when the installer starts.
                launchApkInstaller()
            } catch (e: CancellationException) {
                // The partial file is removed and the cancellation is passed on so the job ends as
                // cancelled.
                tempFile.delete()
                throw e
            } catch (e: Exception) {
                // Any other failure, including the signature and size checks above, ends in ERROR
                // with the exception's message.
                tempFile.delete()
                _state.value = _state.value.copy(
                    phase = AppUpdatePhase.ERROR,
                    focusedActionIndex = 0,
                    errorDetail = e.localizedMessage ?: "Download fehlgeschlagen",
                )
            }
        }
    }

    /**
     * Checks the downloaded file again on each call, so it can run on its own after the download
     * has finished.
     */
    fun launchApkInstaller() {
        val file = getDownloadedApkFile()
        if (!file.exists() || file.length() < 1024L) {
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.ERROR,
                errorDetail = "APK-Datei nicht gefunden",
            )
            return
        }
        // From Android O on, installing APKs needs the per-app unknown-sources permission. Without
        // it the settings screen opens and the method returns, so the install has to be started
        // again once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.PERMISSION_REQUIRED,
                focusedActionIndex = 0,
            )
            try {
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(settingsIntent)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    phase = AppUpdatePhase.ERROR,
                    errorDetail = e.localizedMessage ?: "Installationsberechtigung fehlt",
                )
            }
            return
        }
        try {
            // getUriForFile throws if no FileProvider with this authority covers the cache path;
            // the catch below turns that into ERROR.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The installer gets temporary read access to the content URI; without it, it
                // could not open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(installIntent)
        } catch (e: Exception) {
            _state.value = _state.value.copy(
                phase = AppUpdatePhase.ERROR,
                errorDetail = e.localizedMessage ?: "Installer konnte nicht gestartet werden",
            )
        }
    }

    /**
     * Cancelling the job makes its coroutine delete the .part file; the phase goes back to
     * AVAILABLE when remote info exists, so the user can start again.
     */
    fun cancelDownload() {
        downloadJob?.cancel()
        downloadJob = null
        val remote = _state.value.remote
        _state.value = _state.value.copy(
            phase = if (remote != null) AppUpdatePhase.AVAILABLE else AppUpdatePhase.IDLE,
            progressPercent = 0,
            downloadedBytes = 0L,
            totalBytes = 0L,
            showModal = false,
        )
    }

    fun dismissModal() {
        val state = _state.value
        // Dismissing during a download cancels it instead of recording a dismissed version.
        if (state.phase == AppUpdatePhase.DOWNLOADING) {
            cancelDownload()
            return
        }
        // The key uses the same format as in checkForUpdates, so later automatic checks stay quiet
        // for this version.
        state.remote?.let { remote ->
            dismissedVersionKey = "${remote.versionCode}:${remote.versionName}"
        }
        _state.value = state.copy(showModal = false)
    }

    fun setFocusedAction(index: Int) {
        // Focus is clamped to 0..1, the two actions of the modal; for example, 5 becomes 1.
        _state.value = _state.value.copy(focusedActionIndex = index.coerceIn(0, 1))
    }

    fun openModalIfAvailable() {
        // The modal opens only when a check has stored remote info, and focus is reset to the
        // first action.
        if (_state.value.remote != null) {
            _state.value = _state.value.copy(showModal = true, focusedActionIndex = 0)
        }
    }
}
