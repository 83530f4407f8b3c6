package com.pelrofen.cards_game.twentyone.model

import com.pelrofen.cards_game.core.model.Card

/**
 * The most recent thing that happened at the table.
 */
sealed interface TwentyOneMove {
    data class Hit(val playerId: Int, val card: Card, val bust: Boolean) : TwentyOneMove
    data class Stand(val playerId: Int) : TwentyOneMove
    /**
     * Has no fields, so hand results live only in TwentyOneState.
     */
    data object HandFinished : TwentyOneMove
}
