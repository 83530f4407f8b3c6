package com.pelrofen.cards_game.core.model

/**
 * Card rank of the 36-card deck, in ascending order; pip is the rank's value in comparisons.
 */
enum class Rank(val pip: Int, val label: String) {
    SIX(6, "6"),
    SEVEN(7, "7"),
    EIGHT(8, "8"),
    NINE(9, "9"),
    TEN(10, "10"),
    JACK(11, "J"),
    QUEEN(12, "Q"),
    KING(13, "K"),
    ACE(14, "A"),
}
