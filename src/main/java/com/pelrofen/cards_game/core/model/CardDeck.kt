/*
 * Builds card lists once: every rank paired with every suit, grouped by rank, plus a high-rank
 * subset, and returns shuffled copies driven by the caller's Random.
 */
package com.pelrofen.cards_game.core.model

import kotlin.random.Random

object CardDeck {
    val full36: List<Card> = Rank.entries.flatMap { rank ->
        Suit.entries.map { suit -> Card(rank, suit) }
    }

    fun deckFrom(minRank: Rank): List<Card> = full36.filter { it.rank.pip >= minRank.pip }

    /**
     * Must stay below full36 because object properties initialize in order, and deckFrom reads
     * full36.
     */
    val full24: List<Card> = deckFrom(Rank.NINE)

    fun shuffled36(random: Random): List<Card> = full36.shuffled(random)
    fun shuffled24(random: Random): List<Card> = full24.shuffled(random)
}
