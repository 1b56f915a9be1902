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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.roundToInt

// Lays out one row per channel with its channel cell and programme cells, and the now-line over them.
@Composable
private fun EpgGrid(
    nowSec: Long,
    uiState: EpgGridUiState,
    windowDurationSec: Long,
    context: Context,
    modifier: Modifier = Modifier,
    onSelectCell: (rowIdx: Int, progIdx: Int, isChannelCol: Boolean) -> Unit
) {
    // channel column weight vs timeline weight
    val channelColWeight = 0.24f
    // These two weights must also match the weights given to the channel cell and the programme
    // track below. The now-line's x position is computed from them in pixels, so changing only one
    // side moves the marker off the timeline.
    val timelineColWeight = 0.76f

    BoxWithConstraints(
        modifier = modifier
    ) {
        val density = LocalDensity.current
        val totalWidthPx = with(density) { maxWidth.toPx() }
        // Horizontal gap between the channel column and the timeline
        val gapPx = with(density) { 10.dp.toPx() }
        // The 10dp gap subtracted here must equal the Row's spacedBy(10.dp). For example, at
        // density 2 with a 1000px width, the gap is 20px, the channel column is 235.2px and the
        // timeline is 744.8px.
        val channelColPx = (totalWidthPx - gapPx) * channelColWeight
        val timelineWidthPx = (totalWidthPx - gapPx) * timelineColWeight

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Render channel rows
            uiState.rows.forEachIndexed { rowIdx, rowModel ->
                val isSelectedRow = uiState.focusRegion == 1 && uiState.focusedRow == rowIdx
                
                // weight(1f) gives every channel row an equal share of the column height, with a
                // 48dp floor per row.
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
                            .clickable { onChannelClick(onSelectCell, rowIdx) }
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
                            // The logo is requested at 90×72 px to keep decoding small. Crossfade
                            // is off, so logos appear without an animation.
                            val request = ImageRequest.Builder(context)
                                .data(rowModel.channel.logoUrl)
                                .size(90, 72)
                                .crossfade(false) // turn off fade
                                .build()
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
                        // Programme cells are positioned against this track's own measured width,
                        // not against timelineWidthPx from the outer scope.
                        val timelineWidthDpPx = with(density) { maxWidth.toPx() }
                        val startWindowSec = uiState.windowStartUtc
                        val endWindowSec = startWindowSec + windowDurationSec

                        rowModel.programmes.forEachIndexed { progIdx, prog ->
                            // Pre-calculate pixel bounds and size for programs strictly overlapping the timeline horizon:
                            val clampedStart = maxOf(startWindowSec, prog.startUtc)
                            // Clamping trims programmes that start before or end after the window,
                            // so cells never spill past either edge of the track.
                            val clampedEnd = minOf(endWindowSec, prog.endUtc)

                            // Programmes entirely outside the window, or of zero length, produce
                            // no cell.
                            if (clampedEnd > clampedStart) {
                                // Calculate relative offset slices as fractions of the window
                                val progX = (clampedStart - startWindowSec).toFloat() / windowDurationSec
                                val progW = (clampedEnd - clampedStart).toFloat() / windowDurationSec
                                
                                // Despite the Px suffix, offsetPx and widthPx hold Dp values.
                                val offsetPx = with(density) { (progX * timelineWidthDpPx).toDp() }
                                // Taking 2dp off the width, together with the 1dp added to the
                                // offset, leaves a 1dp margin on each side, so adjacent programmes
                                // don't touch.
                                val widthPx = with(density) { (progW * timelineWidthDpPx).toDp() } - 2.dp

                                val isFocusedProg = isSelectedRow && uiState.focusedProgIdx == progIdx
                                // The start is inclusive and the end exclusive, so at a boundary
                                // instant only the programme that is starting counts as on air.
                                val isCurrentlyOnAir = (prog.startUtc <= nowSec && prog.endUtc > nowSec)

                                // Drawing the actual program cell
                                Box(
                                    modifier = Modifier
                                        .offset(x = offsetPx + 1.dp, y = 2.dp)
                                        .width(widthPx.coerceAtLeast(8.dp))
                                        .fillMaxHeight()
                                        .padding(bottom = 4.dp)
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(if (isFocusedProg) StbColors.focusBlue else Color(0xFF1C2B59))
                                        .border(
                                            width = if (isFocusedProg) 2.dp else 1.dp,
                                            color = if (isFocusedProg) StbColors.focusBorder else Color(0xFF2F4788),
                                            shape = RoundedCornerShape(7.dp)
                                        )
                                        .clickable { onProgrammeClick(onSelectCell, rowIdx, progIdx, isFocusedProg) }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Program details inside
                                    Column(
                                        modifier = Modifier.fillMaxSize(),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = prog.title,
                                            color = StbColors.textPrimary,
                                            fontSize = 13.sp,
                                            fontWeight = if (isFocusedProg || isCurrentlyOnAir) FontWeight.Bold else FontWeight.Medium,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            lineHeight = 15.sp
                                        )
                                        // This uses the same coerced width as the cell itself. The
                                        // start–end time line is shown only when the cell is at
                                        // least 78dp wide; narrower cells show the title alone.
                                        if (widthPx.coerceAtLeast(8.dp) >= 78.dp) {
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
                                        // maxOf(1L, …) avoids dividing by zero for a programme
                                        // whose start equals its end, and the result is clamped to
                                        // 0..1. For example, 30 min into a 60 min programme gives
                                        // 0.5.
                                        val progressPercent = ((nowSec - prog.startUtc).toFloat() / maxOf(1L, prog.endUtc - prog.startUtc)).coerceIn(0f, 1f)
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(4.dp)
                                                .align(Alignment.BottomCenter)
                                                .clip(RoundedCornerShape(2.dp))
                                                .background(Color(0xFF0F1A38))
                                        ) {
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxWidth(progressPercent)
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
        // When now lies outside the window, the marker is not drawn. If windowDurationSec is 0,
        // the division gives Infinity or NaN, and both fail this range check.
        if (nowFraction in 0.0f..1.0f) {
            // The marker is placed in outer-box pixels: past the channel column and the gap, then
            // along the timeline. Using the earlier example, a fraction of 0.5 gives 235.2 + 20 +
            // 372.4 = 627.6px.
            val xOffset = channelColPx + gapPx + (nowFraction * timelineWidthPx)
            val xPixelInt = xOffset.roundToInt()

            // The lambda form of offset takes raw pixels at placement time, so xPixelInt and the
            // −6 are pixels, not dp.
            Box(
                modifier = Modifier
                    .offset { IntOffset(x = xPixelInt - 6, y = -6) }
                    .width(12.dp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart
            ) {
                // Little marker triangle head
                Canvas(modifier = Modifier.size(12.dp, 9.dp).align(Alignment.TopCenter)) {
                    // The path runs along the full top edge, then down to the bottom centre,
                    // forming a downward-pointing head above the hairline.
                    val path = Path().apply {
                        moveTo(0f, 0f)               // top left
                        lineTo(size.width, 0f)       // top right
                        lineTo(size.width / 2, size.height) // point down
                        close()
                    }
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
