package com.pelrofen.cards_game.ui.theme

import androidx.compose.ui.graphics.Color

// Shared accents
val Gold = Color(0xFFE8B32C)
val GoldDark = Color(0xFFB7861A)

// Felt theme backgrounds
val FeltGreen = Color(0xFF0F5B41)
val FeltBlue = Color(0xFF12253F)

// Card paper / ink
val CardPaper = Color(0xFFFFFDF7)
/**
 * Same values as the private card tints in TablePalette.kt; keep them in step.
 */
val CardInk = Color(0xFF1B1B1F)
val CardRed = Color(0xFFC62828)
