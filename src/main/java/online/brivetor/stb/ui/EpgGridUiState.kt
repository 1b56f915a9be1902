package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.EpgProgramme

// ─────────────────────────────────────────────────────────────────────────────
// EpgGridUiState
//
// Modela o estado completo da tela TV_GUIDE.
// ─────────────────────────────────────────────────────────────────────────────
data class EpgGridUiState(

    // ── Seleção de data ────────────────────────────────────────────────────
    /** Offset do dia em relação ao dia atual (0 = hoje). */
    val dayOffset: Int = 0,

    /** Início da janela temporal (ms UTC). */
    val windowStartUtc: Long = 0L,

    // ── Paginação vertical ─────────────────────────────────────────────────
    /** Índice do primeiro item da janela visível. */
    val visibleRowStart: Int = 0,

    /** Quantidade de canais renderizados (padrão = 5). */
    val visibleRowCount: Int = 5,

    // ── Cursor / foco ──────────────────────────────────────────────────────
    /** Índice do canal focado dentro da janela. */
    val focusedRow: Int = 0,

    /** Índice do programa focado dentro da linha. */
    val focusedProgIdx: Int = 0,

    /** Região de foco atual. */
    val focusRegion: Int = 1,

    /** Índice focado na TopBar. */
    val topBarIndex: Int = 0,

    /** Dropdown aberto na TopBar (-1 = fechado). */
    val openDropdown: Int = -1,

    /** Índice focado dentro da opção aberta. */
    val dropdownIndex: Int = 0,

    // ── Dados ──────────────────────────────────────────────────────────────
    /** Linhas atualmente renderizadas. */
    val rows: List<EpgGridRow> = emptyList(),

    /** Canal focado. */
    val focusedChannel: ChannelInfo? = null,

    /** Programa focado. */
    val focusedProgramme: EpgProgramme? = null
)
