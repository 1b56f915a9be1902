package online.brivetor.stb.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB; an FF alpha byte is fully opaque.
 */
object StbColors {
    val bgRoot = Color(0xFF090D18)
    val bgGradientTop = Color(0xFF0B1020)
    val bgGradientBottom = Color(0xFF131D3B)
    /**
     * Same value as bgGradientBottom, so cards match the gradient's lower end.
     */
    val cardBg = Color(0xFF131D3B)
    val cardDark = Color(0xFF0F172E)
    /**
     * Alpha D9 (217/255, about 85%) leaves content behind partly visible.
     */
    val panelOverlay = Color(0xD90F172E)
    val backdropScrim = Color(0xD8070B16)
    val headerButton = Color(0xFF18264C)
    val focusBlue = Color(0xFF1A4080)  // focused button
    val focusBorder = Color(0xFF50A0FF)
    val accentCyan = Color(0xFF40C8FF)
    val progressCyan = Color(0xFF6BE0FF)
    val borderMuted = Color(0xFF283D73)
    val borderButton = Color(0xFF345294)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFB8C4E0)
    val textMuted = Color(0xFF8FA5D6)
    val textNumber = Color(0xFF7DA4E0)
    val archiveBg = Color(0xFF1E5937)
    val archiveBorder = Color(0xFF3CD070)
    val archiveText = Color(0xFFA8F7C5)
    val archiveOrangeBg = Color(0xFFB84714)
    val archiveOrangeBorder = Color(0xFFFFA24D)
    val favoriteGold = Color(0xFFFFD24D)
    val liveRed = Color(0xFFFF6B6B)
    val dangerRed = Color(0xFFD63E4A)
    val dangerDark = Color(0xFF6E1D27)
    val bgSplash     = Color(0xFF09091A)
    val panelBg      = Color(0xF0080810)   // Channel-Selector panel (0.94 alpha)
    val buttonBg     = Color(0xFF141428)
    val borderDef    = Color(0xFF2A2A38)
    val borderFocus  = Color(0xFF4080FF)
    val accentBlue   = Color(0xFF5599FF)
    // Focus (selected channel in selector)
    val focusBg      = Color(0xFF0E1E50)
    val textDim      = Color(0xFF5070A0)
    // Names the channel overlay uses for the values above.
    val selectedAmber = archiveOrangeBg
    val selectedAmberBorder = archiveOrangeBorder
    val focusLabel = Color(0xFFFF9900)  // same amber as the current programme's time
    val favoriteStar = favoriteGold
    val successGreen = archiveBg
    val successGreenBorder = archiveBorder
}
