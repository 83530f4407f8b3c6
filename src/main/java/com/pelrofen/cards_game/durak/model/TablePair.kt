package com.pelrofen.cards_game.durak.model

import com.pelrofen.cards_game.core.model.Card

/**
 * A single attack card on the table and the card covering it, if any.
 */
data class TablePair(
    val attack: Card,
    val defense: Card? = null,
    /** Who put this attack on the table. */
    val attackBy: Int? = null,
    /** Who covered it. */
    val defenseBy: Int? = null,
) {
    val isBeaten: Boolean get() = defense != null
    /**
     * Attack first, then defense; one card while unbeaten, two once covered.
     */
    val cards: List<Card> get() = listOfNotNull(attack, defense)
}
