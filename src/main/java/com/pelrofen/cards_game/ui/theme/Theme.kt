/*
 * Picks light or dark appearance from a single flag, which defaults to the system setting. It
 * applies that choice in two places: the Material colour scheme for standard components, and the
 * table palette through LocalTablePalette for table drawing. tablePalette reads back the nearest
 * provided palette.
 */
package com.pelrofen.cards_game.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Pairs a CardInk surface with CardPaper text. Roles left unset keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Gold,
    onPrimary = CardInk,
    secondary = FeltGreen,
    background = FeltBlue,
    surface = CardInk,
    onSurface = CardPaper,
)

/**
 * Sets no onSurface or onBackground, so both keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = GoldDark,
    onPrimary = CardPaper,
    secondary = FeltGreen,
    background = CardPaper,
    surface = CardPaper,
)

/**
 * App-wide theme. Wraps [MaterialTheme] and provides the matching
 * [LocalTablePalette] for light or dark mode.
 */
@Composable
fun CardsGameTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The same darkTheme flag chooses both the palette and the colour scheme, so the two always
    // match.
    val palette = if (darkTheme) DarkTablePalette else LightTablePalette
    // The local is static, so providing a different palette recomposes the whole content subtree.
    CompositionLocalProvider(LocalTablePalette provides palette) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = Typography,
            content = content,
        )
    }
}

/**
 * Convenience accessor — `tablePalette.felt` reads nicer than
 * `LocalTablePalette.current.felt` at call sites.
 */
val tablePalette: TablePalette
    /**
     * Outside any provider, this returns the default LightTablePalette.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalTablePalette.current
