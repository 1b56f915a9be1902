/*
 * Renders a settings screen as two panes: a fixed-width list of section titles on the left and, on
 * the right, the rows of the section chosen by SettingsUiState.sectionIndex. The screen holds no
 * settings of its own. It draws the values it is given and reports each click through callbacks,
 * mostly onActivateItem(section, item), where the item number matches the contentIndex that marks
 * a row as focused. focusPane 0 highlights the section list and focusPane 1 the content pane, and
 * the row and button helpers use scrollIntoViewWhenFocused to keep the focused row visible. Two
 * overlays, a remote test dialog and a URL editor, are drawn last so they cover the panes.
 */
package online.brivetor.stb.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.brivetor.stb.core.AppUpdatePhase
import online.brivetor.stb.core.AppUpdateState
import online.brivetor.stb.core.EpgProgressState
import online.brivetor.stb.core.NetworkStatus
import online.brivetor.stb.core.StbSettings

/**
 * Only the scroll position and the editor text live here; any change to a setting comes back as
 * new settings or uiState from the caller. Item numbers are positional within each section.
 * Inserting or reordering a row means shifting both the contentIndex check and the second
 * onActivateItem argument of every later row in that section, because the callback receives
 * nothing but those two numbers.
 */
@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    settings: StbSettings,
    epgProgress: EpgProgressState,
    appUpdateState: AppUpdateState,
    totalChannels: Int,
    networkStatus: NetworkStatus,
    tr: Map<String, String>,
    onSelectSection: (Int) -> Unit,
    onActivateItem: (Int, Int) -> Unit,
    onSelectUiScaleLevel: (Int) -> Unit,
    onCloseRemoteTest: () -> Unit,
    onCloseVirtualKeyboard: (String?) -> Unit
) {
    // Label for the EPG update interval in hours
    fun freqLabel(hours: Int): String = when (hours) {
        // Only 6, 12 and 24 get their own label. Any other value, including 0 or a negative one,
        // falls through to the start-only text, so 8 hours would also read as "Nur beim Start".
        6 -> tr["freq_6h"] ?: "Alle 6 Stunden"
        12 -> tr["freq_12h"] ?: "Alle 12 Stunden"
        24 -> tr["freq_24h"] ?: "Alle 24 Stunden"
        else -> tr["freq_startup"] ?: "Nur beim Start"
    }

    // A title's position in this list is the section number compared with uiState.sectionIndex and
    // passed to onSelectSection. The fifth entry, index 4, is the back entry and has no content
    // branch, so selecting it leaves the right pane empty through the else case.
    val sections = listOf(
        tr["sec_iptv"] ?: "IPTV & EPG",
        tr["sec_cec"] ?: "Fire-TV & HDMI-CEC",
        tr["sec_display"] ?: "Bildformat & Player",
        tr["sec_system"] ?: "System & Sprache",
        "◀  ${tr["settings_back"] ?: "Zurück"}"
    )
    // The Box stacks its children in order: the Row holding both panes comes first and the
    // optional overlays come after it, so an open overlay paints on top and receives clicks first.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A1020)).padding(24.dp)) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // The left pane is fixed at 280 dp, and the right pane takes all remaining width
            // through weight(1f).
            Column(modifier = Modifier.width(280.dp).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Color(0xFF111A33)).border(1.5.dp, Color(0xFF273C70), RoundedCornerShape(14.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(text = tr["settings_title"] ?: "Einstellungen", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary, modifier = Modifier.padding(bottom = 6.dp))
                sections.forEachIndexed { index, title ->
                    val isSelected = uiState.sectionIndex == index
                    // A selected section counts as focused only while the section list owns focus
                    // (focusPane 0). Once focus moves to the content pane, the open section keeps
                    // a dimmer fill and a cyan outline so it stays identifiable.
                    val isFocused = isSelected && uiState.focusPane == 0
                    // Fill, border width and border colour are each chosen in the same order:
                    // focused first, then selected, then default. The default border is 0 dp and
                    // transparent, and titles are cut to one line with an ellipsis.
                    Box(modifier = Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(10.dp)).background(when { isFocused -> StbColors.focusBlue; isSelected -> Color(0xFF1D3268); else -> Color(0xFF152040) }).border(when { isFocused -> 2.dp; isSelected -> 1.5.dp; else -> 0.dp }, when { isFocused -> StbColors.focusBorder; isSelected -> StbColors.accentCyan; else -> Color.Transparent }, RoundedCornerShape(10.dp)).clickable { onSelectSection(index) }.padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) { Text(text = title, color = StbColors.textPrimary, fontSize = 16.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
            // Every section shares this single scroll state because all of them render into the
            // same content column.
            val scrollContent = rememberScrollState()
            // Keyed on sectionIndex so that switching sections scrolls back to the top. Without
            // it, a newly opened section could start part-way down, at the offset left by the
            // previous section.
            LaunchedEffect(uiState.sectionIndex) {
                scrollContent.scrollTo(0)
            }
            // verticalScroll comes after padding in the chain, so the 22 dp padding stays outside
            // the scrolling area. The pane border thickens and turns cyan while focusPane is 1.
            Column(modifier = Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Color(0xFF111A33)).border(if (uiState.focusPane == 1) 2.dp else 1.5.dp, if (uiState.focusPane == 1) StbColors.accentCyan else Color(0xFF273C70), RoundedCornerShape(14.dp)).padding(22.dp).verticalScroll(scrollContent), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Inside each branch, the focusable rows use contentIndex 0, 1, 2 and so on in
                // display order, and that same number is the second argument passed to
                // onActivateItem.
                when (uiState.sectionIndex) {
                    // This section has eight focusable rows, contentIndex 0 through 7. The header,
                    // the status texts and the web config hint are not focusable.
                    0 -> {
                        // IPTV SECTION
                        Text(text = tr["sec_iptv"] ?: "IPTV & EPG", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary)

                        // 1. M3U URL
                        SettingsValueRow(label = "${tr["iptv_m3u_url"] ?: "M3U URL"}:", value = settings.m3uUrl.ifEmpty { "—" }, focused = uiState.focusPane == 1 && uiState.contentIndex == 0) { onActivateItem(0, 0) }
                        // 2. Save & Validate Action Button Row
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Item 1 is the only action that reports the M3U URL for checking. The
                            // result comes back through m3uStatusMsg, m3uStatusOk and
                            // totalChannels.
                            SettingsActionButton(text = tr["iptv_save_validate"] ?: "Speichern & M3U prüfen", focused = uiState.focusPane == 1 && uiState.contentIndex == 1, modifier = Modifier.width(260.dp)) { onActivateItem(0, 1) }
                            // The channel count is always shown, and the status message is
                            // appended only when it is non-empty. The colour follows m3uStatusOk
                            // alone, so an empty message with m3uStatusOk false still shows the
                            // count in red.
                            Text(text = "${tr["iptv_channels_found"] ?: "Sender:"} $totalChannels${if (uiState.m3uStatusMsg.isNotEmpty()) "  •  ${uiState.m3uStatusMsg}" else ""}", color = if (uiState.m3uStatusOk) Color(0xFF8CF0B2) else Color(0xFFFF9191), fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }

                        // 3. EPG URL
                        SettingsValueRow(label = "${tr["iptv_epg_url"] ?: "EPG URL"}:", value = settings.epgUrl.ifEmpty { "—" }, focused = uiState.focusPane == 1 && uiState.contentIndex == 2) { onActivateItem(0, 2) }
                        // 4. Update Frequency cycler (Row 3)
                        SettingsToggleRow(label = tr["iptv_update_freq"] ?: "Aktualisierungsfrequenz", valueText = "◀  ${freqLabel(settings.updateIntervalHours)}  ▶", valueColor = Color(0xFF80C4FF), focused = uiState.focusPane == 1 && uiState.contentIndex == 3) { onActivateItem(0, 3) }
                        // 5. Manual EPG Update Action Button Row
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Item 4 starts a manual EPG update, and its progress shows through
                            // epgProgress in the column beside it.
                            SettingsActionButton(text = tr["iptv_update_now"] ?: "EPG jetzt aktualisieren", focused = uiState.focusPane == 1 && uiState.contentIndex == 4, modifier = Modifier.width(240.dp)) { onActivateItem(0, 4) }
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(text = if (epgProgress.updating) {
                                    // When the total size is known, the percent is shown.
                                    // Otherwise the received bytes are divided by 1048576, the
                                    // number of bytes in a MiB, so 5242880 bytes reads "5.0 MB".
                                    // String.format uses the default locale, so the decimal mark
                                    // may be a comma.
                                    val progressText = if (epgProgress.bytesTotal > 0) "${epgProgress.progressPercent}%" else "${String.format("%.1f", epgProgress.bytesReceived / 1048576.0)} MB"
                                    "${tr["iptv_epg_updating"] ?: "Lädt..."} $progressText (${epgProgress.parsedCount})"
                                } else {
                                    "${tr["iptv_epg_status"] ?: "EPG:"} ${tr["iptv_epg_idle"] ?: "Bereit"}${if (epgProgress.parsedCount > 0) " • ${epgProgress.parsedCount}" else ""}"
                                }, color = StbColors.textSecondary, fontSize = 14.sp)
                                // Progress bar track
                                Box(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF1B2950))) {
                                    // The cases are checked in order. A known-size download uses
                                    // the percent, so 42 gives 0.42. An unknown size while
                                    // updating uses parsedCount modulo 100000, so 250000 parsed
                                    // gives 0.5 and the bar wraps every 100000 items. An idle
                                    // state with a positive lastUpdatedUtc shows a full bar, and
                                    // anything else shows an empty one.
                                    val progressFraction = if (epgProgress.updating && epgProgress.bytesTotal > 0) {
                                        epgProgress.progressPercent / 100f
                                    } else if (epgProgress.updating) {
                                        ((epgProgress.parsedCount % 100000) / 100000f).coerceAtMost(0.95f) // Sub-progress while parsing, never shown as complete
                                    } else if (epgProgress.lastUpdatedUtc > 0) {
                                        1f
                                    } else {
                                        0f
                                    }
                                    // fillMaxWidth takes a fraction of the track width, so 0f
                                    // draws no fill and 1f fills the whole track.
                                    Box(modifier = Modifier.fillMaxWidth(progressFraction).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(Color(0xFF3CD070)))
                                }
                            }
                        }

                        // 6. TV Archive Catchup Toggle Switch
                        SettingsToggleRow(label = tr["iptv_catchup_enable"] ?: "TV-Archiv (Catchup)", valueText = if (settings.catchupEnabled) "ON" else "OFF", valueColor = if (settings.catchupEnabled) Color(0xFF52E087) else StbColors.textMuted, focused = uiState.focusPane == 1 && uiState.contentIndex == 5) { onActivateItem(0, 5) }
                        // 7. TV Archive DVR Days stepper
                        SettingsToggleRow(label = tr["iptv_catchup_days"] ?: "Standard-Archivtage", valueText = "◀  ${settings.catchupDays}  ▶", valueColor = Color(0xFF80C4FF), focused = uiState.focusPane == 1 && uiState.contentIndex == 6) { onActivateItem(0, 6) }

                        // 8. EPG Time Offset stepper
                        val offsetHrs = settings.epgTimeOffsetMinutes / 60.0
                        // Zero prints as "0 h". Whole hours print as an integer, so 120 minutes
                        // gives "+2 h" and -180 gives "-3 h"; the minus comes from toInt itself.
                        // Other values print one decimal, so 90 gives "+1.5 h" and -30 gives "-0.5
                        // h". The explicit sign is added only for positive values.
                        val offsetLabel = if (settings.epgTimeOffsetMinutes == 0) "0 h" else {
                            val sign = if (offsetHrs > 0) "+" else ""
                            if (settings.epgTimeOffsetMinutes % 60 == 0) "$sign${offsetHrs.toInt()} h" else "$sign${String.format("%.1f", offsetHrs)} h"
                        }
                        // The value turns amber whenever the offset is non-zero, so a shifted EPG
                        // stands out from the default blue.
                        SettingsToggleRow(
                            label = tr["epg_time_offset"] ?: "EPG-Zeitversatz",
                            valueText = "◀  $offsetLabel  ▶",
                            valueColor = if (settings.epgTimeOffsetMinutes == 0) Color(0xFF80C4FF) else Color(0xFFFFC166),
                            focused = uiState.focusPane == 1 && uiState.contentIndex == 7
                        ) { onActivateItem(0, 7) }

                        // Web config hint
                        Text(text = "${tr["iptv_web_hint"] ?: "Web Config:"}  http://${networkStatus.ipAddress}:8080", color = Color(0xFF76BAFF), fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
                    }

                    // This section has two focusable rows: contentIndex 0 toggles CEC and 1
                    // reports the live test action.
                    1 -> {

                        // CEC / REMOTE SECTION

                        Text(text = tr["sec_cec"] ?: "Fire-TV & HDMI-CEC Fernbedienung", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary)
                        // This label is a fixed string with no tr lookup, so it does not change
                        // with the interface language.
                        SettingsToggleRow(label = "HDMI-CEC / TV-Fernbedienung aktivieren", valueText = if (settings.cecEnabled) "ON" else "OFF", valueColor = if (settings.cecEnabled) Color(0xFF52E087) else StbColors.textMuted, focused = uiState.focusPane == 1 && uiState.contentIndex == 0) { onActivateItem(1, 0) }
                        // This button only reports (1, 1). The test overlay further down is shown
                        // from uiState.remoteTestOpen, not by the button itself.
                        SettingsActionButton(text = tr["cec_live_test"] ?: "Fernbedienung / HDMI-CEC Live-Test", focused = uiState.focusPane == 1 && uiState.contentIndex == 1, modifier = Modifier.fillMaxWidth()) { onActivateItem(1, 1) }
                    }

                    // This section has ten focusable rows: the aspect options are 0 to 2, the
                    // scale selector is 3, and buffer, prebuffer, FPS, engine, passthrough and
                    // timeshift are 4 to 9.
                    2 -> {

                        // DISPLAY / PLAYER SECTION

                        Text(text = tr["sec_display"] ?: "Bildformat & Player", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary)

                        // Aspect ratio Radio-style options
                        val aspectOptions = listOf("original" to (tr["aspect_original"] ?: "Original (16:9)"), "4:3" to (tr["aspect_4_3"] ?: "4:3 Pillarbox"), "zoom" to (tr["aspect_zoom"] ?: "Zoom / Vollbild"))
                        // The list position serves as both contentIndex and item number, so the
                        // three options occupy 0 to 2. isActivated compares the stored aspectMode
                        // with each option key, so a stored value matching none of the keys leaves
                        // no option marked.
                        aspectOptions.forEachIndexed { index, opt ->
                            val isActivated = settings.aspectMode == opt.first
                            val isFocused = uiState.focusPane == 1 && uiState.contentIndex == index
                            // This row calls scrollIntoViewWhenFocused directly because it does
                            // not use a shared helper. Its border prefers focus over the active
                            // state, so on the focused row only the filled dot shows which option
                            // is active.
                            Row(modifier = Modifier.fillMaxWidth().scrollIntoViewWhenFocused(isFocused).height(48.dp).clip(RoundedCornerShape(10.dp)).background(if (isFocused) StbColors.focusBlue else Color(0xFF172347)).border(if (isFocused) 2.dp else 1.dp, if (isFocused) StbColors.focusBorder else if (isActivated) StbColors.accentCyan else Color(0xFF2C4278), RoundedCornerShape(10.dp)).clickable { onActivateItem(2, index) }.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text(text = if (isActivated) "●" else "○", color = if (isActivated) Color(0xFF52E087) else StbColors.textNumber, fontSize = 18.sp)
                                Text(text = opt.second, color = StbColors.textPrimary, fontSize = 16.sp, fontWeight = if (isActivated || isFocused) FontWeight.Bold else FontWeight.Normal)
                            }
                        }

                        // UI Scale Level
                        val scaleFocused = uiState.focusPane == 1 && uiState.contentIndex == 3
                        // The scale block can be used in two ways. A click on the block reports
                        // onActivateItem(2, 3), while each level chip below calls
                        // onSelectUiScaleLevel with its own level directly.
                        Column(modifier = Modifier.fillMaxWidth().scrollIntoViewWhenFocused(scaleFocused).clip(RoundedCornerShape(10.dp)).background(Color(if (scaleFocused) 0xFF1E3B70 else 0xFF172347)).border(if (scaleFocused) 2.dp else 1.dp, if (scaleFocused) StbColors.focusBorder else Color(0xFF2C4278), RoundedCornerShape(10.dp)).clickable { onActivateItem(2, 3) }.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Text(text = tr["gui_scale"] ?: "GUI-Größe (Adaptiv)", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary, modifier = Modifier.weight(1f))
                                Text(text = "◀  ${UiScaleHelper.levelShortLabel(settings.uiScaleLevel, tr["gui_scale_auto"] ?: "Auto")}  ▶", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF80C4FF))
                            }
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // One equal-width chip is drawn per entry of
                                // UiScaleHelper.scaleLevels. Only the chip equal to
                                // settings.uiScaleLevel is highlighted; if none matches, no chip
                                // is.
                                UiScaleHelper.scaleLevels.forEach { level ->
                                    val selected = settings.uiScaleLevel == level
                                    // Chips have no contentIndex, so uiState focus never styles
                                    // them; they change look only when selected.
                                    Box(modifier = Modifier.weight(1f).height(34.dp).clip(RoundedCornerShape(7.dp)).background(if (selected) StbColors.focusBlue else Color(0xFF0E1833)).border(1.dp, if (selected) StbColors.focusBorder else StbColors.borderButton, RoundedCornerShape(7.dp)).clickable { onSelectUiScaleLevel(level) }, contentAlignment = Alignment.Center) {
                                        Text(text = UiScaleHelper.levelShortLabel(level, tr["gui_scale_auto"] ?: "Auto"), color = StbColors.textPrimary, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                                    }
                                }
                            }
                        }

                        // Buffer Profile
                        val bufferStr = when (settings.bufferProfile) {
                            "low" -> tr["buffer_low"] ?: "Schnell (3s / 15s)"
                            "high" -> tr["buffer_high"] ?: "Stabil / HEVC (12s / 50s)"
                            "max" -> tr["buffer_max"] ?: "Maximal (20s / 75s)"
                            else -> tr["buffer_normal"] ?: "Standard (6s / 30s)"
                        }
                        // Any bufferProfile other than low, high or max, including an empty one,
                        // is displayed with the normal profile's text.
                        SettingsToggleRow(label = tr["buffer_profile"] ?: "Stream-Puffer (Buffering)", valueText = "◀  $bufferStr  ▶", valueColor = Color(0xFF80C4FF), focused = uiState.focusPane == 1 && uiState.contentIndex == 4) { onActivateItem(2, 4) }

                        // Live Stream Prebuffer
                        val preBufferStr = if (settings.liveStreamPrebuffer) tr["live_prebuffer_on"] ?: "AN (wie Puffer-Profil)" else tr["live_prebuffer_off"] ?: "AUS (Schnellstart)"
                        // The value is green when the prebuffer is on and blue when it is off,
                        // unlike passthrough and timeshift, which show red for off.
                        SettingsToggleRow(label = tr["live_prebuffer"] ?: "Live-TV Vorpuffer (Stream-Daten)", valueText = "◀  $preBufferStr  ▶", valueColor = if (settings.liveStreamPrebuffer) Color(0xFF52E087) else Color(0xFF80C4FF), focused = uiState.focusPane == 1 && uiState.contentIndex == 5) { onActivateItem(2, 5) }

                        // FPS Adaption
                        val fpsStr = when (settings.fpsAdaptionMode) {
                            "off" -> tr["fps_off"] ?: "Aus"
                            "full" -> tr["fps_full"] ?: "Vollständig (inkl. TV-HDMI)"
                            else -> tr["fps_seamless"] ?: "Nahtlos (Seamless)"
                        }
                        // Any fpsAdaptionMode other than "off" or "full" is displayed as seamless.
                        SettingsToggleRow(label = tr["fps_adaption"] ?: "FPS-Adaption (Bildrate)", valueText = "◀  $fpsStr  ▶", valueColor = Color(0xFF80C4FF), focused = uiState.focusPane == 1 && uiState.contentIndex == 6) { onActivateItem(2, 6) }

                        // Player Engine Type
                        val engineStr = if (settings.playerEngineType == "mpv") tr["engine_mpv"] ?: "libmpv (Linux-Engine)" else tr["engine_exoplayer"] ?: "ExoPlayer (FFmpeg)"
                        // Only the exact string "mpv" shows the libmpv label; every other value,
                        // including an empty one, is labelled ExoPlayer. The colour is always
                        // green because neither choice is an off state.
                        SettingsToggleRow(label = tr["player_engine"] ?: "Player-Engine", valueText = "◀  $engineStr  ▶", valueColor = Color(0xFF52E087), focused = uiState.focusPane == 1 && uiState.contentIndex == 7) { onActivateItem(2, 7) }

                        // HDMI Passthrough
                        val passthroughStr = if (settings.hdmiPassthrough) tr["on"] ?: "AN" else tr["off"] ?: "AUS"
                        // Off is shown in red and on in green.
                        SettingsToggleRow(label = tr["hdmi_passthrough"] ?: "HDMI Audio-Passthrough (5.1 / Dolby)", valueText = "◀  $passthroughStr  ▶", valueColor = if (settings.hdmiPassthrough) Color(0xFF52E087) else Color(0xFFFF8C8C), focused = uiState.focusPane == 1 && uiState.contentIndex == 8) { onActivateItem(2, 8) }

                        // Local Timeshift
                        val shiftStr = if (settings.localTimeshiftEnabled) tr["on"] ?: "AN" else tr["off"] ?: "AUS"
                        // Timeshift uses the same shared on and off keys and colours as
                        // passthrough.
                        SettingsToggleRow(label = tr["local_timeshift"] ?: "Lokales Timeshifting (Playlist-Cache)", valueText = "◀  $shiftStr  ▶", valueColor = if (settings.localTimeshiftEnabled) Color(0xFF52E087) else Color(0xFFFF8C8C), focused = uiState.focusPane == 1 && uiState.contentIndex == 9) { onActivateItem(2, 9) }
                    }

                    // This section has three focusable rows: language 0, EPG rebuild 1 and update
                    // check 2. The version line and update status text are not focusable.
                    3 -> {

                        // SYSTEM SECTION

                        Text(text = tr["sec_system"] ?: "System & Sprache", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary)

                        // 1. Language selector
                        val langLabel = if (settings.language == "ru") "Русский  ◀▶" else "Deutsch  ◀▶"
                        // Only "ru" shows Russian, and any other language value, including an
                        // empty one, displays as Deutsch. Both names are fixed strings rather than
                        // tr lookups, so each one appears in its own script whatever the current
                        // language.
                        SettingsToggleRow(label = tr["sys_language"] ?: "Sprache der Oberfläche", valueText = langLabel, valueColor = Color(0xFF80C4FF), focused = uiState.focusPane == 1 && uiState.contentIndex == 0) { onActivateItem(3, 0) }
                        // 2. EPG Clear cache action
                        SettingsActionButton(text = tr["sys_clear_epg"] ?: "EPG-Datenbank neu aufbauen", focused = uiState.focusPane == 1 && uiState.contentIndex == 1, secondary = true, modifier = Modifier.fillMaxWidth()) { onActivateItem(3, 1) }

                        // 3. App-Update Row
                        Spacer(modifier = Modifier.height(6.dp))
                        val updTitle = tr["update_row_title"] ?: "App-Version & Auto-Update"
                        // The version line prints baseUrl as it stands and does not shorten it.
                        Text(text = "$updTitle:  v${appUpdateState.currentVersionName} (Build ${appUpdateState.currentVersionCode})  •  ${appUpdateState.baseUrl}", fontSize = 13.sp, color = StbColors.textSecondary)
                        // This is a when expression with no else branch, so adding a value to
                        // AppUpdatePhase stops compilation until both this and updColor handle it.
                        val updStatus = when (appUpdateState.phase) {
                            AppUpdatePhase.CHECKING -> tr["update_checking"] ?: "Suche nach Update..."
                            AppUpdatePhase.UP_TO_DATE -> "${tr["update_uptodate"] ?: "Aktuell"} (v${appUpdateState.currentVersionName})"
                            // Three phases share one text. If remote is null, the version after
                            // the "v" is empty.
                            AppUpdatePhase.AVAILABLE, AppUpdatePhase.READY_TO_INSTALL, AppUpdatePhase.PERMISSION_REQUIRED -> "${tr["update_available_short"] ?: "Update verfügbar"}: v${appUpdateState.remote?.versionName ?: ""}"
                            AppUpdatePhase.DOWNLOADING -> "${tr["update_downloading"] ?: "Download..."} ${appUpdateState.progressPercent}%"
                            // An empty errorDetail falls back to the untranslated word "Fehler".
                            AppUpdatePhase.ERROR -> appUpdateState.errorDetail.ifEmpty { "Fehler" }
                            // IDLE yields an empty string, which hides the status text further
                            // down.
                            AppUpdatePhase.IDLE -> ""
                        }
                        val updColor = when (appUpdateState.phase) {
                            AppUpdatePhase.UP_TO_DATE -> Color(0xFF8CF0B2)
                            AppUpdatePhase.AVAILABLE, AppUpdatePhase.READY_TO_INSTALL -> Color(0xFF8CF0B2)
                            AppUpdatePhase.ERROR -> Color(0xFFFF9191)
                            // PERMISSION_REQUIRED shares its text with the available phases but
                            // gets gold instead of green, so the extra step stands out.
                            AppUpdatePhase.PERMISSION_REQUIRED -> StbColors.favoriteGold
                            AppUpdatePhase.CHECKING, AppUpdatePhase.DOWNLOADING -> StbColors.accentCyan
                            AppUpdatePhase.IDLE -> StbColors.textSecondary
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            SettingsActionButton(text = tr["update_check_now"] ?: "Nach App-Update suchen", focused = uiState.focusPane == 1 && uiState.contentIndex == 2, modifier = Modifier.width(260.dp)) { onActivateItem(3, 2) }
                            // The status text is drawn only when non-empty, so in IDLE the button
                            // stands alone in the row.
                            if (updStatus.isNotEmpty()) Text(text = updStatus, color = updColor, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }

                    else -> {}
                }
            }
        }

        // CEC/REMOTE TEST MODAL OVERLAY

        if (uiState.remoteTestOpen) {
            // The empty clickable absorbs taps on the dimmed backdrop, so the panes behind the
            // dialog do not react while it is open.
            Box(modifier = Modifier.fillMaxSize().background(Color(0xEB070B16)).clickable {}, contentAlignment = Alignment.Center) {
                Column(modifier = Modifier.width(560.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF111A36)).border(2.dp, StbColors.accentCyan, RoundedCornerShape(16.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(text = tr["cec_test_title"] ?: "Fernbedienung & HDMI-CEC Diagnose", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = StbColors.textPrimary)
                    Text(text = tr["cec_test_hint"] ?: "Drücken Sie Tasten auf der Fernbedienung. Mit OK schließen.", fontSize = 15.sp, color = StbColors.textSecondary)
                    Row(modifier = Modifier.fillMaxWidth().height(78.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF090F22)).border(1.5.dp, StbColors.focusBlue, RoundedCornerShape(10.dp)).padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Until a key event arrives, lastRemoteEvent is null and both fields show
                        // placeholders.
                        Text(text = uiState.lastRemoteEvent?.hexCode ?: "—", color = StbColors.favoriteGold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text(text = uiState.lastRemoteEvent?.action ?: (tr["cec_waiting"] ?: "Warte auf Tastendruck..."), color = Color(0xFF52E087), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    }
                    // Every history entry is drawn one per line, so the number of lines depends
                    // only on how many entries uiState holds.
                    uiState.remoteHistory.forEach { h -> Text(text = h, color = Color(0xFFDCE5FA), fontSize = 14.sp) }
                    // The button only calls onCloseRemoteTest. The overlay disappears once the
                    // caller sets remoteTestOpen to false.
                    Box(modifier = Modifier.align(Alignment.CenterHorizontally).width(160.dp).height(44.dp).clip(RoundedCornerShape(10.dp)).background(StbColors.focusBlue).border(2.dp, StbColors.focusBorder, RoundedCornerShape(10.dp)).clickable { onCloseRemoteTest() }, contentAlignment = Alignment.Center) {
                        Text(text = tr["ok"] ?: "OK", color = StbColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // VIRTUAL KEYBOARD URL EDITOR

        if (uiState.vkTarget.isNotEmpty()) {
            // Any vkTarget other than "m3u" gets the EPG title.
            val kbdTitle = if (uiState.vkTarget == "m3u") tr["iptv_m3u_url"] ?: "M3U-Playlist URL" else tr["iptv_epg_url"] ?: "EPG-Adresse (XMLTV URL)"
            // Save passes the edited text and cancel passes null, both through
            // onCloseVirtualKeyboard. The editor stays on screen until vkTarget becomes empty
            // again.
            UrlEditorModal(title = kbdTitle, initialValue = uiState.vkInitialValue, tr = tr, onSave = { newVal -> onCloseVirtualKeyboard(newVal) }, onCancel = { onCloseVirtualKeyboard(null) })
        }
    }
}

// URL editor modal of the settings screen. It lays out a full-screen dimmed
// backdrop, a bordered card with a title, a text field and a row of clear,
// cancel and save buttons.
@Composable
private fun UrlEditorModal(
    title: String,
    initialValue: String,
    tr: Map<String, String>,
    onSave: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on initialValue, so a new starting URL resets the field, while recompositions with the
    // same value keep the user's edits.
    var text by remember(initialValue) { mutableStateOf(initialValue) }
    // While the editor is composed, the back key routes to onCancel, so the caller receives null
    // instead of the screen being left.
    BackHandler { onCancel() }
    // The backdrop swallows clicks so nothing behind the modal reacts.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xEB070B16))
        .clickable {},
        contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.width(640.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF111A36))
            .border(2.dp, StbColors.accentCyan, RoundedCornerShape(16.dp))
            .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start) {
            Text(title, color = StbColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Each keystroke replaces the local text. singleLine keeps the field to one line.
            OutlinedTextField(value = text, onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF0A1022), unfocusedContainerColor = Color(0xFF0A1022),
                    focusedBorderColor = StbColors.accentCyan, unfocusedBorderColor = StbColors.borderButton))
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Clear only empties the local text; nothing is reported until Save or Cancel is
                // pressed.
                SettingsActionButton(tr["vk_clear"] ?: "Leeren", focused = false, modifier = Modifier.weight(1f),
                    secondary = true, onClick = { text = "" })
                SettingsActionButton(tr["cancel"] ?: "Abbrechen", focused = false, modifier = Modifier.weight(1f),
                    secondary = true, onClick = onCancel)
                // Save always uses the focused style. With focused fixed at true,
                // scrollIntoViewWhenFocused also requests it into view once, when it is first
                // composed.
                SettingsActionButton(tr["save"] ?: "Speichern", focused = true, modifier = Modifier.weight(1f),
                    onClick = { onSave(text) })
            }
        }
    }
}

// Brings the element into view whenever it becomes focused.
private fun Modifier.scrollIntoViewWhenFocused(focused: Boolean): Modifier =
    composed {
        // composed gives every element using this modifier its own requester, remembered at that
        // element's position in composition.
        val requester = remember { BringIntoViewRequester() }
        // Keyed on focused, so a request fires on each change to true, and on first composition if
        // focused is already true, rather than on every recomposition.
        LaunchedEffect(focused) {
            if (focused) {
                requester.bringIntoView()
            }
        }
        // Attaching the requester ties bringIntoView to this element's bounds. An enclosing scroll
        // container, such as the content column's verticalScroll, then scrolls far enough to show
        // the element.
        bringIntoViewRequester(requester)
    }

/**
 * Draws a bold label followed by a value cut to one line, used for the M3U and EPG URLs. Focus
 * swaps the fill and border and scrolls the row into view, and a click calls onClick.
 */
@Composable
private fun SettingsValueRow(
    label: String,
    value: String,
    focused: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .scrollIntoViewWhenFocused(focused)
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) StbColors.focusBlue else Color(0xFF172347))
            .border(if (focused) 2.dp else 1.dp, if (focused) StbColors.focusBorder else Color(0xFF2C4278), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label has no weight, so it keeps its full width while the weighted value takes the
        // rest and ends with an ellipsis when too long.
        Text(label, color = Color(0xFF9EB2DB), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = StbColors.textPrimary,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Draws a label on the left and a coloured value on the right for settings that cycle or toggle.
 * The arrows seen in many values are plain text added by the callers, and every activation goes to
 * onClick.
 */
@Composable
private fun SettingsToggleRow(
    label: String,
    valueText: String,
    valueColor: Color,
    focused: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .scrollIntoViewWhenFocused(focused)
            .height(46.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) StbColors.focusBlue else Color(0xFF172347))
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) StbColors.focusBorder else Color(0xFF2C4278),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The label is weighted, so the value keeps its natural width at the right edge and any
        // squeeze falls on the label.
        Text(label, modifier = Modifier.weight(1f), color = StbColors.textPrimary, fontSize = 15.sp)
        Text(valueText, color = valueColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The fill is chosen in order: focused, then secondary, then primary. The caller's modifier comes
 * first in the chain, so a width or weight from the call site applies before the fixed 44 dp
 * height and styling.
 */
@Composable
private fun SettingsActionButton(
    text: String,
    focused: Boolean,
    secondary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .scrollIntoViewWhenFocused(focused)
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) Color(0xFF3596EE) else if (secondary) Color(0xFF1B2A54) else Color(0xFF1E4B85))
            .border(if (focused) 2.dp else 1.dp, if (focused) StbColors.focusBorder else StbColors.accentCyan, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The button text is limited to one line with an ellipsis, so a long translation cannot
        // grow the button past its fixed height.
        Text(text, color = StbColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
