/*
 * Bundles update phase, installed version, optional remote info, download progress counts, modal
 * visibility, focused action index and error text into one immutable value.
 */
package online.brivetor.stb.core

data class AppUpdateState(
    val phase: AppUpdatePhase = AppUpdatePhase.IDLE,
    val currentVersionCode: Int = 10,
    val currentVersionName: String = "1.0.9",
    val baseUrl: String = "https://updates.example/iptvclient/",
    val remote: RemoteUpdateInfo? = null,
    val progressPercent: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val showModal: Boolean = false,
    val focusedActionIndex: Int = 0,
    val errorDetail: String = "",
)
