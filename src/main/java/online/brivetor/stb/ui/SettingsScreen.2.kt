package online.brivetor.stb.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Keyed on initialValue, so a new initialValue from the caller resets the field and drops
    // unsaved edits. Edits stay local until Save.
    var text by remember(initialValue) { mutableStateOf(initialValue) }
    // Back acts like Cancel and discards edits. As the latest registered handler, it takes
    // precedence over outer back handling while the modal is shown.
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
            OutlinedTextField(value = text, onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF0A1022), unfocusedContainerColor = Color(0xFF0A1022),
                    focusedBorderColor = StbColors.accentCyan, unfocusedBorderColor = StbColors.borderButton))
            // weight(1f) on each button splits the row into three equal widths.
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Clear only empties the field and saves nothing. Missing keys in tr fall back to
                // the German labels.
                SettingsActionButton(tr["vk_clear"] ?: "Leeren", focused = false, modifier = Modifier.weight(1f),
                    secondary = true, onClick = { text = "" })
                SettingsActionButton(tr["cancel"] ?: "Abbrechen", focused = false, modifier = Modifier.weight(1f),
                    secondary = true, onClick = onCancel)
                // Saves the text exactly as typed, without trimming, and may save an empty string.
                // Only this button is drawn as focused.
                SettingsActionButton(tr["save"] ?: "Speichern", focused = true, modifier = Modifier.weight(1f),
                    onClick = { onSave(text) })
            }
        }
    }
}
