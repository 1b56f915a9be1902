package online.brivetor.stb.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB; an FF alpha byte is fully opaque.
 */
object StbColors {
    val BgRoot = Color(0xFF090D18)
    val BgGradientTop = Color(0xFF0B1020)
    val BgGradientBottom = Color(0xFF131D3B)
    /**
     * Same value as BgGradientBottom, so cards match the gradient's lower end.
     */
    val CardBg = Color(0xFF131D3B)
    val CardDark = Color(0xFF0F172E)
    /**
     * Alpha D9 (217/255, about 85%) leaves content behind partly visible.
     */
    val PanelOverlay = Color(0xD90F172E)
    val BackdropScrim = Color(0xD8070B16)
    val HeaderButton = Color(0xFF18264C)
    val FocusBlue = Color(0xFF2B78C5)
    val FocusBorder = Color(0xFFFFFFFF)
    val AccentCyan = Color(0xFF4DA3FF)
    val ProgressCyan = Color(0xFF6BE0FF)
    val BorderMuted = Color(0xFF283D73)
    val BorderButton = Color(0xFF345294)
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xFFB8C4E0)
    val TextMuted = Color(0xFF8FA5D6)
    val TextNumber = Color(0xFF7DA4E0)
    val ArchiveBg = Color(0xFF1E5937)
    val ArchiveBorder = Color(0xFF3CD070)
    val ArchiveText = Color(0xFFA8F7C5)
    val ArchiveOrangeBg = Color(0xFFB84714)
    val ArchiveOrangeBorder = Color(0xFFFFA24D)
    val FavoriteGold = Color(0xFFFFD24D)
    val LiveRed = Color(0xFFFF6B6B)
    val DangerRed = Color(0xFFD63E4A)
    val DangerDark = Color(0xFF6E1D27)
}
