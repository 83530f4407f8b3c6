package com.pelrofen.cards_game.thousand.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.thousand.model.ThousandState
import kotlin.random.Random

object ThousandBot {

    /** How many points the bot is willing to bid this auction (difficulty scales it). */
    fun bidCap(state: ThousandState, playerId: Int): Int {
        val strength = ThousandRules.handStrength(state.player(playerId).hand)
        val margin = when (state.difficulty) {
            Difficulty.EASY -> 0.70
            Difficulty.MEDIUM -> 0.85
            Difficulty.HARD -> 1.0
        }
        // The cap is the hand strength scaled by difficulty and kept within 0..120. For example,
        // strength 100 on MEDIUM gives 85.
        return (strength * margin).toInt().coerceIn(0, ThousandRules.MAX_BID)
    }

    /**
     * Bid only when the next legal bid fits both this bot's cap and the 120 ceiling.
     */
    fun shouldBid(state: ThousandState, playerId: Int): Boolean =
        ThousandRules.nextBid(state.currentBid) <= bidCap(state, playerId) &&
                ThousandRules.nextBid(state.currentBid) <= ThousandRules.MAX_BID

    /** Bury the three weakest cards, keeping marriage cards where possible. */
    fun buryCards(state: ThousandState, playerId: Int): List<Card> {
        val hand = state.player(playerId).hand
        // Mark cards that are part of a K+Q marriage as "keep".
        val keep = hand.filter { card ->
            when (card.rank) {
                Rank.KING -> hand.any { it.suit == card.suit && it.rank == Rank.QUEEN }
                Rank.QUEEN -> hand.any { it.suit == card.suit && it.rank == Rank.KING }
                else -> false
            }
        }
        val candidates = hand.filter { it !in keep }
            .sortedWith(compareBy({ ThousandRules.points(it) }, { it.rank.pip }))
        // If fewer than 3 junk cards, dig into the marriage cards as last resort.
        val ranked = candidates + hand.filter { it in keep }.sortedWith(
            compareBy({ ThousandRules.points(it) }, { it.rank.pip })
        )
        // Junk cards come first, sorted by points with pip breaking ties, then marriage cards. A
        // hand of fewer than three cards yields fewer than three.
        return ranked.take(3)
    }

    fun chooseTrump(state: ThousandState, playerId: Int): Suit {
        val hand = state.player(playerId).hand
        // Card count outweighs points. Three cards worth 15 (score 45) beat two worth 21 (score
        // 41). An empty hand falls back to HEARTS.
        return hand.groupBy { it.suit }
            .maxByOrNull { (_, cards) -> cards.size * 10 + cards.sumOf { ThousandRules.points(it) } }
            ?.key ?: Suit.HEARTS
    }

    fun chooseCard(state: ThousandState, playerId: Int, random: Random): Card {
        val legal = ThousandEngine.legalCards(state, playerId)
        // The legal list must be non-empty, since random() throws on an empty list.
        if (state.difficulty == Difficulty.EASY) return legal.random(random)

        val trump = state.trump
        val led = state.ledSuit
        val trickPoints = state.trick.sumOf { ThousandRules.points(it.card) }

        if (led == null) {
            // Leading: play the lowest card of the longest non-trump suit.
            val nonTrump = legal.filter { it.suit != trump }
            // When only trumps are legal, the bot leads from them.
            val pool = nonTrump.ifEmpty { legal }
            val longest = pool.groupBy { it.suit }.maxByOrNull { it.value.size }?.key ?: pool.first().suit
            return pool.filter { it.suit == longest }.minByOrNull { it.rank.pip }
                ?: pool.first()
        }

        val canFollow = legal.filter { it.suit == led }
        if (canFollow.isEmpty()) {
            // Void in the led suit: trump in only when the trick is worth at least 10 points.
            val trumps = legal.filter { it.suit == trump }
            if (trickPoints >= 10 && trumps.isNotEmpty()) return trumps.minBy { it.rank.pip }
            return legal.minBy { it.rank.pip }
        }

        val winning = cheapestWinner(state, canFollow, trump)
        // HARD waits for 10 points before grabbing a trick, while other levels grab at 8.
        val grabThreshold = if (state.difficulty == Difficulty.HARD) 10 else 8
        if (trickPoints >= grabThreshold && winning != null) return winning
        // Hard bot: on a trick worth no points, play the highest card of the led suit.
        if (state.difficulty == Difficulty.HARD && trickPoints == 0) {
            return canFollow.maxBy { it.rank.pip }
        }
        return canFollow.minBy { it.rank.pip }
    }

    private fun cheapestWinner(state: ThousandState, followers: List<Card>, trump: Suit?): Card? {
        val led = state.ledSuit ?: return null
        // Without a led-suit or trump card on the table, fall back to the lowest option.
        val currentWinner = state.trick
            .filter { it.card.suit == led || (trump != null && it.card.suit == trump) }
            .maxWithOrNull(compareBy({ it.card.suit == trump }, { it.card.rank.pip }))?.card
            ?: return followers.minByOrNull { it.rank.pip }
        val winners = followers.filter { c ->
            when {
                c.suit == currentWinner.suit -> c.rank.pip > currentWinner.rank.pip
                c.suit == trump && currentWinner.suit != trump -> true
                else -> false
            }
        }
        // A non-trump winner is preferred over a trump, and among those the lowest pip.
        return winners.minWithOrNull(compareBy({ it.suit == trump }, { it.rank.pip }))
    }
}
