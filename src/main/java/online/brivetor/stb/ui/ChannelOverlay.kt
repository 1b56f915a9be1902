/*
 * Renders a full-screen channel browser over the TV player: a header row, three side-by-side
 * columns (channels, programmes, details of the selected programme) and, when requested, a modal
 * category drawer on top. ChannelOverlayUiState and the lists passed in decide every selection and
 * focus; the composable itself keeps only scroll states and the id of the channel whose programme
 * list it last positioned. Every click is reported back through the callback parameters.
 * LaunchedEffect blocks keyed on the focus indices scroll each list so the focused row sits about
 * two rows below the top. ProgrammeRowCard is a separate row style for EPG entries, and availColor
 * maps archive, live and other programmes to green, red and grey.
 */
package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.abs
import online.brivetor.stb.core.CategoryEntry
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.EpgRowItem

// Top-level composable of the channel overlay: lays out the category bar, the channel,
// programme and detail columns and the category drawer, and keeps the lists scrolled
// to the focused entries.
@Composable
fun ChannelOverlay(
    uiState: ChannelOverlayUiState,
    channels: List<ChannelInfo>,
    categories: List<CategoryEntry>,
    currentCategory: String,
    favorites: List<String>,
    catchupEnabled: Boolean,
    tr: Map<String, String>,
    onSelectCategory: (String) -> Unit,
    onOpenCategoryDrawer: () -> Unit,
    onSelectChannel: (Int) -> Unit,
    onPlayLiveChannel: (ChannelInfo) -> Unit,
    onSelectProgramme: (Int) -> Unit,
    onActivateProgramme: (Int, Boolean) -> Unit,
    onSwitchModule: (PlayerModule) -> Unit,
    onOpenSettings: () -> Unit
) {
    // Remembered scroll states for the channel, programme and category lists and the detail text.
    // The effects below drive them, and they survive recompositions, so scroll positions persist
    // while the overlay stays composed.
    val channelListState = rememberLazyListState()
    val progListState = rememberLazyListState()
    val categoryListState = rememberLazyListState()
    val detailScrollState = rememberScrollState()
    val context = LocalContext.current
    // Id of the channel whose programme list was last positioned. The programme effect compares
    // against it to tell a channel switch, which needs an instant jump, from moving inside the
    // same list, which may animate. It starts as null, so the first run with a selected channel
    // counts as a switch.
    var lastProgChannelId by remember { mutableStateOf<String?>(null) }

    // Reruns when the focused channel index or the number of channels changes. A list of a
    // different length can leave the previous scroll offset pointing at unrelated rows.
    LaunchedEffect(uiState.channelIndex, channels.size) {
        // An index outside the list, such as -1, skips scrolling entirely.
        if (uiState.channelIndex >= 0 && uiState.channelIndex < channels.size) {
            // Aims two rows above the focused row so some context stays visible. Index 10 scrolls
            // to 8; indices 0 and 1 both clamp to 0.
            val target = (uiState.channelIndex - 2).coerceAtLeast(0)
            val first = channelListState.firstVisibleItemIndex
            val count = channelListState.layoutInfo.visibleItemsInfo.size
            // With no laid-out items (count 0) last equals first. The visibility check below is
            // then forced false by its count > 0 condition.
            val last = first + (count - 1).coerceAtLeast(0)
            val visible = uiState.channelIndex in first..last && count > 0
            if (!visible) {
                // Targets within six rows of the first visible row animate. Farther targets, or a
                // list with no layout info yet, snap instantly. From first = 0, index 5 animates
                // to 3, while index 40 jumps straight to 38 without animating through every row.
                if (abs(uiState.channelIndex - first) <= 6 && count != 0)
                    channelListState.animateScrollToItem(target)
                else
                    channelListState.scrollToItem(target)
            }
        }
    }

    // Keyed on the selected channel id, the programme list and the focused programme index, so it
    // reruns when any of the three changes.
    LaunchedEffect(uiState.selectedChannel?.id, uiState.programmes, uiState.progIndex) {
        // Runs only when progIndex points into the current programme list. An empty list or an
        // index of -1 goes to the else branch.
        if (uiState.progIndex >= 0 && uiState.progIndex < uiState.programmes.size) {
            val target = (uiState.progIndex - 2).coerceAtLeast(0)
            // True whenever the selected channel differs from the one last positioned, including
            // the first run after lastProgChannelId was null.
            val chanChanged = uiState.selectedChannel?.id != lastProgChannelId
            if (chanChanged) {
                lastProgChannelId = uiState.selectedChannel?.id
                // On a channel switch the old offset belonged to another channel's list, so it
                // jumps without animation to two rows above the focused programme.
                progListState.scrollToItem(target)
            } else {
                val first = progListState.firstVisibleItemIndex
                val count = progListState.layoutInfo.visibleItemsInfo.size
                val last = first + (count - 1).coerceAtLeast(0)
                val visible = uiState.progIndex in first..last && count > 0
                if (!visible) {
                    // Same visible/near/far logic as the channel list, but the animate threshold
                    // is four rows instead of six.
                    if (abs(uiState.progIndex - first) <= 4 && count != 0)
                        progListState.animateScrollToItem(target)
                    else
                        progListState.scrollToItem(target)
                }
            }
        } else {
            // Records the channel even when there is nothing to scroll to. When programmes for
            // this same channel arrive later, chanChanged is false and the visibility path above
            // is used instead of a forced jump.
            lastProgChannelId = uiState.selectedChannel?.id
        }
    }

    // Repositions the drawer list only while the drawer is open and the focus index is in range.
    // Reopening the drawer restarts the effect and jumps to the focused category again.
    LaunchedEffect(uiState.categoryDrawerOpen, uiState.categoryFocusIndex) {
        if (uiState.categoryDrawerOpen && uiState.categoryFocusIndex >= 0 && uiState.categoryFocusIndex < categories.size) {
            // Always a direct jump, two rows above the focused category; index 1 clamps to 0.
            categoryListState.scrollToItem((uiState.categoryFocusIndex - 2).coerceAtLeast(0))
        }
    }

    // Schrittweises Scrollen der rechten Detail-Spalte.
    LaunchedEffect(uiState.detailScrollStep) {
        // Each step scrolls 90 pixels: step 3 animates to 270, and negative steps clamp to 0.
        detailScrollState.animateScrollTo((uiState.detailScrollStep * 90).coerceAtLeast(0))
    }

    // Local helper capturing tr. Maps the two reserved category ids to translated labels, with
    // German fallbacks, and adds a star before the favourites label. Any other id is shown as it
    // stands.
    fun categoryLabel(id: String): String = when (id) {
        "__ALL__" -> tr["all_channels"] ?: "Alle Sender"
        "__FAVORITES__" -> "★ ${tr["favorites"] ?: "Favoriten"}"
        else -> id
    }

    // Outer Box stacks its children, so the category drawer, composed last, draws over the header
    // and columns.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(StbColors.backdropScrim)
            .padding(18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Header row first, then the three-column row, which takes all remaining height through
        // weight(1f).
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Kopfzeile: Kategorie-Auswahl · Modul-Schalter · Einstellungen ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Top-bar focus indices: 0 is this category button, 1 to 3 the module switcher, 4
                // the settings button. The button also stays highlighted while the drawer is open.
                val catFoc = uiState.topBarFocused && uiState.topBarIndex == 0
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (catFoc || uiState.categoryDrawerOpen) StbColors.focusBlue else StbColors.headerButton)
                        .border(if (catFoc || uiState.categoryDrawerOpen) 2.dp else 1.dp,
                            if (catFoc || uiState.categoryDrawerOpen) StbColors.focusBorder else StbColors.borderButton,
                            RoundedCornerShape(10.dp))
                        .clickable { onOpenCategoryDrawer() }
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    // Shows the current category's label between arrow glyphs, cut with an
                    // ellipsis if it exceeds one line.
                    Text("◀  ${categoryLabel(currentCategory)}  ▾",
                    color = StbColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Weighted spacer pushes the module switcher and settings button to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // Shifts top-bar indices 1..3 to the switcher's own 0..2 range, so topBarIndex 2
                // becomes 1. Null means no switcher button is focused.
                val swFoc = if (uiState.topBarFocused && uiState.topBarIndex in 1..3) uiState.topBarIndex - 1 else null
                // Passes CHANNEL_SELECTOR as the module this screen represents.
                ModuleSwitcherBar(PlayerModule.CHANNEL_SELECTOR, swFoc, tr, onSwitchModule)
                // Einstellungen-Zahnrad als Button.
                val settFoc = uiState.topBarFocused && uiState.topBarIndex == 4
                // Fixed 38 dp square button; focused when topBarIndex is 4 and the top bar has
                // focus.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (settFoc) StbColors.focusBlue else StbColors.headerButton)
                        .border(if (settFoc) 2.dp else 1.dp,
                            if (settFoc) StbColors.focusBorder else StbColors.borderButton,
                            RoundedCornerShape(10.dp))
                        .clickable { onOpenSettings() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("⚙", color = StbColors.textPrimary, fontSize = 18.sp)
                }
            }

            // ── Dreispaltiges Hauptfenster ──
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // --- Spalte 1: Sender ---
                Column(
                    modifier = Modifier
                        .weight(0.25f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StbColors.panelOverlay)
                        .border(
                            if (uiState.focusCol == 0 && !uiState.topBarFocused && !uiState.categoryDrawerOpen) 2.dp else 1.dp,
                            if (uiState.focusCol == 0 && !uiState.topBarFocused && !uiState.categoryDrawerOpen) StbColors.accentCyan else StbColors.borderMuted,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(10.dp)
                ) {
                    // Header counts only the channels passed in, i.e. the current category's list.
                    Text("${tr["channels_title"] ?: "Sender"} (${channels.size})",
                    color = StbColors.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                    // Bound to channelListState so the first effect can scroll it.
                    LazyColumn(
                        state = channelListState,
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Key joins index, id and number. Including the index keeps keys unique
                        // even if the same id appears twice, which a lazy list requires. A row
                        // moved to another position gets a new key.
                        itemsIndexed(channels, key = { idx, ch -> "${idx}_${ch.id}_${ch.number}" }) { idx, ch ->
                            val current = idx == uiState.channelIndex
                            // Focus styling needs column 0 focused, the top bar unfocused, the
                            // drawer closed and this row current. Otherwise the current row is
                            // only shown in amber.
                            val channelFoc = uiState.focusCol == 0 && !uiState.topBarFocused && !uiState.categoryDrawerOpen && current
                            // Favourites are matched by channel id.
                            val isFav = favorites.contains(ch.id)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (channelFoc) StbColors.focusBlue
                                        else if (current) StbColors.selectedAmber
                                        else Color.Transparent
                                    )
                                    .border(
                                        if (channelFoc) 2.dp else 1.dp,
                                        if (channelFoc) StbColors.focusBorder
                                        else if (current) StbColors.selectedAmberBorder
                                        else StbColors.borderMuted,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // Clicking the row that is already current plays it live;
                                        // any other row is only selected first, so a new channel
                                        // takes two clicks to play.
                                        if (current) onPlayLiveChannel(ch) else onSelectChannel(idx)
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text("${ch.number}.",
                                color = if (current) StbColors.focusLabel else StbColors.textMuted,
                                    fontWeight = FontWeight.Bold, fontSize = 13.sp, minLines = 1)
                                // Kompaktes Sender-Logo (falls vorhanden).
                                if (ch.logoUrl.isNotEmpty()) {
                            // Remembered per logo URL so the request is built once per URL rather
                            // than on each recomposition. The 64×40 size bounds the decoded
                            // bitmap.
                            val logoRequest = remember(ch.logoUrl) {
                                ImageRequest.Builder(context)
                                    .data(ch.logoUrl)
                                    .size(64, 40)
                                    .crossfade(false)
                                    .build()
                            }
                            // Fixed 34×22 dp slot with Fit scaling keeps logo proportions and
                            // aligns names across rows.
                            AsyncImage(
                                        model = logoRequest,
                                        contentDescription = null,
                                        modifier = Modifier.size(width = 34.dp, height = 22.dp),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                // Takes the remaining width; basicMarquee scrolls names that
                                // overflow without end.
                                Text(ch.name,
                                color = if (current) Color.White else StbColors.textSecondary,
                                    fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f).basicMarquee(iterations = Int.MAX_VALUE))
                                if (isFav) Text("★", color = StbColors.favoriteStar, fontSize = 12.sp)
                                // The badge depends on both the channel and the global
                                // catchupEnabled flag passed to hasCatchup.
                                if (ch.hasCatchup(catchupEnabled)) {
                                    Box(modifier = Modifier
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(StbColors.archiveBg)
                                        .border(1.dp, StbColors.archiveBorder, RoundedCornerShape(3.dp))
                                        .padding(horizontal = 5.dp, vertical = 1.dp)) {
                                        Text("ARCHIV", color = StbColors.archiveText, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }

                // --- Spalte 2: Programm / Archiv ---
                Column(
                    modifier = Modifier
                        .weight(0.37f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StbColors.panelOverlay)
                        .border(
                            if (uiState.focusCol == 1 && !uiState.topBarFocused && !uiState.categoryDrawerOpen) 2.dp else 1.dp,
                            if (uiState.focusCol == 1 && !uiState.topBarFocused && !uiState.categoryDrawerOpen) StbColors.accentCyan else StbColors.borderMuted,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(12.dp)
                ) {
                    // Appends the channel name after a bullet only when it is non-null and
                    // non-empty.
                    Text(((tr["program_archive_title"] ?: "Programm & Archiv") +
                        (if (uiState.selectedChannel?.name?.isNotEmpty() == true) " • ${uiState.selectedChannel?.name}" else "")),
                    color = StbColors.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 8.dp))
                    // With no programmes a placeholder replaces the list, and the programme effect
                    // skips scrolling because no index is in range.
                    if (uiState.programmes.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(tr["no_epg"] ?: "Keine Programmdaten", color = Color(0xFF8090B8), fontSize = 18.sp)
                        }
                    } else {
                        LazyColumn(
                            state = progListState,
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Prefixing keys with the channel id makes every row key new on a
                            // channel switch, even when start times coincide. Without a selected
                            // channel the prefix is empty.
                            val keyPrefix = uiState.selectedChannel?.id ?: ""
                            // Index plus start time, so two entries with the same start still get
                            // distinct keys.
                            itemsIndexed(uiState.programmes, key = { idx, p -> "${keyPrefix}_${idx}_${p.startUtc}" }) { idx, p ->
                        val current = idx == uiState.progIndex
                            // Same focus rule as the channel rows, for column 1.
                            val progFoc = uiState.focusCol == 1 && !uiState.topBarFocused && !uiState.categoryDrawerOpen && current
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (progFoc) StbColors.focusBlue
                                        else if (current) StbColors.selectedAmber
                                        else Color.Transparent
                                    )
                                    .border(
                                        if (progFoc) 2.dp else 1.dp,
            if (progFoc) StbColors.focusBorder
            else if (current) StbColors.selectedAmberBorder
                                        else StbColors.borderMuted,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // Clicking the current programme activates it with false
                                        // as the second argument; the restart button in the detail
                                        // column passes true. Any other row is only selected.
                                        if (current) onActivateProgramme(idx, false) else onSelectProgramme(idx)
                                    }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Programmes without a time show a dash placeholder.
                                val timeLabel = if (p.timeText.isNotEmpty()) p.timeText else "--:--"
                                Text(timeLabel,
                                color = if (current) Color(0xFFFF9900) else StbColors.textSecondary,
                                    fontWeight = FontWeight.Bold, fontSize = 11.sp, minLines = 1)
                                // Archiv-Symbol und Verfügbarkeitsfarbe der Sendung.
                                val progHasArchive = p.isArchive
                                // Archive takes precedence over live when choosing the dot colour
                                // (see availColor).
                                val avail = availColor(progHasArchive, p.isLive)
                                // Fixed 14 dp width keeps the dots and titles aligned whether or
                                // not the archive symbol is shown.
                                Text(if (progHasArchive) " 🔄" else "",
                                    fontSize = 11.sp, modifier = Modifier.width(14.dp))
                                Text("●", color = avail, fontSize = 12.sp)
                                Text(p.title,
                                color = if (current) Color.White else StbColors.textPrimary,
                                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f).basicMarquee(iterations = Int.MAX_VALUE))
                                // Archive and live badges are checked independently, so an entry
                                // flagged as both shows both.
                                if (p.isArchive) {
                                    Box(modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(StbColors.archiveBg)
                                        .border(1.dp, StbColors.archiveBorder, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp)) {
                                        Text("ARCHIV", color = StbColors.archiveText, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                                if (p.isLive) {
                                    Box(modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(0xFF3B1118))
                                        .border(1.dp, StbColors.liveRed, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp)) {
                                        Text("LIVE-TV", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                }
                }

                // --- Spalte 3: Detail / Player ---
                Column(
                    modifier = Modifier
                        .weight(0.38f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StbColors.panelOverlay)
                        .border(
                            if (uiState.focusCol == 2 && !uiState.topBarFocused && !uiState.categoryDrawerOpen) 2.dp else 1.dp,
                            if (uiState.focusCol == 2 && !uiState.topBarFocused && !uiState.categoryDrawerOpen) StbColors.accentCyan else StbColors.borderMuted,
                            RoundedCornerShape(12.dp)
                        )
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Falls back from programme title to channel name to an empty string.
                    val title = uiState.selectedProgramme?.title ?: uiState.selectedChannel?.name ?: ""
                    Text(title, color = StbColors.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)

                    // The date, duration and action row appears only for a selected programme with
                    // a non-empty time text.
                    if (uiState.selectedProgramme != null && uiState.selectedProgramme!!.timeText.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("${uiState.selectedProgramme!!.dateText}  •  ${uiState.selectedProgramme!!.timeText}",
                                color = StbColors.accentCyan, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text("(${uiState.selectedProgramme!!.durationMin} ${tr["min_short"] ?: "Min."})",
                                color = StbColors.textSecondary, fontSize = 14.sp)
                            // Archive wins over live here: an archived programme offers playback
                            // of that programme, and only a non-archived live one offers the live
                            // and restart buttons.
                            if (uiState.selectedProgramme!!.isArchive) {
                                Box(modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(StbColors.archiveBg)
                                    .border(1.dp, StbColors.archiveBorder, RoundedCornerShape(6.dp))
                            .clickable { onActivateProgramme(uiState.progIndex, false) }
                                    .padding(horizontal = 8.dp, vertical = 3.dp)) {
                                    Text("▶ ${tr["archive_badge"] ?: "ARCHIV"}", color = StbColors.archiveText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            } else if (uiState.selectedProgramme!!.isLive && uiState.selectedChannel != null) {
                                // Live badge plays the selected channel live, the same action as
                                // clicking the current channel row.
                                Box(modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(Color(0xFF7A1F2B))
                                    .border(1.dp, StbColors.liveRed, RoundedCornerShape(6.dp))
                                    .clickable { uiState.selectedChannel?.let { onPlayLiveChannel(it) } }
                                    .padding(horizontal = 8.dp, vertical = 3.dp)) {
                                    Text("● ${tr["live_badge"] ?: "LIVE-TV"}", color = StbColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                                // „Von Anfang" nur bei Sendern mit Catchup.
                                if (uiState.selectedChannel?.hasCatchup(catchupEnabled) == true) {
                                    // Restart calls onActivateProgramme with true for the focused
                                    // programme index.
                                    Box(modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color(0xFF1B4D7A))
                                        .border(1.dp, StbColors.accentCyan, RoundedCornerShape(6.dp))
                                        .clickable { onActivateProgramme(uiState.progIndex, true) }
                                        .padding(horizontal = 8.dp, vertical = 3.dp)) {
                                        Text("↺ ${tr["restart_programme"] ?: "Von Anfang"}", color = StbColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }

                    // Programm-Icon bevorzugen, sonst Senderlogo.
                    val thumbUrl = uiState.selectedProgramme?.iconUrl?.ifEmpty { null }
                        ?: uiState.selectedChannel?.logoUrl
                        ?: ""
                    // Uses the programme icon if it is non-empty, since ifEmpty turns an empty URL
                    // into null, otherwise the channel logo. Nothing is drawn when both are
                    // missing or empty.
                    if (thumbUrl.isNotEmpty()) {
                        // Decode size of 420×270 pixels for a 135 dp high thumbnail box.
                        val imgRequest = ImageRequest.Builder(context)
                            .data(thumbUrl)
                            .size(420, 270)
                            .crossfade(false)
                            .build()
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(135.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF0A0F1F))
                                .border(1.dp, Color(0xFF223463), RoundedCornerShape(10.dp))
                                .padding(6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The content description follows the same title-then-channel-name
                            // fallback as the heading.
                            AsyncImage(
                                model = imgRequest,
                                contentDescription = uiState.selectedProgramme?.title ?: uiState.selectedChannel?.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }

                    // Beschreibung scrollt unter dem festen Thumbnail.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(detailScrollState)
                    ) {
                        // isNullOrEmpty also covers a missing programme, so the fallback text
                        // shows in both cases.
                        val desc = if (!uiState.selectedProgramme?.description.isNullOrEmpty()) uiState.selectedProgramme!!.description
                        else (tr["no_description"] ?: "Keine Beschreibung verfügbar")
                        Text(desc, color = Color(0xFFDCE5FA), fontSize = 16.sp, lineHeight = 22.sp)
                    }
                    // Single-line hint with translated texts and German fallbacks, cut with an
                    // ellipsis on narrow screens.
                    Text("${tr["hint_back_categories"] ?: "Zurück: Kategorien (nochmal Zurück: Player)"}  •  ${tr["hint_yellow_fav"] ?: "Gelb: Favorit"}",
                        color = StbColors.textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        // ── Standard-Gruppenfenster (links) ──
        if (uiState.categoryDrawerOpen) {
            // Full-screen dimming layer. Its empty clickable consumes clicks so they do not reach
            // the columns underneath while the drawer is open.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x88040812))
                    .clickable { },
                contentAlignment = Alignment.TopStart
            ) {
                // Drawer panel 340 dp wide, starting 50 dp below the top of the overlay.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(340.dp)
                        .padding(top = 50.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xF50E162E))
                        .border(2.dp, StbColors.accentCyan, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(tr["categories_title"] ?: "Senderkategorien",
                    color = StbColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(tr["categories_hint"] ?: "OK: Kategorie wählen  •  Zurück: Zum TV-Player",
                    color = StbColors.accentCyan, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 10.dp))

                    // Bound to categoryListState so the drawer effect can scroll it; it takes the
                    // height left above the close button.
                    LazyColumn(
                        state = categoryListState,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // No key is given, so rows are identified by position.
                        itemsIndexed(categories) { idx, cat ->
                            val active = cat.id == currentCategory
                            // Focus styling wins over the green active-category styling when the
                            // same row is both.
                            val catFoc = idx == uiState.categoryFocusIndex && uiState.categoryDrawerOpen
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (catFoc) StbColors.focusBlue else if (active) StbColors.successGreen else Color.Transparent)
                                    .border(
                                        if (catFoc) 2.dp else 1.dp,
                                        if (catFoc) StbColors.focusBorder else if (active) StbColors.successGreenBorder else StbColors.borderMuted,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { onSelectCategory(cat.id) }
                                    .padding(horizontal = 12.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(categoryLabel(cat.id),
                                    color = StbColors.textPrimary, fontWeight = FontWeight.Bold,
                                    fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f).basicMarquee(iterations = Int.MAX_VALUE))
                                Box(
                                    modifier = Modifier
                                        .widthIn(min = 34.dp)
                                    .height(22.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Shows the channel count stored on the category entry.
                                    Text("${cat.channelCount}",
                                        color = Color(0xFF1F2937), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // Closing is done by switching to the TV_PLAYER module; the drawer has no
                    // separate close callback.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF1E3266))
                            .border(1.dp, StbColors.borderButton, RoundedCornerShape(8.dp))
                            .clickable { onSwitchModule(PlayerModule.TV_PLAYER) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("✕  ${tr["mod_player"] ?: "TV-Player"}",
                    color = StbColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// Verfügbarkeitsfarbe einer Sendung, wie die Marker in ProgrammeRowCard: Archiv grün, Live rot, sonst grau.
private fun availColor(hasArchive: Boolean, isLive: Boolean): Color = when {
    // Checked in order, so a programme flagged both archive and live is green.
    hasArchive -> Color(0xFF52E087)
    isLive     -> StbColors.liveRed
    else       -> Color(0xFF6B7899)
}

// Draws one EPG entry with its status marker, time, title and, when live, a progress bar.
@Composable
internal fun ProgrammeRowCard(item: EpgRowItem, isCurrent: Boolean, isColFocused: Boolean, onClick: () -> Unit) {
    // Background precedence: focused current row, then live entry, then the default card colour. A
    // current row in an unfocused column gets no special background unless it is live.
    val bg = when {
        isCurrent && isColFocused -> StbColors.focusBlue
        item.isLive               -> Color(0xFF1E3A70)
        else                      -> StbColors.cardBg
    }
    val borderCol = when {
        isCurrent && isColFocused -> StbColors.focusBorder
        item.isLive               -> StbColors.accentCyan
        else                      -> Color.Transparent
    }
    // Plain rows get a zero-width border, so only focused or live entries show an outline.
    val bw = if (isCurrent && isColFocused) 2.dp else if (item.isLive) 1.dp else 0.dp

    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp)).background(bg)
            .border(bw, borderCol, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Archive takes the marker before live, and other entries get a blank of the same 16
            // dp width so times stay aligned.
            val marker = when {
                item.isArchive -> "▶"
                item.isLive    -> "●"
                else           -> " "
            }
            val markerColor = when {
                item.isArchive -> Color(0xFF52E087)
                item.isLive    -> StbColors.liveRed
                else           -> Color(0xFF6B7899)
            }
            Text(marker, color = markerColor, fontSize = 14.sp, modifier = Modifier.width(16.dp))
            Text(item.timeText,
                color = if (isCurrent && isColFocused) StbColors.textPrimary else Color(0xFF9EB2DB),
                fontSize = 14.sp, fontWeight = if (item.isLive) FontWeight.Bold else FontWeight.Normal)
            val titleColor = when {
                // Future entries are dimmed unless they are the focused current row.
                item.isFuture && !(isCurrent && isColFocused) -> Color(0xFFB0BBD4)
                else -> StbColors.textPrimary
            }
            // The title is bold for live entries and for the current row whether or not the column
            // has focus.
            val titleWeight = if (item.isLive || isCurrent) FontWeight.Bold else FontWeight.Normal
            Text(item.title, modifier = Modifier.weight(1f), color = titleColor, fontSize = 15.sp,
                fontWeight = titleWeight, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Only live entries get the 4 dp progress track.
        if (item.isLive) {
            Box(modifier = Modifier.fillMaxWidth().height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(Color(0xFF122144))) {
                // Progress is clamped before use as a width fraction: 0.4 fills 40%, 1.3 fills the
                // full track and -0.2 shows an empty bar.
                Box(modifier = Modifier.fillMaxWidth(item.progress.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(2.dp)).background(Color(0xFF5CC0FF)))
            }
        }
    }
}
