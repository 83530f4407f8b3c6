package com.pelrofen.cards_game.core.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.pelrofen.cards_game.R

/**
 * Способ разметки карточного стола: [AROUND] или [COMPACT].
 * У каждого варианта есть название и подсказка для экрана настроек.
 */
enum class TableLayout {
    AROUND,
    COMPACT;

    /**
     * Every new variant needs a branch in both exhaustive when blocks, or the enum will not
     * compile.
     */
    val titleRes: Int
        get() =
            when (this) {
                AROUND -> R.string.layout_around
                COMPACT -> R.string.layout_compact
            }

    val hintRes: Int
        get() =
            when (this) {
                AROUND -> R.string.layout_around_hint
                COMPACT -> R.string.layout_compact_hint
            }
}

/**
 * Текущий способ разметки стола. По умолчанию [TableLayout.AROUND]
 * с обработчиком смены, который ничего не делает.
 */
val LocalTableLayout: ProvidableCompositionLocal<TableLayoutState> = staticCompositionLocalOf {
    // Without a provider, onChange ignores the selection, so the layout stays AROUND.
    TableLayoutState(layout = TableLayout.AROUND, onChange = { _ -> })
}
