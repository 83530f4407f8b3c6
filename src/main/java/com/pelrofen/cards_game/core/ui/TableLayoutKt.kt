@file:JvmName("TableLayoutKt")

package com.pelrofen.cards_game.core.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Текущий способ разметки стола. По умолчанию [TableLayout.AROUND]
 * с обработчиком смены, который ничего не делает.
 */
val LocalTableLayout: ProvidableCompositionLocal<TableLayoutState> = staticCompositionLocalOf {
    // Without a provider, onChange ignores the selection, so the layout stays AROUND.
    TableLayoutState(layout = TableLayout.AROUND, onChange = { _ -> })
}
