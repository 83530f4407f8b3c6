package com.pelrofen.cards_game.believe.engine

import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.core.model.Rank

/** Pure Believe helpers reused by the engine and the bot strategy. */
object BelieveRules {
    /** A claim covers one to three cards. */
    const val MIN_CLAIM = 1
    const val MAX_CLAIM = 3

    /** There are only four cards of each rank in the 36-card deck. */
    const val RANK_CARDS = 4

    /**
     * Wraps from the last rank back to the first.
     */
    fun nextRank(rank: Rank): Rank =
        Rank.entries[(rank.ordinal + 1) % Rank.entries.size]

    /**
     * With 4 players, seat 3 passes to seat 0.
     */
    fun nextPlayer(state: BelieveState, from: Int): Int =
        (from + 1) % state.players.size

    /**
     * Chance that a claim of [count] cards of [rank] is true, judged from
     * the cards [playerId] cannot see and the matching cards in their hand.
     */
    fun honestChance(
        state: BelieveState,
        playerId: Int,
        rank: Rank,
        count: Int,
    ): Double {
        val unseenCount = state.unseenFor(playerId)
        // More cards claimed than cards unseen cannot be true.
        if (unseenCount < count) return 0.0

        val held = state.player(playerId).hand.count { it.rank == rank }
        val remainingMatches = RANK_CARDS - held
        if (remainingMatches < count) return 0.0

        var chance = 1.0
        // Drawing without replacement: with 2 matches among 10 unseen, a claim of 2 gives 2/10 ×
        // 1/9 ≈ 0.022.
        repeat(count) { index ->
            chance *= (remainingMatches - index).toDouble() / (unseenCount - index)
        }
        return chance.coerceIn(0.0, 1.0)
    }
}
