/*
 * Reloads the playlist and the EPG after a settings change, each only when flagged as changed and
 * its source is usable.
 */
package online.brivetor.stb.ui

internal fun webConfigChanged(
    m3uChanged: Boolean,
    model: StbViewModel,
    epgChanged: Boolean,
) {
    if (m3uChanged && model.configManager.hasValidM3u()) {
        model.fetchM3u(model.configManager.settings.value.m3uUrl)
    }
    if (epgChanged && model.configManager.settings.value.epgUrl.isNotEmpty()) {
        model.refreshEpg()
    }
}
