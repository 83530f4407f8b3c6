/*
 * Defines the string keys for GameResult counters, and gathers all eleven into one list ordered
 * differently from their declarations.
 */
package com.pelrofen.cards_game.core.game

/** Stat keys for [GameResult.counters]. */
object StatIds {
    /**
     * Each value must stay distinct, since counters is a map and two equal keys would share one
     * entry.
     */
    const val BEST_POINTS = "best_points"
    const val CARDS_TAKEN = "cards_taken"
    const val CAUGHT_LYING = "caught_lying"
    const val CLEAN_WINS = "clean_wins"
    const val DRY_WINS = "dry_wins"
    const val GOAT_TIMES = "goat_times"
    const val LIES_CAUGHT = "lies_caught"
    const val MOONS = "moons"
    const val POINTS = "points"
    const val TRICKS = "tricks"
    const val TWENTY_ONES = "twenty_ones"

    /** Every stat key. */
    val all = listOf(
        CARDS_TAKEN, DRY_WINS, POINTS, BEST_POINTS, TRICKS, GOAT_TIMES,
        LIES_CAUGHT, CAUGHT_LYING, CLEAN_WINS, TWENTY_ONES, MOONS
    )
}
