@file:JvmName("TableMetricsKt")

package com.pelrofen.cards_game.core.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Признак компактного стола; по умолчанию `false`. */
val LocalCompactTable: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
