/*
 * Runs the app-update flow end to end against a local HTTP server. A manual check reads the
 * version manifest. A first download of plain text ends in the ERROR phase, and a retried download
 * of a different body reaches READY_TO_INSTALL and starts an install activity. The test watches
 * the manager only through its state flow and waits for each phase with a ten-second timeout. The
 * finally block cancels the scope and stops the server, whatever the outcome.
 */
package online.brivetor.stb.core

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import online.brivetor.stb.core.LocalHttp.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    @Test
    fun checkDownloadInstallAndRejectNonZip() = runBlocking {
        // A var, because the server lambda reads it on each request and so serves whatever body is
        // assigned later. It holds 2,200 bytes of plain text, which the manager must reject as an
        // APK.
        var apk = "not an apk ".repeat(200).toByteArray()
        val server = LocalHttp.serve { path ->
            when (path) {
                "/app/version.json" -> """{"versionCode":11,"versionName":"1.1.0","apk":"app.apk"}""".toByteArray()
                "/app/app.apk" -> apk
                else -> null
            }
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The update base is the server's /app path, and the manifest's relative apk name is
        // resolved against it, as the apkUrl assertion shows.
        val manager = AppUpdateManager(app, OkHttpClient(), scope, server.url("/app"))
        // Suspends until the state flow holds a value in the given phase and fails after 10
        // seconds. The current value counts, so a phase that has already been reached returns at
        // once.
        suspend fun waitFor(phase: AppUpdatePhase) = withTimeout(10_000) { manager.state.first { it.phase == phase } }
        try {
            manager.checkForUpdates(manual = true)
            val available = waitFor(AppUpdatePhase.AVAILABLE)
            // A manual check that finds a newer version asks for the modal.
            assertTrue(available.showModal)
            assertEquals(server.url("/app/app.apk"), available.remote?.apkUrl)

            manager.startDownloadAndInstall()
            assertEquals("Ungültige APK-Datei", waitFor(AppUpdatePhase.ERROR).errorDetail)

            // Four header bytes followed by 2048 zero bytes, a body the manager accepts where the
            // text above was rejected.
            apk = byteArrayOf(0x50, 0x4B, 0x03, 0x04) + ByteArray(2048)
            // Retried until the finished download job lets a new one start.
            while (manager.state.value.phase == AppUpdatePhase.ERROR) {
                manager.startDownloadAndInstall()
                delay(20)
            }
            // Progress stands at 100 once the whole body is downloaded.
            assertEquals(100, waitFor(AppUpdatePhase.READY_TO_INSTALL).progressPercent)
            // The installer is started just after the phase is set.
            val installer = withTimeout(10_000) {
                while (shadowOf(app).peekNextStartedActivity() == null) delay(20)
                shadowOf(app).nextStartedActivity
            }
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The APK is handed to the installer through a content URI of the app's file provider,
            // not a file path.
            assertEquals("online.brivetor.stb.fileprovider", installer.data?.authority)
        } finally {
            scope.cancel()
            server.stop(0)
        }
    }
}
