package online.brivetor.stb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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

// Private helper callbacks for the EPG grid: they forward cell selection and
// day/hour jumps to the caller's handlers. TopDropdownButton is a clickable
// single-line text button that is highlighted while focused.
private fun selectRowStart(onSelectCell: (Int, Int, Boolean) -> Unit, rIdx: Int) {
    // Selects the first program of the row with the focused-block flag false, so the caller treats
    // it as a plain row selection.
    onSelectCell(rIdx, 0, false)
}

private fun selectProgram(onSelectCell: (Int, Int, Boolean) -> Unit, rIdx: Int, pIdx: Int, isFocusedBlock: Boolean) {
    onSelectCell(rIdx, pIdx, isFocusedBlock)
}

private fun selectFocusedCell(onSelectCell: (Int, Int, Boolean) -> Unit, uiState: EpgGridUiState) {
    onSelectCell(uiState.focusedRow, uiState.focusedProgIdx, true)
}

/**
 * Same call as selectFocusedCell; both pass true, so the current focus is re-selected as the
 * focused block.
 */
private fun selectFocusedCellAgain(onSelectCell: (Int, Int, Boolean) -> Unit, uiState: EpgGridUiState) {
    onSelectCell(uiState.focusedRow, uiState.focusedProgIdx, true)
}

private fun jumpByDropdown(uiState: EpgGridUiState, onJumpToDay: (Int) -> Unit, value: Int, onJumpToHour: (Int) -> Unit) {
    // Only openDropdown 0 means the day list; every other value sends value to onJumpToHour.
    if (uiState.openDropdown == 0) onJumpToDay(value) else onJumpToHour(value)
}

@Composable
private fun TopDropdownButton(text: String, focused: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Focus thickens the border from 1dp to 2dp; the padding is fixed, so the text does not move.
    val borderWidth = if (focused) 2.dp else 1.dp
    val borderColor = if (focused) StbColors.focusBorder else Color(0xFF324E91)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) StbColors.focusBlue else Color(0xFF152145))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Long labels stay on one line and end in an ellipsis instead of growing the button.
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
