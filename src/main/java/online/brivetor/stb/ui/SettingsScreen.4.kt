package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

@Composable
private fun SettingsToggleRow(
    label: String,
    valueText: String,
    valueColor: Color,
    focused: Boolean,
    onClick: () -> Unit,
) {
    // Order matters: clip comes before background so the fill gets the rounded corners, and
    // clickable comes before padding so the padded edge also takes clicks.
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
        // Weight 1f makes the label take all leftover width, which pushes the value text to the
        // right end of the row.
        Text(label, modifier = Modifier.weight(1f), color = StbColors.textPrimary, fontSize = 15.sp)
        Text(valueText, color = valueColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SettingsActionButton(
    text: String,
    focused: Boolean,
    secondary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The focused colour takes priority over secondary, so a focused secondary button looks the
    // same as a focused primary one.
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
        // One line with an ellipsis keeps long labels inside the fixed 44dp height.
        Text(text, color = StbColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
