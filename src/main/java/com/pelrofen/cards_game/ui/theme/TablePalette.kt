package com.pelrofen.cards_game.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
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

// Card / paper tints — shared across palettes so cards look identical regardless
// of theme. Only the table surface (felt) and the controls painted on it change.
private val CardPaperColor = Color(0xFFFFFDF7)
private val CardInkColor = Color(0xFF1B1B1F)
private val CardRedColor = Color(0xFFC62828)
private val CardBackColor = Color(0xFF7A1E1E)
private val CardBackAccentColor = Color(0xFFE8B32C)

val LightTablePalette = TablePalette(
    felt            = Color(0xFF0F5B41),
    feltDark        = Color(0xFF083C2B),
    accent          = Color(0xFFE8B32C),
    onFelt          = Color(0xFFFFFFFF),
    onFeltMuted     = Color(0xFFC6DFD2),
    cardPaper       = CardPaperColor,
    cardInk         = CardInkColor,
    cardRed         = CardRedColor,
    cardBack        = CardBackColor,
    cardBackAccent  = CardBackAccentColor,
)

/**
 * Only the felt, accent and on-felt colours differ from the light palette; the card fields are
 * shared.
 */
val DarkTablePalette = TablePalette(
    felt            = Color(0xFF12253F),
    feltDark        = Color(0xFF091526),
    accent          = Color(0xFFF0B429),
    onFelt          = Color(0xFFF4F7FB),
    onFeltMuted     = Color(0xFFAFC2D9),
    cardPaper       = CardPaperColor,
    cardInk         = CardInkColor,
    cardRed         = CardRedColor,
    cardBack        = CardBackColor,
    cardBackAccent  = CardBackAccentColor,
)

/**
 * Read outside CardsGameTheme, this falls back to the light palette. Being static, changing the
 * provided palette recomposes the whole subtree, not only the readers.
 */
val LocalTablePalette = staticCompositionLocalOf { LightTablePalette }
