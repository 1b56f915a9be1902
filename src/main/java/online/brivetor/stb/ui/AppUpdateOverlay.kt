/*
 * Shows a full-screen dialog for an available app update. It compares the installed and remote
 * versions, shows the changelog, adds a status area that depends on the update phase, and draws
 * two action buttons. The composable only reads the AppUpdateState it is given and passes clicks
 * to the two callbacks. Phase, progress and focusedActionIndex must be changed by the caller,
 * which then supplies a new state to recompose the dialog. Every text is looked up in tr by key,
 * and a German fallback is used when the key is missing.
 */
package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.brivetor.stb.core.AppUpdatePhase
import online.brivetor.stb.core.AppUpdateState
import java.util.Locale

/**
 * Both callbacks are passed in as they are. The primary one is blocked only while downloading, and
 * the secondary one fires in every phase, so the caller must check the phase to tell "later" from
 * "cancel".
 */
@Composable
fun AppUpdateOverlay(
    state: AppUpdateState,
    tr: Map<String, String>,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit
) {
    // Both guards return before anything is emitted, so a null remote or a hidden modal draws
    // nothing. After the first guard, remote is smart-cast to non-null for the rest of the body.
    val remote = state.remote ?: return
    if (!state.showModal) return

    // The translucent scrim covers the whole screen, and its empty clickable takes taps that would
    // otherwise reach the UI behind the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6060B17))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        // The card has a fixed 620dp width and is not sized to the screen. Its children are spaced
        // 14dp apart.
        Column(
            modifier = Modifier
                .width(620.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF111A36))
                .border(2.dp, StbColors.accentCyan, RoundedCornerShape(18.dp))
                .padding(26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                tr["update_modal_title"] ?: "App-Update verfügbar",
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                color = StbColors.textPrimary
            )

            // SpaceBetween places the installed version on the left, the arrow in the middle and
            // the new version on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0A1124))
                    .border(1.dp, Color(0xFF284178), RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        tr["update_current_version"] ?: "Installiert:",
                        fontSize = 13.sp,
                        color = StbColors.textSecondary
                    )
                    // The installed build number is always shown, unlike the remote one below it.
                    Text(
                        "v${state.currentVersionName} (Build ${state.currentVersionCode})",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = StbColors.textPrimary
                    )
                }
                Text(
                    "➜",
                    fontSize = 22.sp,
                    color = StbColors.accentCyan,
                    fontWeight = FontWeight.Bold
                )
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        tr["update_new_version"] ?: "Neue Version:",
                        fontSize = 13.sp,
                        color = StbColors.textSecondary
                    )
                    // The build suffix is added only for a positive remote code. For example,
                    // versionName "1.4" with code 57 gives "v1.4 (Build 57)", while code 0 gives
                    // just "v1.4".
                    val newVersionLabel = buildString {
                        append("v${remote.versionName}")
                        if (remote.versionCode > 0) append(" (Build ${remote.versionCode})")
                    }
                    Text(
                        newVersionLabel,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF52E087)
                    )
                }
            }

            Text(
                tr["update_changelog"] ?: "Änderungen (Changelog):",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = StbColors.textSecondary
            )
            // heightIn keeps the box between 90dp and 210dp. verticalScroll comes after padding,
            // so a longer changelog scrolls inside the padded area instead of growing the card.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 90.dp, max = 210.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0A1124))
                    .border(1.dp, Color(0xFF24386B), RoundedCornerShape(10.dp))
                    .padding(14.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = remote.changelog.ifEmpty {
                        tr["update_no_changelog"] ?: "Keine Änderungsdetails hinterlegt."
                    },
                    fontSize = 15.sp,
                    color = Color(0xFFE1EAFF),
                    lineHeight = 22.sp
                )
            }

            // At most one status block is shown. ERROR shows its block only when errorDetail is
            // not empty, and every other phase shows no status text.
            if (state.phase == AppUpdatePhase.DOWNLOADING) {
                // Bytes are divided by 1024 × 1024 as a float, so 5,242,880 bytes becomes 5.0.
                val mbDone = state.downloadedBytes / (1024f * 1024f)
                val mbTotal = state.totalBytes / (1024f * 1024f)
                // A totalBytes of zero or less drops the total, giving "3.2 MB" instead of "3.2 /
                // 12.0 MB". Locale.US keeps the decimal point a dot whatever the device locale is.
                val progressText = if (state.totalBytes > 0L) {
                    String.format(Locale.US, "%.1f / %.1f MB", mbDone, mbTotal)
                } else {
                    String.format(Locale.US, "%.1f MB", mbDone)
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            tr["update_downloading"] ?: "APK wird heruntergeladen...",
                            fontSize = 14.sp,
                            color = StbColors.accentCyan,
                            fontWeight = FontWeight.Bold
                        )
                        // The percentage here is the raw progressPercent, while the bar below
                        // clamps it.
                        Text(
                            "${state.progressPercent}% • $progressText",
                            fontSize = 14.sp,
                            color = StbColors.textPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFF1D2C56))
                    ) {
                        // The filled width is the clamped percent over 100, so 37 fills 0.37 of
                        // the track, and 130 or −5 give a full or empty bar.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(state.progressPercent.coerceIn(0, 100) / 100f)
                                .background(StbColors.accentCyan)
                        )
                    }
                }
            } else if (state.phase == AppUpdatePhase.PERMISSION_REQUIRED) {
                Text(
                    tr["update_permission_hint"]
                        ?: "Bitte 'Unbekannte Apps installieren' erlauben und danach 'Installation starten' wählen.",
                    fontSize = 14.sp,
                    color = StbColors.favoriteGold
                )
            } else if (state.phase == AppUpdatePhase.ERROR && state.errorDetail.isNotEmpty()) {
                Text(
                    state.errorDetail,
                    fontSize = 14.sp,
                    color = Color(0xFFFF8C8C)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // While downloading, the primary button shows the percentage instead of an action.
                // READY_TO_INSTALL and PERMISSION_REQUIRED share the "start installation" label,
                // and all other phases offer "update now".
                val primaryLabel = when (state.phase) {
                    AppUpdatePhase.READY_TO_INSTALL,
                    AppUpdatePhase.PERMISSION_REQUIRED ->
                        tr["update_retry_install"] ?: "Installation starten"
                    AppUpdatePhase.DOWNLOADING ->
                        "${state.progressPercent}%"
                    else ->
                        tr["update_install_now"] ?: "Jetzt aktualisieren"
                }
                // The secondary label changes from "later" to "cancel" during a download, but both
                // call the same onSecondaryAction.
                val secondaryLabel = if (state.phase == AppUpdatePhase.DOWNLOADING) {
                    tr["cancel"] ?: "Abbrechen"
                } else {
                    tr["update_later"] ?: "Später"
                }

                // The primary button is never shown as focused while downloading, even when
                // focusedActionIndex is 0.
                val primaryFocused = state.focusedActionIndex == 0 &&
                    state.phase != AppUpdatePhase.DOWNLOADING
                // During a download the button gets a darker background and enabled = false on its
                // clickable, so a click cannot trigger onPrimaryAction in that phase.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            when {
                                state.phase == AppUpdatePhase.DOWNLOADING -> Color(0xFF1D2B4F)
                                primaryFocused -> StbColors.focusBlue
                                else -> Color(0xFF1A3A7A)
                            }
                        )
                        .border(
                            width = if (primaryFocused) 2.dp else 1.dp,
                            color = if (primaryFocused) StbColors.focusBorder else Color(0xFF3E63B5),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .clickable(
                            enabled = state.phase != AppUpdatePhase.DOWNLOADING,
                            onClick = onPrimaryAction
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = primaryLabel,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = StbColors.textPrimary
                    )
                }

                // While downloading, the secondary button is always drawn focused, whatever the
                // index says. In other phases, an index other than 0 or 1 leaves both buttons
                // unfocused.
                val secondaryFocused = state.focusedActionIndex == 1 ||
                    state.phase == AppUpdatePhase.DOWNLOADING
                // This button has no enabled condition, so it stays clickable in every phase,
                // including ERROR and DOWNLOADING.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (secondaryFocused) StbColors.focusBlue else Color(0xFF172347)
                        )
                        .border(
                            width = if (secondaryFocused) 2.dp else 1.dp,
                            color = if (secondaryFocused) StbColors.focusBorder else Color(0xFF355091),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .clickable(onClick = onSecondaryAction),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = secondaryLabel,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = StbColors.textPrimary
                    )
                }
            }
        }
    }
}
