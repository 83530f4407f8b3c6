package com.pelrofen.cards_game.ui.theme

/**
 * Appearance preference: follow the system, or force light or dark.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
