package com.pelrofen.cards_game.core.ui

/** Текущий способ разметки стола и способ его переключения. */
class TableLayoutState(
    val layout: TableLayout,
    val onChange: (TableLayout) -> Unit,
)
