package com.pelrofen.cards_game.core.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Общие размеры элементов стола. */
object TableMetrics {
    /**
     * Fixed sizes in density-independent pixels, scaled by screen density.
     */
    val compactHeight: Dp = 520.dp
    val compactControlsWidth: Dp = 196.dp
}

/** Признак компактного стола; по умолчанию `false`. */
val LocalCompactTable: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
