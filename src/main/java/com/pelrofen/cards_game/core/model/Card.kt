/*
 * Immutable card identified by rank and suit, with an id built from their enum names and a symbol
 * label.
 */
package com.pelrofen.cards_game.core.model

data class Card(val rank: Rank, val suit: Suit) : Comparable<Card> {
    val id: String get() = "${rank.name}_${suit.name}"
    val label: String get() = rank.label + suit.symbol

    /**
     * Orders by rank pip first, breaking ties by suit declaration order, so clubs come before
     * spades.
     */
    override fun compareTo(other: Card): Int =
        compareValuesBy(this, other, { it.rank.pip }, { it.suit.ordinal })

    override fun toString(): String = label
}
