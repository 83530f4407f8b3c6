package com.pelrofen.cards_game.app.progress

import com.pelrofen.cards_game.R

/** Ladder order (index 0 = entry rank) and bonuses. */
object Ranks {
    /**
     * Keep entries in ascending win order. indexFor takes the last match, so a reordered list
     * would give the wrong rank.
     */
    val all = listOf(
        Rank("rookie", R.string.rank_rookie, 0, 0),
        Rank("player", R.string.rank_player, 3, 25),
        Rank("experienced", R.string.rank_experienced, 8, 50),
        Rank("master", R.string.rank_master, 15, 100),
        Rank("grandmaster", R.string.rank_grandmaster, 25, 200),
        Rank("king", R.string.rank_king, 40, 350),
    )

    /**
     * A stored index outside the ladder falls back to the entry rank.
     */
    fun current(progress: PlayerProgress): Rank = all.getOrElse(progress.rankIndex) { all.first() }
    /**
     * Null once the player holds the last rank.
     */
    fun next(progress: PlayerProgress): Rank? = all.getOrNull(progress.rankIndex + 1)

    /** Highest rank a player with [wins] qualifies for. */
    fun indexFor(wins: Int): Int {
        // For example, 10 wins meets the thresholds 0, 3 and 8, giving index 2.
        val i = all.indexOfLast { wins >= it.wins }
        // Negative wins match nothing, so they map to the entry rank.
        return i.coerceAtLeast(0)
    }

    /** Sum of bonuses for the ranks gained between two indexes (exclusive of [fromIndex]). */
    fun bonusBetween(fromIndex: Int, toIndex: Int): Int =
        ((fromIndex + 1)..toIndex).sumOf { all.getOrElse(it) { all.first() }.reward }
}
