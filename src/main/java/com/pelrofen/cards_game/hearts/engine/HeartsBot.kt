package com.pelrofen.cards_game.hearts.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.hearts.model.HeartsState
import kotlin.random.Random

/**
 * Heuristic AI for computer-controlled Hearts players, varied by difficulty.
 */
object HeartsBot {

    fun passCards(state: HeartsState, playerId: Int, random: Random): List<Card> {
        val hand = state.player(playerId).hand
        // take(3) returns fewer than three cards if the hand holds fewer.
        if (state.difficulty == Difficulty.EASY) return hand.shuffled(random).take(3)
        // Normal/Hard: send dangerous cards — Q♠ first, then the highest-ranked cards.
        return hand.sortedWith(
            compareByDescending<Card> { it.rank == Rank.QUEEN && it.suit == Suit.SPADES }
                .thenByDescending { it.rank.pip },
        ).take(3)
    }

    fun chooseCard(state: HeartsState, playerId: Int, random: Random): Card {
        val legal = HeartsRules.legalCards(state, playerId)
        if (state.difficulty == Difficulty.EASY) return legal.random(random)

        val led = state.ledSuit
        val trickPoints = state.trick.sumOf { HeartsRules.points(it.card) }

        if (led == null) {
            // Leading: avoid hearts when any other card is legal.
            val safe = legal.filter { it.suit != Suit.HEARTS }
            // When only hearts are legal, a heart is led.
            val pool = if (safe.isNotEmpty()) safe else legal
            // Prefer to shed low from our longest suit to void it.
            val bySuit = pool.groupBy { it.suit }
            // On a tie in suit length, the suit that appears first in the pool wins, because
            // groupBy keeps first-seen order and maxByOrNull returns the first maximum.
            val longestSuit = bySuit.maxByOrNull { it.value.size }?.key ?: pool.first().suit
            return bySuit[longestSuit].orEmpty().minByOrNull { it.rank.pip } ?: pool.first()
        }

        val canFollow = legal.filter { it.suit == led }
        if (canFollow.isEmpty()) {
            // Can't follow: dump the queen of spades if we have it, else the highest heart, else the highest card.
            legal.firstOrNull { it.rank == Rank.QUEEN && it.suit == Suit.SPADES }?.let { return it }
            legal.filter { it.suit == Suit.HEARTS }.maxByOrNull { it.rank.pip }?.let { return it }
            return legal.maxByOrNull { it.rank.pip } ?: legal.first()
        }

        // This branch runs only when no card in the trick so far scores points.
        if (state.difficulty == Difficulty.HARD && trickPoints == 0) {
            // Safe trick so far → grab it, dump a high card of the led suit.
            return canFollow.maxByOrNull { it.rank.pip } ?: canFollow.first()
        }
        // Otherwise duck: play the lowest of the led suit (avoid taking points).
        return canFollow.minByOrNull { it.rank.pip } ?: canFollow.first()
    }
}
