package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.brivetor.stb.core.EpgRowItem

// Draws one EPG entry with its status marker, time, title and, when live, a progress bar.
@Composable
internal fun ProgrammeRowCard(item: EpgRowItem, isCurrent: Boolean, isColFocused: Boolean, onClick: () -> Unit) {
    // A current row in the focused column takes priority over the live styling.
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
    val bw = if (isCurrent && isColFocused) 2.dp else if (item.isLive) 1.dp else 0.dp

    // Clip comes before background so the fill takes the rounded shape. Clickable comes before
    // padding so the padding area also takes clicks.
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
            // Archive is tested before live, so an item flagged as both shows the archive marker.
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
            // The fixed width, with a blank marker for other items, keeps times aligned across
            // rows.
            Text(marker, color = markerColor, fontSize = 14.sp, modifier = Modifier.width(16.dp))
            Text(item.timeText,
                color = if (isCurrent && isColFocused) StbColors.textPrimary else Color(0xFF9EB2DB),
                fontSize = 14.sp, fontWeight = if (item.isLive) FontWeight.Bold else FontWeight.Normal)
            val titleColor = when {
                // Future titles are dimmed unless the row is current in the focused column.
                item.isFuture && !(isCurrent && isColFocused) -> Color(0xFFB0BBD4)
                else -> StbColors.textPrimary
            }
            // Bold follows isCurrent alone, even when the column is not focused.
            val titleWeight = if (item.isLive || isCurrent) FontWeight.Bold else FontWeight.Normal
            Text(item.title, modifier = Modifier.weight(1f), color = titleColor, fontSize = 15.sp,
                fontWeight = titleWeight, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        if (item.isLive) {
            Box(modifier = Modifier.fillMaxWidth().height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(Color(0xFF122144))) {
                // Progress is clamped to 0..1 so the bar stays within its track, for example 1.3
                // fills it and -0.2 leaves it empty.
                Box(modifier = Modifier.fillMaxWidth(item.progress.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(2.dp)).background(Color(0xFF5CC0FF)))
            }
        }
    }
}
