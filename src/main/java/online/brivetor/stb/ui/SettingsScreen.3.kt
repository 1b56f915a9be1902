package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun UrlEditorModal(
    title: String,
    initial: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on initial, so the draft resets when a new initial value arrives but keeps the user's
    // edits across other recompositions.
    var text by remember(initial) { mutableStateOf(initial) }
    IptvdModalScrim(onDismiss = onDismiss) {
        IptvdModal(modifier = Modifier.fillMaxWidth(0.6f)) {
            IptvdModalHeader(title = title, onClose = onDismiss)
            IptvdModalBody {
                IptvdModalLabel(title)
                // The Done key and the Salva button both pass the current text unchanged, even
                // when it is empty.
                IptvdInput(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = "http://",
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Done,
                    onImeAction = { onSave(text) },
                    autoFocus = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            IptvdModalFooter {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    IptvdButton("Annulla", variant = IptvdButtonVariant.Ghost, size = IptvdButtonSize.Lg) { onDismiss() }
                    Spacer(Modifier.width(8.dp))
                    IptvdButton("Salva", variant = IptvdButtonVariant.Primary, size = IptvdButtonSize.Lg) { onSave(text) }
                }
            }
        }
    }
}

// Brings the element into view whenever it becomes focused.
private fun Modifier.scrollIntoViewWhenFocused(focused: Boolean): Modifier =
    composed {
        // One requester per modified element, kept across recompositions so the effect below
        // always targets the same node.
        val requester = remember { BringIntoViewRequester() }
        // Keyed on focused, so scrolling runs only when focus turns on; losing focus leaves the
        // scroll position alone.
        LaunchedEffect(focused) {
            if (focused) {
                requester.bringIntoView()
            }
        }
        // The requester only works once attached to this element's modifier chain.
        bringIntoViewRequester(requester)
    }

@Composable
private fun SettingsValueRow(
    label: String,
    value: String,
    focused: Boolean,
    onClick: () -> Unit
) {
    // Order matters: clip comes before background so the fill gets rounded corners, and clickable
    // comes before padding so the padded area also takes clicks.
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
        Text(label, color = Color(0xFF9EB2DB), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Weight gives the value the width left after the label, so long URLs end in an ellipsis
        // on one line.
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
