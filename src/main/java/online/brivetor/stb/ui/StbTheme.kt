/*
 * StbTheme wraps its content in a Material 3 dark color scheme built from StbColors, so children
 * that read MaterialTheme colors get the set-top-box palette. ModuleSwitcherBar draws a row of
 * three buttons, one per PlayerModule. It styles each button from two separate inputs:
 * activeModule, the module being shown, and focusedIndex, the button under remote focus. A click
 * only passes the module to onSelectModule, and the bar holds no state of its own, so the caller
 * must update activeModule and focusedIndex.
 */
package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only primary, secondary, background, surface and their on-colors are set here; every other slot
 * keeps the darkColorScheme default.
 */
@Composable
fun StbTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary          = StbColors.focusBlue,
            secondary        = StbColors.accentCyan,
            background       = StbColors.bgRoot,
            onBackground     = StbColors.textPrimary,
            surface          = StbColors.cardBg,
            onSurface        = StbColors.textPrimary,
        ),
        content = content
    )
}

/**
 * Three-button module switcher: TV-Player | Senderwahl | TV-Guide
 * Labels use the localization keys mod_player/mod_channels/mod_guide.
 */
@Composable
fun ModuleSwitcherBar(
    activeModule:   PlayerModule,
    focusedIndex:   Int?,
    tr:             Map<String, String>,
    onSelectModule: (PlayerModule) -> Unit,
    modifier:       Modifier = Modifier
) {
    // Labels: emoji as icon + mod_* key
    // IDs: 0=TV-Player, 1=Senderwahl, 2=TV-Guide
    val defs = listOf(
        Triple(PlayerModule.TV_PLAYER,       "▶  " + (tr["mod_player"]   ?: "TV-Player"),  0),
        Triple(PlayerModule.CHANNEL_SELECTOR, "☰  " + (tr["mod_channels"] ?: "Senderwahl"), 1),
        Triple(PlayerModule.TV_GUIDE,         "📅  " + (tr["mod_guide"]    ?: "TV-Guide"),   2)
    )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each Triple is destructured into the module it selects, its display label and the index
        // that focusedIndex is compared against.
        defs.forEach { (module, label, id) ->
            // Active button uses a blue tint instead of pure black
            // so it never disappears against the dark gradient header.
            val isActive  = module == activeModule
            // A null focusedIndex, or any value outside 0..2, matches no button, so only the
            // active styling can apply.
            val isFocused = focusedIndex == id
            // Focus is checked before active, so a button that is both gets the focus style; for
            // example, TV_GUIDE active with focusedIndex 2 renders focusBlue, not the blue tint.
            val bg = when {
                isFocused -> StbColors.focusBlue      // #1A4080 selected
                isActive  -> Color(0xFF1F4B85)         // blue-tinted active
                else      -> StbColors.headerButton
            }
            val borderColor = when {
                isFocused -> StbColors.focusBorder     // #50A0FF
                isActive  -> StbColors.accentCyan      // #40C8FF — keep active highlight
                else      -> StbColors.borderButton
            }
            val borderWidth = if (isFocused) 2.dp else 1.dp

            // Clip comes before background so the fill follows the rounded corners, and clickable
            // comes before padding so the whole padded area responds to taps.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
                    .clickable { onSelectModule(module) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                // The label is bold when the button is active or focused, and maxLines 1 keeps it
                // from wrapping inside the button.
                Text(
                    label, color = StbColors.textPrimary, fontSize = 14.sp,
                    fontWeight = if (isActive || isFocused) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}
