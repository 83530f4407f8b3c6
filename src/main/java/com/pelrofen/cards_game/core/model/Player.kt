/*
 * Player snapshot whose hand changes only through copies; seatLayoutFor maps a player count to
 * seats in table order, starting at BOTTOM.
 */
package com.pelrofen.cards_game.core.model

data class Player(
    val id: Int,
    val seat: SeatPosition,
    val isHuman: Boolean,
    val hand: List<Card> = emptyList(),
) {
    val cardCount: Int get() = hand.size
    fun withHand(cards: List<Card>): Player = copy(hand = cards)
}

/**
 * The count is clamped to 2..4, so 1 gives the two-seat layout and 6 gives all four seats.
 */
fun seatLayoutFor(playerCount: Int): List<SeatPosition> = when (playerCount.coerceIn(2, 4)) {
    2 -> listOf(SeatPosition.BOTTOM, SeatPosition.TOP)
    3 -> listOf(SeatPosition.BOTTOM, SeatPosition.LEFT, SeatPosition.TOP)
    else -> listOf(SeatPosition.BOTTOM, SeatPosition.LEFT, SeatPosition.TOP, SeatPosition.RIGHT)
}
