package com.pelrofen.cards_game.core.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Standard seat footprint, plus the smaller dense-mode variant.
 */
object SeatSizes {
    val compactWidth = 78.dp
    val wideWidth = 104.dp
    val gap = 8.dp
    val seatHeight = 112.dp

    /**
     * The dense seat is wider than compact but far shorter: 88 by 42 against 112 tall.
     */
    val denseWidth = 88.dp
    val denseHeight = 42.dp
}
