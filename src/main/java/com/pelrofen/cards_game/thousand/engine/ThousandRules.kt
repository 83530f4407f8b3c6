/*
 * Holds the game's constants and the pure rules arithmetic, with no stored state: card points,
 * marriage values, how bids rise, a hand-strength estimate and how a contract is settled. Each
 * function depends only on its arguments.
 */
package com.pelrofen.cards_game.thousand.engine

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit

object ThousandRules {
    const val PLAYERS = 3
    const val HAND_SIZE = 7
    const val KITTY_SIZE = 3
    const val TRICKS = 7
    const val TARGET = 1000
    const val MIN_BID = 100
    const val BID_STEP = 5
    const val MAX_BID = 120
    const val MAX_HANDS = 10

    /**
     * Ranks not listed, such as nine, fall to else and score 0.
     */
    fun points(card: Card) = when (card.rank) {
        Rank.ACE -> 11
        Rank.TEN -> 10
        Rank.KING -> 4
        Rank.QUEEN -> 3
        Rank.JACK -> 2
        else -> 0
    }

    fun marriageValue(suit: Suit) = when (suit) {
        Suit.HEARTS -> 100
        Suit.DIAMONDS -> 80
        Suit.CLUBS -> 60
        Suit.SPADES -> 40
    }

    /**
     * Any value below MIN_BID, such as 0 before anyone bids, opens at 100; otherwise the bid rises
     * by 5, so 115 gives 120.
     */
    fun nextBid(current: Int) = if (current < MIN_BID) MIN_BID else current + BID_STEP

    /**
     * True only while the next bid fits under MAX_BID, so 115 gives true and 120 gives false.
     */
    fun canRaise(current: Int) = nextBid(current) <= MAX_BID

    /**
     * Returns the card's suit when it is a king or queen whose same-suit partner already appears
     * in played; otherwise null.
     */
    fun completedMarriage(played: List<Card>, card: Card): Suit? {
        val partnerRank = when (card.rank) {
            Rank.KING -> Rank.QUEEN
            Rank.QUEEN -> Rank.KING
            else -> return null
        }
        return card.suit.takeIf {
            played.any { previous -> previous.rank == partnerRank && previous.suit == it }
        }
    }

    /**
     * Adds the value of each suit holding both king and queen, so hearts and spades pairs give
     * 140.
     */
    fun marriageBonus(hand: List<Card>) = Suit.entries.sumOf { suit ->
        val king = hand.any { it.rank == Rank.KING && it.suit == suit }
        val queen = hand.any { it.rank == Rank.QUEEN && it.suit == suit }
        if (king && queen) marriageValue(suit) else 0
    }

    // Card points plus marriages plus 5 per card of the longest suit.
    fun handStrength(hand: List<Card>) =
        hand.sumOf(::points) + marriageBonus(hand) +
            (hand.groupBy { it.suit }.maxOfOrNull { it.value.size } ?: 0) * 5

    // A contractor who falls short of the contract loses its full value.
    fun handScores(points: Map<Int, Int>, contractor: Int, contract: Int) =
        points.mapValues { (player, value) -> if (player == contractor && value < contract) -contract else value }
}
