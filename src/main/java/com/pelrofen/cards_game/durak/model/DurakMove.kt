/*
 * Models each action a player can submit as a sealed set of data classes, so a when over them can
 * be exhaustive.
 */
package com.pelrofen.cards_game.durak.model

import com.pelrofen.cards_game.core.model.Card

sealed interface DurakMove {
    val playerId: Int

    data class Attack(override val playerId: Int, val card: Card) : DurakMove
    data class Defend(override val playerId: Int, val card: Card) : DurakMove
    data class Transfer(override val playerId: Int, val card: Card) : DurakMove
    /**
     * Moves from here on carry no card.
     */
    data class Pass(override val playerId: Int) : DurakMove
    data class Take(override val playerId: Int) : DurakMove
    data class Beat(override val playerId: Int) : DurakMove
    data class TakePending(override val playerId: Int) : DurakMove
}
