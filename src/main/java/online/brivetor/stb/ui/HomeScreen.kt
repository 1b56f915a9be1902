/*
 * Draws the set-top box home screen: a header with the app title, a network badge and a clock, two
 * centered tiles, and a footer line with the device's web address. The screen keeps no state of
 * its own. The caller passes which tile has focus, whether the player can be used, the network
 * status, the current time in seconds and a translation map, and gets the two navigation callbacks
 * back. Every visible text falls back to a built-in default when its key is missing from tr.
 * HomeTile works out its colors, border and opacity from the enabled and focused flags alone.
 */
package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.brivetor.stb.core.NetworkStatus

/**
 * focusedTile selects the highlighted tile: 0 is the player and 1 is settings. Any other value
 * highlights neither tile.
 */
@Composable
fun HomeScreen(
    focusedTile: Int,
    playerEnabled: Boolean,
    networkStatus: NetworkStatus,
    nowSec: Long,
    tr: Map<String, String>,
    onOpenPlayer: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(StbColors.bgGradientTop, StbColors.bgGradientBottom)))
            .padding(28.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take all leftover width, which pushes the network badge
            // and the clock to the right edge.
            Text(
                text = tr["app_title"] ?: "Kanelion Set-Top-Box",
                modifier = Modifier.weight(1f),
                color = StbColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF172347))
                    .border(1.dp, Color(0xFF2C4278), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is red only when the type is exactly "none". Every other type string
                // shows green.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(
                            if (networkStatus.type == "none") Color(0xFFE05252)
                            else Color(0xFF3CD070),
                        ),
                )
                // Only "lan" and "wifi" show a label followed by the IP address. Every other type
                // string shows the disconnected text.
                Text(
                    text = when (networkStatus.type) {
                        "lan" -> (tr["net_connected_lan"] ?: "LAN") + " • " + networkStatus.ipAddress
                        "wifi" -> (tr["net_connected_wifi"] ?: "WLAN") + " • " + networkStatus.ipAddress
                        else -> tr["net_disconnected"] ?: "Offline"
                    },
                    color = Color(0xFFD8E4FF),
                    fontSize = 15.sp,
                )
            }
            Spacer(Modifier.width(18.dp))
            // The clock shows nowSec and changes only when the caller recomposes the screen with a
            // new value.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                Text(
                    text = TimeFormatter.formatHm(nowSec),
                    color = StbColors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = TimeFormatter.formatFullDate(nowSec),
                    color = Color(0xFF9EB2DB),
                    fontSize = 14.sp,
                )
            }
        }

        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The onClick lambda checks playerEnabled again, because the tile's clickable modifier
            // stays active when the tile is disabled. Clicking a disabled player tile therefore
            // does nothing.
            HomeTile(
                icon = "▶",
                title = tr["home_player"] ?: "TV-Player",
                subtitle = if (playerEnabled) {
                    tr["home_player_desc"] ?: "Live-TV und Archiv ansehen"
                } else {
                    // This hint replaces the description while no playlist is usable, and the
                    // orange subtitle color below marks it.
                    tr["home_player_disabled_hint"] ?: "Bitte zuerst M3U-URL in den Einstellungen speichern"
                },
                subtitleColor = if (playerEnabled) Color(0xFFE5EEFF) else Color(0xFFF0A85B),
                enabled = playerEnabled,
                focused = focusedTile == 0,
                onClick = { if (playerEnabled) onOpenPlayer() },
            )
            // The settings tile is always enabled, so it can always be reached.
            HomeTile(
                icon = "⚙",
                title = tr["home_settings"] ?: "Einstellungen",
                subtitle = tr["home_settings_desc"] ?: "Playlist, EPG, Fernbedienung & Sprache",
                subtitleColor = Color(0xFFE5EEFF),
                enabled = true,
                focused = focusedTile == 1,
                onClick = onOpenSettings,
            )
        }

        Text(
            text = (tr["iptv_web_hint"] ?: "Web:") + "  http://" + networkStatus.ipAddress + ":8080",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                ,
            color = StbColors.textMuted,
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun HomeTile(
    icon: String,
    title: String,
    subtitle: String,
    subtitleColor: Color,
    enabled: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
) {
    // The disabled check comes first, so a tile that is both disabled and focused keeps the dark
    // background instead of the focus blue.
    val bg = when {
        !enabled -> Color(0xFF141A2C)
        focused -> StbColors.focusBlue
        else -> Color(0xFF1C2B59)
    }
    // Here focus is checked first, so a focused disabled tile still gets the focus border, 3 dp
    // wide, and the focus stays visible on it.
    val border = when {
        focused -> StbColors.focusBorder
        enabled -> Color(0xFF34549A)
        else -> Color(0xFF25304D)
    }
    val borderWidth = if (focused) 3.dp else 1.5.dp
    // Modifier order matters. clip comes before background so the fill takes the rounded corners.
    // The border is drawn over the fill. clickable comes before padding, so the whole 310 by 230
    // dp card reacts to clicks. alpha dims everything inside a disabled tile to 0.68.
    Column(
        modifier = Modifier
            .width(310.dp)
            .height(230.dp)
            .alpha(if (enabled) 1f else 0.68f)
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .border(borderWidth, border, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon sits in a 58 dp circle that turns darker when the tile is disabled.
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(CircleShape)
                .background(if (enabled) Color(0xFF132044) else Color(0xFF1E2538)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                icon,
                color = if (enabled) StbColors.textPrimary else Color(0xFF6B7899),
                fontSize = 26.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            title,
            color = if (enabled) StbColors.textPrimary else Color(0xFF8A96B3),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // The subtitle is cut after two lines, so long translated hints cannot push the tile's
        // content out of its fixed height.
        Text(subtitle, color = subtitleColor, fontSize = 15.sp, textAlign = TextAlign.Center, maxLines = 2)
    }
}
