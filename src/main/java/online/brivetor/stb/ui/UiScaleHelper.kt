package online.brivetor.stb.ui

import kotlin.math.min

/** Escala de UI: combina zoom automático según el tamaño de la pantalla + nivel manual. */
object UiScaleHelper {

    /** Niveles manuales soportados por la UI. */
    val scaleLevels: List<Int> = listOf(-4, -3, -2, -1, 0, 1, 2)

    /** Factor automático base derivado de la resolución lógica (después de densidad),
     * relativo a 1240x695. */
    fun autoScaleFactor(widthDp: Int, heightDp: Int): Float {
        val baseWidth = 1240f
        val baseHeight = 695f
        // The smaller ratio wins so the layout fits both axes; e.g. 1920x1080 gives min(1.548,
        // 1.554) = 1.548, clamped to 1.08.
        val raw = min(widthDp.toFloat() / baseWidth, heightDp.toFloat() / baseHeight)
        return raw.coerceIn(0.58f, 1.08f)
    }

    /** Multiplicador manual por nivel. */
    fun levelMultiplier(level: Int): Float = when (level) {
        -4 -> 0.72f
        -3 -> 0.79f
        -2 -> 0.86f
        -1 -> 0.93f
        0 -> 1.00f
        1 -> 1.12f
        2 -> 1.24f
        else -> 1.00f
    }

    /** Escala final aplicada a dp/sp de la UI. */
    fun effectiveScale(widthDp: Int, heightDp: Int, level: Int): Float {
        val value = autoScaleFactor(widthDp, heightDp) * levelMultiplier(level)
        // The lowest product, 0.58 * 0.72 ≈ 0.42, is raised to 0.55.
        return value.coerceIn(0.55f, 1.42f)
    }

    fun levelShortLabel(level: Int, autoText: String): String = when {
        level == 0 -> autoText
        level > 0 -> "+$level"
        else -> level.toString()
    }
}
