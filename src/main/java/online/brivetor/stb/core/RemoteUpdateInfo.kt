/*
 * Carries an update's version, download location, changelog and file name.
 */
package online.brivetor.stb.core

data class RemoteUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
    val fileName: String
)
