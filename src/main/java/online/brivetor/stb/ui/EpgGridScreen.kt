/*
 * Draws the TV guide screen in Jetpack Compose: a top bar with day, time and category dropdown
 * buttons, module pills and a settings button; a time ruler for a two-hour window; a grid of
 * channel rows whose programme cells are placed by their start and end times; and a detail bar for
 * the focused programme. All data comes in through EpgGridUiState and the other parameters, and
 * every user action leaves through the caller's lambdas, so the only state kept here is the scroll
 * position of the category list. Focus is read from focusRegion (0 for the top bar, 1 for the
 * grid), topBarIndex, focusedRow, focusedProgIdx and dropdownIndex, and is only drawn as
 * highlights; no key input is handled in this code. The grid turns epoch-second times into
 * fractions of the window and then into pixels, and a white now-line is drawn over the rows when
 * the current time falls inside the window. Dropdown overlays are drawn last in the outer Box so
 * they paint above the grid.
 */
package online.brivetor.stb.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.roundToInt
import online.brivetor.stb.core.CategoryEntry

/**
 * Composes the screen from top to bottom: top bar, time ruler, programme grid and detail bar, then
 * the open dropdown, if any, as an overlay. Nothing here changes uiState; every click only calls
 * one of the callbacks. The caller must pass totalChannelsInGroup for the whole group, because the
 * down arrow compares it with visibleRowStart plus visibleRowCount.
 */
@Composable
fun EpgGridScreen(
    uiState: EpgGridUiState,
    categories: List<CategoryEntry>,
    currentCategory: String,
    nowSec: Long,                    // Aktuelle Zeit (Epoch-Sekunden)
    catchupEnabled: Boolean,
    totalChannelsInGroup: Int,
    tr: Map<String, String>,         // Übersetzungs-Map
    onToggleDropdown: (Int) -> Unit, // Dropdown (0=Tag,1=Zeit,2=Gruppen) bei Klick öffnen
    onJumpToDay: (Int) -> Unit,      // Tag-ändern (offset)
    onJumpToHour: (Int) -> Unit,     // Sprung auf eine Uhrzeit
    onSelectCategory: (String) -> Unit, // Gewählte Gruppe laden
    onShiftWindow: (Long) -> Unit,   // Zeitfenster verschieben (Sekunden)
    onPageChannels: (Int) -> Unit,   // Seitenweise hoch/runter scrollen (±Anzahl Rows)
    onSelectCell: (Int, Int, Boolean) -> Unit, // Zelle auswählen
    onRestartFocusedLive: () -> Unit,
    onSwitchModule: (PlayerModule) -> Unit,
    onOpenSettings: () -> Unit
) {
    // Breite des sichtbaren Zeitfensters
    val windowDurationSec = 7200L // 2 Stunden

    // Lokalisierte Tag- und Zeitlabels für Combo-Dropdowns OSD
    val dayOptions = listOf(
        -2 to (tr["day_before_yesterday"] ?: "Vorgestern"),
        -1 to (tr["yesterday"] ?: "Gestern"),
        0 to (tr["today"] ?: "Heute"),
        1 to (tr["tomorrow"] ?: "Morgen"),
        2 to (tr["day_plus_2"] ?: "Übermorgen")
    )

    // Keys are hours of the day passed on through jumpByDropdown. The list order defines
    // which dropdownIndex selects which hour.
    val timeOptions = listOf(
        6 to (tr["time_morning"] ?: "06:00"),
        12 to (tr["time_noon"] ?: "12:00"),
        18 to (tr["time_evening"] ?: "18:00"),
        22 to (tr["time_night"] ?: "22:00")
    )

    // Label des aktuell gewählten Tags
    val currentDayLabel = dayOptions.find { it.first == uiState.dayOffset }?.second ?: (tr["today"] ?: "Heute")

    // Anzeigename einer Kategorie-ID
    fun categoryLabel(id: String): String {
        // "__ALL__" and "__FAVORITES__" are reserved ids that get translated labels; any other id
        // is shown exactly as stored. The same function labels both the top-bar button and each
        // entry of the group dropdown.
        return when (id) {
            "__ALL__" -> tr["all_channels"] ?: "Alle Sender"
            "__FAVORITES__" -> "★ ${tr["favorites"] ?: "Favoriten"}"
            else -> id
        }
    }

    // LazyListState für die Gruppierungsliste OSD-Dropdowns
    val categoryListState = rememberLazyListState()

    // Taken once here and passed into EpgGrid, where Coil's ImageRequest.Builder needs a Context
    // for the channel logos.
    val context = LocalContext.current

    // Smooth-Scroll innerhalb des Gruppen-Dropdowns zur aktuellen Position folgen
    LaunchedEffect(uiState.openDropdown, uiState.dropdownIndex) {
        // The effect restarts whenever the open dropdown or its focused index changes, but it
        // scrolls only for the group dropdown and only for an index inside the category list, so a
        // stale index after the list shrinks does nothing.
        if (uiState.openDropdown == 2 && uiState.dropdownIndex in categories.indices) {
            // Scrolls so that two entries stay visible above the focused one. For example,
            // dropdownIndex 5 scrolls to item 3, and indices 0 or 1 are clamped to item 0.
            categoryListState.animateScrollToItem((uiState.dropdownIndex - 2).coerceAtLeast(0))
        }
    }

    // Fokus in der oberen Leiste
    val isTopbarFocused = uiState.focusRegion == 0
    // Top-Bar-Indizes 3..5 sind die Modul-Pillen
    val moduleRelIndex = if (isTopbarFocused && uiState.topBarIndex in 3..5) uiState.topBarIndex - 3 else null
    // Top-bar index 6 is the settings gear, after day (0), time (1), category (2) and the three
    // module pills (3..5). moduleRelIndex above maps 3..5 to 0..2, and it is null when focus is
    // elsewhere, so no pill is highlighted.
    val gearFocused = isTopbarFocused && uiState.topBarIndex == 6

    // Äußere Box, damit die Dropdowns über dem Raster liegen können
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090F22))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Hauptspalte
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // 1) Oberste Navigationsleiste
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tag-Auswahl
                TopDropdownButton(
                    text = "$currentDayLabel  ▾",
                    focused = isTopbarFocused && uiState.topBarIndex == 0,
                    onClick = { onToggleDropdown(0) }
                )

                // Zeit-Auswahl
                TopDropdownButton(
                    text = "${TimeFormatter.formatHm(uiState.windowStartUtc)}  ▾",
                    focused = isTopbarFocused && uiState.topBarIndex == 1,
                    onClick = { onToggleDropdown(1) }
                )

                // Kategorie-Auswahl
                TopDropdownButton(
                    text = "☰ ${categoryLabel(currentCategory)}  ▾",
                    focused = isTopbarFocused && uiState.topBarIndex == 2,
                    onClick = { onToggleDropdown(2) },
                    modifier = Modifier.width(195.dp)
                )

                // The weighted spacer takes all the free width, which pushes the module pills and
                // the gear to the right end of the bar.
                Spacer(Modifier.weight(1f))

                // Modul-Pillen
                ModuleSwitcherBar(
                    PlayerModule.TV_GUIDE,
                    moduleRelIndex,
                    tr,
                    onSwitchModule
                )

                // Settings-Zahnrad
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (gearFocused) StbColors.focusBlue else StbColors.headerButton)
                        .border(if (gearFocused) 2.dp else 1.dp, if (gearFocused) StbColors.focusBorder else StbColors.borderButton, RoundedCornerShape(9.dp))
                        .clickable(onClick = onOpenSettings),
                    contentAlignment = Alignment.Center
                ) {
                    // The gear box calls onOpenSettings directly on click; its highlight depends
                    // only on gearFocused and not on any pressed state.
                    Text(text = "⚙", color = StbColors.textPrimary, fontSize = 17.sp)
                }
            }

            // 2) Zeitleiste
            // Links eine Spalte (24 %) für Blättern und Datum, rechts die Box für Ruler & Marker
            Row(
                modifier = Modifier.fillMaxWidth().height(34.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // 24 % Spaltenbreite für die Pfeil-Auf-/Ab-Buttons (Fenster-PageScroll) und das Datum
                Row(
                    modifier = Modifier.weight(0.24f).fillMaxHeight()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF121D3D))
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The up arrow is greyed out and its click disabled while visibleRowStart is
                    // 0. Otherwise it asks for a page of exactly visibleRowCount rows upward by
                    // passing that count negated.
                    Text(
                        text = "▲",
                        color = if (uiState.visibleRowStart > 0) StbColors.accentCyan else Color(0xFF3A4A73),
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clickable(enabled = uiState.visibleRowStart > 0) { onPageChannels(-uiState.visibleRowCount) }
                            .padding(horizontal = 4.dp)
                    )

                    // The date header is formatted from windowStartUtc, so it follows the window
                    // when it is shifted past midnight, not the dayOffset label in the top bar.
                    Text(
                        text = TimeFormatter.formatDayHeader(uiState.windowStartUtc),
                        color = StbColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )

                    // The down arrow is active while rows remain below the visible page. For
                    // example, start 8, count 8 and total 20 give 16 < 20, so it is active; start
                    // 16 gives 24, so it is greyed out and not clickable.
                    Text(
                        text = "▼",
                        color = if (uiState.visibleRowStart + uiState.visibleRowCount < totalChannelsInGroup) StbColors.accentCyan else Color(0xFF3A4A73),
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clickable(enabled = uiState.visibleRowStart + uiState.visibleRowCount < totalChannelsInGroup) { onPageChannels(uiState.visibleRowCount) }
                            .padding(horizontal = 4.dp)
                    )
                }

                // Restliche 76 % für das Lineal mit den Zeitmarken
                Box(modifier = Modifier.weight(0.76f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    // Zeit-Teilstriche (alle 30 Minuten)
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Four ticks 1800 s apart cover the whole 7200 s window. Each tick cell
                        // takes an equal quarter of the ruler width, so a tick label sits at the
                        // same fraction of the width as that time does in the grid below.
                        for (step in 0 until 4) {
                            // Alle 30 Minuten-Striche durchrechnen
                            val timeStampOfTick = uiState.windowStartUtc + (step * 1800L)
                            // The ruler Box has the same 0.24/0.76 weights and the same 10 dp
                            // spacing as the grid rows, so these quarter cells line up with the
                            // programme tracks.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Kleiner Balken / Zahn-Trennlinie
                                Box(modifier = Modifier.width(1.dp).height(10.dp).align(Alignment.BottomStart).background(Color(0xFF4D6AB0)))

                                // With a window starting at 20:00 the labels read 20:00, 20:30,
                                // 21:00 and 21:30. The end of the window, 22:00, gets no label.
                                Text(
                                    text = TimeFormatter.formatHm(timeStampOfTick),
                                    color = Color(0xFFD0DCFA),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp)
                                )
                            }
                        }
                    }

                    // Rechtsbündige Pillen für 30 Min Vor/Zurück
                    Row(
                        modifier = Modifier.align(Alignment.CenterEnd),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Moves the window back by 1800 s, one tick. The new start is set by
                        // onShiftWindow, not here.
                        SmallNavPill("◀ 30m") { onShiftWindow(-1800L) }
                        // Moves the window forward by 1800 s through the same callback.
                        SmallNavPill("30m ▶") { onShiftWindow(1800L) }
                    }
                }
            }

            // 3) Programmraster
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                // This box gets the height left over by the fixed top rows and the 126dp detail
                // bar.
                EpgGrid(nowSec, uiState, windowDurationSec, context, onSelectCell = onSelectCell)
            }

            // 4) Detail Und Programminfo-Leiste OSD
            // Untere Zeile mit Vorschau-Box, Zeiten, Beschreibung und Aktions-Pillen
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(126.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF111A36))
                    .border(1.5.dp, Color(0xFF2E4B8E), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Vorschaubox mit Sendungs- oder Senderlogo
                val logoSrc = uiState.focusedProgramme?.iconUrl?.ifEmpty { uiState.focusedChannel?.logoUrl } ?: uiState.focusedChannel?.logoUrl ?: ""

                // A fixed 180 dp wide preview slot, as tall as the 126 dp detail bar minus its
                // padding. It is drawn even when there is no image, so the text column keeps the
                // same position.
                Box(
                    modifier = Modifier
                        .width(180.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF090E1D))
                        .border(1.dp, Color(0xFF223463), RoundedCornerShape(10.dp))
                        .padding(4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // With an empty source the box stays blank rather than asking Coil to load an
                    // empty model. logoSrc above prefers a non-empty programme icon, then the
                    // channel logo, then an empty string.
                    if (logoSrc.isNotEmpty()) {
                        // Fit scaling keeps the whole logo visible inside the slot without
                        // cropping.
                        AsyncImage(
                            model = logoSrc,
                            contentDescription = uiState.focusedProgramme?.title ?: uiState.focusedChannel?.name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                // Detailliertes Beschreibungspanel
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Titel und Aktionen in einer Zeile
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The title falls back from the programme title to the channel name, then
                        // to an empty string, so the row keeps its height when nothing is focused.
                        Text(
                            text = uiState.focusedProgramme?.title ?: uiState.focusedChannel?.name ?: "",
                            color = StbColors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )

                        // Badges / Buttons an Details-Leiste!
                        if (uiState.focusedProgramme != null && uiState.focusedChannel != null) {
                            // A programme is live when start ≤ now < end. For example, 20:00–21:00
                            // is live at 20:00 and at 20:59:59 but not at 21:00.
                            val isProgLive = uiState.focusedProgramme!!.startUtc <= nowSec && uiState.focusedProgramme!!.endUtc > nowSec
                            // A programme whose end equals now counts as ended, not live, so
                            // exactly one of the two flags is true at the boundary, and both are
                            // false for a future programme.
                            val isProgEnded = uiState.focusedProgramme!!.endUtc <= nowSec
                            // Catchup is asked of the focused channel through hasCatchup, which is
                            // given the catchupEnabled setting.
                            val hasCu = uiState.focusedChannel!!.hasCatchup(catchupEnabled)

                            // Live programmes get a LIVE pill and, with catchup, a restart pill.
                            // Ended programmes get an archive pill only with catchup. Future
                            // programmes, and ended ones without catchup, show no pill.
                            if (isProgLive) {
                                // Pillen SenderLive-TV (Rote Pille & Start neu)
                                PlayActionPill(
                                    label = "● ${tr["live_badge"] ?: "LIVE-TV"}",
                                    bg = Color(0xFF7A1F2B),
                                    border = StbColors.liveRed
                                ) { selectFocusedCell(onSelectCell, uiState) }

                                // The restart pill calls onRestartFocusedLive with no indices, so
                                // the caller must resolve the focused row and programme itself.
                                if (hasCu) {
                                    // Shown next to the LIVE pill, so a live programme with
                                    // catchup offers both actions at once.
                                    PlayActionPill(
                                        label = "↺ ${tr["restart_programme"] ?: "Von Anfang"}",
                                        bg = Color(0xFF1B4D7A),
                                        border = StbColors.accentCyan,
                                        onClick = onRestartFocusedLive
                                    )
                                }
                            } else if (isProgEnded && hasCu) {
                                // Plays the ended programme by re-activating the focused cell with
                                // activate set to true, the same call the LIVE pill makes.
                                PlayActionPill(
                                    label = "▶ ${tr["archive_badge"] ?: "ARCHIV"}",
                                    bg = StbColors.archiveBg,
                                    border = StbColors.archiveBorder
                                ) { selectFocusedCellAgain(onSelectCell, uiState) }
                            }
                        }
                    }

                    // Startzeit und Sendezeitraum
                    val progTimeText = if (uiState.focusedProgramme != null && uiState.focusedProgramme!!.startUtc > 0) {
                        "${tr["starts_at"] ?: "Beginnt um"} ${TimeFormatter.formatHm(uiState.focusedProgramme!!.startUtc)} • ${TimeFormatter.formatHm(uiState.focusedProgramme!!.startUtc)} – ${TimeFormatter.formatHm(uiState.focusedProgramme!!.endUtc)}"
                    } else {
                        // Used when no programme is focused or its startUtc is 0 or less, which
                        // the code treats as having no guide data.
                        tr["no_epg"] ?: "Keine Programmdaten"
                    }

                    // Kept to one line; longer text is clipped without an ellipsis because no
                    // overflow is set.
                    Text(
                        text = progTimeText,
                        color = StbColors.accentCyan,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )

                    // Falls back to the no_description translation when the description is empty
                    // or there is no programme, and to an empty string when that key is missing.
                    Text(
                        text = uiState.focusedProgramme?.description?.ifEmpty { tr["no_description"] ?: "" } ?: tr["no_description"] ?: "",
                        color = Color(0xFFD3DDF2),
                        fontSize = 14.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 18.sp
                    )
                }
            }
        }

        // 5) Schwebende Dropdown-Overlays
        if (uiState.openDropdown != -1) {
            // Horizontaler Versatz je nach geöffnetem Dropdown
            val offsetX = when (uiState.openDropdown) {
                // The overlay offsets are fixed values, not measured from the buttons. Any
                // dropdown number other than 0 or 1 uses the group position of 250 dp.
                0 -> 0.dp
                // 130 dp places the time dropdown to the right of the day dropdown's position.
                1 -> 130.dp
                else -> 250.dp
            }

            // Only dropdown 2 is the category list; every other open value shows the day or time
            // options.
            val isGroup = uiState.openDropdown == 2
            // The group dropdown is 50 dp wider than the day and time lists.
            val dropW = if (isGroup) 280.dp else 230.dp

            // y = 44 dp places the overlay below the top bar row. The height is capped at 310 dp,
            // so a long category list scrolls inside its LazyColumn while the short day and time
            // lists fit without scrolling.
            Box(
                modifier = Modifier
                    .offset(x = offsetX, y = 44.dp)
                    .width(dropW)
                    .heightIn(max = 310.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF131F42))
                    .border(2.dp, StbColors.accentCyan, RoundedCornerShape(10.dp))
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The category list is lazy because its length depends on the data, while the day
                // and time lists have a fixed five and four entries.
                if (isGroup) {
                    // Scrollbare Kategorienliste
                    LazyColumn(
                        state = categoryListState,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The item index is the same position that dropdownIndex and the scroll
                        // effect above use, so focus highlight and auto-scroll refer to the same
                        // entry.
                        itemsIndexed(categories) { index, cat ->
                            val isOvFocused = index == uiState.dropdownIndex
                            // Marks the active group with a check mark, separate from the focus
                            // highlight, so both can show on different entries.
                            val isCurrentCategory = cat.id == currentCategory

                            // A click passes the category id straight to onSelectCategory without
                            // going through dropdownIndex.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (isOvFocused) StbColors.focusBlue else Color.Transparent)
                                    .clickable { onSelectCategory(cat.id) }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The label comes from categoryLabel, so the reserved ids show
                                // their translated names here as well.
                                Text(
                                    text = if (isCurrentCategory) "✓ ${categoryLabel(cat.id)}" else categoryLabel(cat.id),
                                    color = StbColors.textPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = if (isOvFocused) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                } else {
                    // Tag- bzw. Zeitauswahl
                    val listOpt = if (uiState.openDropdown == 0) dayOptions else timeOptions
                    // A plain Column is enough here because the option lists are short and fixed.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The list is chosen by openDropdown: 0 shows the five day offsets,
                        // anything else the four hours.
                        for (k in listOpt.indices) {
                            // dropdownIndex is a position in the list, not an option value. The
                            // chosen pair's value, a day offset or an hour, is what goes to
                            // jumpByDropdown.
                            val isOvFoc = k == uiState.dropdownIndex
                            // Destructures the pair into the value sent on click and the localized
                            // text that is shown.
                            val (optVal, optText) = listOpt[k]

                            // A click sends the option value, not its index. For example, index 0
                            // in the day list sends -2, and index 2 in the time list sends 18.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (isOvFoc) StbColors.focusBlue else Color.Transparent)
                                    .clickable { jumpByDropdown(uiState, onJumpToDay, optVal, onJumpToHour) }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The focused option is shown in bold and on a blue background;
                                // there is no check mark for the current day or time.
                                Text(
                                    text = optText,
                                    color = StbColors.textPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = if (isOvFoc) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Lays out one row per channel with its channel cell and programme cells, and the now-line over them.
@Composable
private fun EpgGrid(
    nowSec: Long,
    uiState: EpgGridUiState,
    windowDurationSec: Long,
    context: Context,
    modifier: Modifier = Modifier,
    onSelectCell: (rowIdx: Int, progIdx: Int, activate: Boolean) -> Unit
) {
    // channel column weight vs timeline weight
    val channelColWeight = 0.24f
    // The two weights add up to 1, so the gap-adjusted width is split 24/76 between the channel
    // column and the timeline, the same split the rows below use.
    val timelineColWeight = 0.76f

    // BoxWithConstraints supplies the grid's own width, which the now-marker needs in pixels.
    BoxWithConstraints(
        modifier = modifier
    ) {
        // Density turns dp into pixels and back for the widths and offsets below.
        val density = LocalDensity.current
        val totalWidthPx = with(density) { maxWidth.toPx() }
        // Horizontal gap between the channel column and the timeline
        val gapPx = with(density) { 10.dp.toPx() }
        // For a 1000 px wide grid at one pixel per dp, the gap is 10 px and the channel column is
        // (1000 − 10) × 0.24 = 237.6 px.
        val channelColPx = (totalWidthPx - gapPx) * channelColWeight
        // In the same example the timeline is 990 × 0.76 = 752.4 px. This matches each row's track
        // because the rows use the same weights and 10 dp spacing.
        val timelineWidthPx = (totalWidthPx - gapPx) * timelineColWeight

        // Rows are laid out in a Column with 6 dp between them. The now-marker is drawn after this
        // Column in the same Box, so it paints over the rows.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Render channel rows
            uiState.rows.forEachIndexed { rowIdx, rowModel ->
                val isSelectedRow = uiState.focusRegion == 1 && uiState.focusedRow == rowIdx
                
                // Each row has weight 1, so all rows share the grid height equally, with a floor
                // of 48 dp each.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .heightIn(min = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. Channel Cell
                    Row(
                        modifier = Modifier
                            .weight(channelColWeight)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isSelectedRow) Color(0xFF233B78) else Color(0xFF121C3A))
                            .border(
                                width = 1.5.dp,
                                color = if (isSelectedRow) StbColors.accentCyan else Color(0xFF223463),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable { selectRowStart(onSelectCell, rowIdx) }
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Channel number
                        Text(
                            text = "${rowModel.channel.number}",
                            color = StbColors.textNumber,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1,
                            modifier = Modifier.width(38.dp)
                        )

                        // Reduced-quality logo image
                        if (rowModel.channel.logoUrl.isNotEmpty()) {
                            // Asks Coil to decode the logo at 90×72 pixels for a 30×24 dp slot,
                            // with the crossfade off so the logo is shown as soon as it loads.
                            val request = ImageRequest.Builder(context)
                                .data(rowModel.channel.logoUrl)
                                .size(90, 72)
                                .crossfade(false) // turn off fade
                                .build()
                            // Drawn only when logoUrl is not empty; without a logo the channel
                            // name moves left next to the number.
                            AsyncImage(
                                model = request,
                                contentDescription = rowModel.channel.name,
                                modifier = Modifier.size(30.dp, 24.dp),
                                contentScale = ContentScale.Fit
                            )
                        }

                        // Channel name
                        Text(
                            text = rowModel.channel.name,
                            color = StbColors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            lineHeight = 16.sp,
                            modifier = Modifier.weight(1f)
                        )
                    }

                    // 2. Programme Track
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(timelineColWeight)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(8.dp))
                            .background(StbColors.cardDark)
                    ) {
                        // Each row measures its own track width, which is used to convert time
                        // fractions into dp.
                        val trackWidthPx = with(density) { maxWidth.toPx() }
                        // Every row uses the same window start and 7200 s length, so cells from
                        // different rows line up in time.
                        val startWindowSec = uiState.windowStartUtc
                        // The end of the window is exclusive for clamping; a programme starting
                        // exactly at the end gets no cell.
                        val endWindowSec = startWindowSec + windowDurationSec

                        // Each programme cell is a separate child of this Box placed by offset
                        // from the left edge, so their order in the list does not affect where
                        // they appear.
                        rowModel.programmes.forEachIndexed { progIdx, prog ->
                            // Pre-calculate pixel bounds and size for programs strictly overlapping the timeline horizon:
                            val clampedStart = maxOf(startWindowSec, prog.startUtc)
                            // Clamping to the window keeps cells that started before the window or
                            // end after it inside the track.
                            val clampedEnd = minOf(endWindowSec, prog.endUtc)

                            // Programmes that lie fully outside the window, or have zero length
                            // after clamping, are skipped. Their progIdx values are still counted,
                            // so indices stay the positions in rowModel.programmes.
                            if (clampedEnd > clampedStart) {
                                // Calculate relative offset slices as fractions of the window
                                val progX = (clampedStart - startWindowSec).toFloat() / windowDurationSec
                                // Example: window 20:00–22:00 and programme 19:30–20:45 clamp to
                                // 20:00–20:45, giving progX 0 and progW 2700 / 7200 = 0.375.
                                val progW = (clampedEnd - clampedStart).toFloat() / windowDurationSec
                                
                                // On a 752 px track at one pixel per dp, progX 0.25 puts the cell
                                // 188 dp from the left edge.
                                val cellOffset = with(density) { (progX * trackWidthPx).toDp() }
                                // Two dp are subtracted from the width, and the offset below adds
                                // 1 dp, so next to each other the cells leave a 2 dp gap between
                                // them.
                                val cellWidth = with(density) { (progW * trackWidthPx).toDp() } - 2.dp

                                // A cell is focused only if its row is the selected row in the
                                // grid region and its index matches focusedProgIdx.
                                val isFocusedProg = isSelectedRow && uiState.focusedProgIdx == progIdx
                                // Uses the same start ≤ now < end rule as the detail bar, so a
                                // cell with a progress line also shows the LIVE pill when it is
                                // focused.
                                val isCurrentlyOnAir = (prog.startUtc <= nowSec && prog.endUtc > nowSec)

                                // Drawing the actual program cell
                                Box(
                                    modifier = Modifier
                                        .offset(x = cellOffset + 1.dp, y = 2.dp)
                                        .width(cellWidth.coerceAtLeast(8.dp))
                                        .fillMaxHeight()
                                        .padding(bottom = 4.dp)
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(if (isFocusedProg) StbColors.focusBlue else Color(0xFF1C2B59))
                                        .border(
                                            width = if (isFocusedProg) 2.dp else 1.dp,
                                            color = if (isFocusedProg) StbColors.focusBorder else Color(0xFF2F4788),
                                            shape = RoundedCornerShape(7.dp)
                                        )
                                        .clickable { selectProgram(onSelectCell, rowIdx, progIdx, isFocusedProg) }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Program details inside
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        // The title is bold when the cell is focused or on air,
                                        // and medium weight otherwise.
                                        Text(
                                            text = prog.title,
                                            color = StbColors.textPrimary,
                                            fontSize = 13.sp,
                                            fontWeight = if (isFocusedProg || isCurrentlyOnAir) FontWeight.Bold else FontWeight.Medium,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            lineHeight = 15.sp
                                        )
                                        // The time range is shown only when the cell is at least
                                        // 78 dp wide. For example, a 30-minute programme on a 752
                                        // px track gets 186 dp and shows it; a 5-minute one gets
                                        // about 29 dp and shows only the title.
                                        if (cellWidth.coerceAtLeast(8.dp) >= 78.dp) {
                                            // This shows the programme's full start and end times,
                                            // not the times clamped to the window.
                                            Text(
                                                text = "${TimeFormatter.formatHm(prog.startUtc)}\u2013${TimeFormatter.formatHm(prog.endUtc)}",
                                                color = if (isFocusedProg) Color(0xFFE0EEFF) else StbColors.textNumber,
                                                fontSize = 11.sp,
                                                maxLines = 1
                                            )
                                        }
                                    }

                                    // Live progress line under currently airing program block
                                    if (isCurrentlyOnAir) {
                                        // The fraction is the elapsed part of the whole programme,
                                        // not of the visible cell. Example: 20:00–21:00 at 20:15
                                        // gives 900 / 3600 = 0.25. The divisor is kept at least 1,
                                        // and the result is limited to 0..1.
                                        val progressFraction = ((nowSec - prog.startUtc).toFloat() / maxOf(1L, prog.endUtc - prog.startUtc)).coerceIn(0f, 1f)
                                        // A dark 4 dp track along the bottom of the cell holds the
                                        // progress bar.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(4.dp)
                                                .align(Alignment.BottomCenter)
                                                .clip(RoundedCornerShape(2.dp))
                                                .background(Color(0xFF0F1A38))
                                        ) {
                                            // The cyan fill covers progressFraction of the track's
                                            // width.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth(progressFraction)
                                                    .fillMaxHeight()
                                                    .background(StbColors.progressCyan)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 3. Draw a continuous "Current Time marker"
        val nowFraction = (nowSec - uiState.windowStartUtc).toFloat() / windowDurationSec
        // The marker is drawn only while now falls inside the window, where the fraction is
        // between 0 and 1.
        if (nowFraction in 0.0f..1.0f) {
            // In the example above, 30 minutes into the window gives 0.25, so x = 237.6 + 10 +
            // 0.25 × 752.4 ≈ 435.7 px, which rounds to 436.
            val xOffset = channelColPx + gapPx + (nowFraction * timelineWidthPx)
            // Rounded to whole pixels because the lambda offset takes an IntOffset.
            val xPixelInt = xOffset.roundToInt()

            // The box is shifted left by 6 px and up by 6 px. The left shift is half the 12 dp box
            // width when one dp is one pixel, which centres the triangle and line on x. The lambda
            // form of offset works in pixels, not dp.
            Box(
                modifier = Modifier
                    .offset { IntOffset(x = xPixelInt - 6, y = -6) }
                    .width(12.dp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                // Little marker triangle head
                Canvas(modifier = Modifier.size(12.dp, 9.dp).align(Alignment.TopCenter)) {
                    // A downward triangle: the two top corners first, then the bottom centre,
                    // closed back to the start.
                    val path = Path().apply {
                        moveTo(0f, 0f)               // top left
                        lineTo(size.width, 0f)       // top right
                        lineTo(size.width / 2, size.height) // point down
                        close()
                    }
                    // Filled in white, the same colour as the line below.
                    drawPath(path = path, color = Color.White)
                }

                // Actual white hairline that traverses EPG rows
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(2.dp)
                        .padding(top = 8.dp)
                        .align(Alignment.Center)
                        .background(Color.White)
                )
            }
        }
    }
}

// Private helper callbacks for the EPG grid: they forward cell selection and
// day/hour jumps to the caller's handlers. TopDropdownButton is a clickable
// single-line text button that is highlighted while focused.
private fun selectRowStart(onSelectCell: (Int, Int, Boolean) -> Unit, rIdx: Int) {
    // The channel cell selects programme index 0 of its row with activate set to false, even if
    // that programme is outside the window and has no visible cell.
    onSelectCell(rIdx, 0, false)
}

/**
 * Used by programme cells, which pass their own row and programme indices.
 */
private fun selectProgram(onSelectCell: (Int, Int, Boolean) -> Unit, rIdx: Int, pIdx: Int, isFocusedBlock: Boolean) {
    // The activate flag is true only when the clicked cell was already the focused one, so the
    // first click on another cell sends false.
    onSelectCell(rIdx, pIdx, isFocusedBlock)
}

/**
 * Used by the LIVE pill and always re-sends the focused row and programme index with activate set
 * to true.
 */
private fun selectFocusedCell(onSelectCell: (Int, Int, Boolean) -> Unit, uiState: EpgGridUiState) {
    // The indices are read from uiState at click time, not when the pill was composed.
    onSelectCell(uiState.focusedRow, uiState.focusedProgIdx, true)
}

/**
 * Used by the archive pill and sends exactly the same call as selectFocusedCell.
 */
private fun selectFocusedCellAgain(onSelectCell: (Int, Int, Boolean) -> Unit, uiState: EpgGridUiState) {
    // As above, the focused row and programme index are sent with activate set to true.
    onSelectCell(uiState.focusedRow, uiState.focusedProgIdx, true)
}

/**
 * Picks the callback from the open dropdown at click time: 0 goes to onJumpToDay with a day
 * offset, anything else to onJumpToHour with an hour.
 */
private fun jumpByDropdown(uiState: EpgGridUiState, onJumpToDay: (Int) -> Unit, value: Int, onJumpToHour: (Int) -> Unit) {
    // The value is the first element of the option pair, for example -1 for yesterday or 22 for
    // the night option.
    if (uiState.openDropdown == 0) onJumpToDay(value) else onJumpToHour(value)
}

/**
 * A top-bar button whose look depends only on the focused flag. The caller decides focus from
 * topBarIndex.
 */
@Composable
private fun TopDropdownButton(text: String, focused: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // A focused button gets a 2 dp border instead of 1 dp.
    val borderWidth = if (focused) 2.dp else 1.dp
    // The colour changes together with the width, so focus shows in both.
    val borderColor = if (focused) StbColors.focusBorder else Color(0xFF324E91)
    // The caller's modifier comes first in the chain, so a fixed width such as the category
    // button's 195 dp applies before the clip and padding.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) StbColors.focusBlue else Color(0xFF152145))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // A single line with no wrapping and an ellipsis, so a long category name is cut off
        // inside the fixed width instead of making the button taller.
        Text(
            text = text,
            color = StbColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * A small pill with one fixed style and no focus state, used for the 30-minute shift buttons.
 */
@Composable
private fun SmallNavPill(text: String, onClick: () -> Unit) {
    // It uses the same background and border colours as an unfocused TopDropdownButton, with less
    // padding.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF152145))
            .border(1.dp, Color(0xFF324E91), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // Twelve sp bold text on a single line keeps both shift pills at the same small height.
        Text(text = text, color = StbColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * A pill whose colours are set by the caller, used for the LIVE, restart and archive actions in
 * the detail bar.
 */
@Composable
private fun PlayActionPill(label: String, bg: Color, border: Color, onClick: () -> Unit) {
    // Colour and border come from the parameters, while the shape and padding are fixed for all
    // action pills.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // The label keeps to one line because the pills share the title row with the ellipsized
        // title.
        Text(text = label, color = StbColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
