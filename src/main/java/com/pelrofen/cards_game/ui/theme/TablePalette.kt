package com.pelrofen.cards_game.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colours for the card table. Each palette owns four "layers":
 *   - the felt background (table surface, painted as [feltBrush])
 *   - the felt foreground (text + controls painted on top of the felt)
 *   - cards (paper / ink / red / back)
 *   - the accent
 *
 * The palette is delivered to composables through [LocalTablePalette]; read
 * it via `tablePalette` or `LocalTablePalette.current`.
 */
data class TablePalette(
    val felt: Color,
    val feltDark: Color,
    val accent: Color,
    val onFelt: Color,
    val onFeltMuted: Color,
    val cardPaper: Color,
    val cardInk: Color,
    val cardRed: Color,
    val cardBack: Color,
    val cardBackAccent: Color,
) {
    /** Vertical gradient from [felt] to [feltDark]. */
    val feltBrush: Brush
        get() = Brush.verticalGradient(listOf(felt, feltDark))
}
