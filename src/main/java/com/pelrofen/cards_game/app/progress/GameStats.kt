/*
 * Holds immutable per-game statistics; the counter helpers return updated copies instead of
 * changing this instance.
 */
package com.pelrofen.cards_game.app.progress

data class GameStats(
    val played: Int = 0,
    val wins: Int = 0,
    val losses: Int = 0,
    val draws: Int = 0,
    val rounds: Int = 0,
    val coins: Int = 0,
    val counters: Map<String, Int> = emptyMap()
) {
    val winRate: Int
        get() {
            if (played == 0) return 0
            // Integer percent, truncated: 2 wins of 3 played gives 66.
            return wins * 100 / played
        }

    fun counter(id: String): Int = counters[id] ?: 0

    fun addCounter(id: String, value: Int): GameStats {
        // A missing counter starts from 0, so adding 5 to an absent id stores 5.
        return copy(counters = counters + (id to counter(id) + value))
    }

    fun bestCounter(id: String, value: Int): GameStats {
        // Keeps the larger of the stored and new value, so a best never goes down.
        return copy(counters = counters + (id to maxOf(counter(id), value)))
    }
}
