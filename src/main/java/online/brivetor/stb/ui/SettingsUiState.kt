/*
 * Immutable snapshot of the settings screen, updated by copying with changed fields.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.input.RemoteDiagnosticEvent

/**
 * Defaults: every index starts at zero, an empty status counts as success, and the remote test
 * starts closed with no events.
 */
data class SettingsUiState(
    val sectionIndex: Int = 0,
    val focusPane: Int = 0,
    val contentIndex: Int = 0,
    val m3uStatusMsg: String = "",
    val m3uStatusOk: Boolean = true,
    val remoteTestOpen: Boolean = false,
    val lastRemoteEvent: RemoteDiagnosticEvent? = null,
    val remoteHistory: List<String> = emptyList(),
    val vkTarget: String = "",
    val vkInitialValue: String = "",
)
