package com.pelrofen.cards_game.hearts.engine

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.hearts.model.HeartsState

/**
 * Card-level rules for Hearts that do not depend on table plumbing.
 */
object HeartsRules {

    /** Penalty points carried by the Q♠. */
    const val QUEEN_PENALTY = 13

    /** The combined penalty for all hearts plus the Q♠. */
    const val MOON_PENALTY = 22

    /** Hands played in one match. */
    const val HANDS_PER_MATCH = 5

    /** Tricks played in one hand. */
    const val TRICKS_PER_HAND = 9

    /** Penalty points a single card carries. */
    fun points(card: Card): Int = when {
        // Hearts are checked first; the queen of spades is not a heart, so the order does not
        // change any result.
        card.suit == Suit.HEARTS -> 1
        card.rank == Rank.QUEEN && card.suit == Suit.SPADES -> QUEEN_PENALTY
        else -> 0
    }

    fun isPenalty(card: Card): Boolean = points(card) > 0

    /**
     * Cards [playerId] may play now.
     *
     * - Following the led suit is mandatory.
     * - Hearts may not lead a trick until hearts are broken, unless a hand of
     *   nothing but hearts forces it.
     * - On the first trick, a player void in the led suit plays penalty cards
     *   only when there is nothing else.
     */
    fun legalCards(state: HeartsState, playerId: Int): List<Card> {
        val hand = state.player(playerId).hand
        val lead = state.ledSuit

        if (lead == null) {
            if (state.heartsBroken) return hand
            val nonHearts = hand.filter { it.suit != Suit.HEARTS }
            // A hand of only hearts may lead a heart before hearts are broken.
            return nonHearts.ifEmpty { hand }
        }

        // Following suit is mandatory.
        val inSuit = hand.filter { it.suit == lead }
        if (inSuit.isNotEmpty()) return inSuit

        // Void in the led suit: on the first trick, avoid penalty cards if possible.
        if (state.trickNumber == 1) {
            val cleanDump = hand.filterNot { isPenalty(it) }
            // If every card in the hand carries points, any card may be played.
            return cleanDump.ifEmpty { hand }
        }
        return hand
    }

    /**
     * Applies the moon rule. If one player took all [MOON_PENALTY] points, that
     * player scores 0 and every other player [MOON_PENALTY]. Returns each
     * player's points for the hand.
     */
    fun handScores(points: Map<Int, Int>): Map<Int, Int> {
        // Total penalty is 22, so at most one seat can hold all of it. With no shooter, points
        // pass through unchanged.
        val shooter = points.entries.firstOrNull { it.value == MOON_PENALTY }?.key
            ?: return points
        // Example: {0:22, 1:0, 2:0, 3:0} becomes {0:0, 1:22, 2:22, 3:22}.
        return points.mapValues { (id, _) -> if (id == shooter) 0 else MOON_PENALTY }
    }
}
