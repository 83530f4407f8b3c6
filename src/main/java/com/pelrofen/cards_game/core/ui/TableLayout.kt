package com.pelrofen.cards_game.core.ui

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
