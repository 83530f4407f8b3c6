/*
 * Suits with display symbol and red flag; their declaration order breaks ties when cards are
 * ordered.
 */
package com.pelrofen.cards_game.core.model

enum class Suit(val symbol: String, val isRed: Boolean) {
    CLUBS("♣", false),
    DIAMONDS("♦", true),
    HEARTS("♥", true),
    SPADES("♠", false),
}
