/*
 * Holds the fixed list of achievements, each pairing a goal and a reward number with a lambda that
 * reads a total, a best streak or a per-game counter from PlayerProgress. None of the lambdas use
 * the game result argument, so unlocking depends only on the progress passed in. Callers look up
 * one entry by id or collect the ids of every entry whose value has reached its goal. The returned
 * ids follow the list order.
 */
package com.pelrofen.cards_game.app.progress

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.app.catalog.GamesCatalog
import com.pelrofen.cards_game.core.game.GameResult

object Achievements {
    // Sums a counter over both durak variants.
    private fun durakFamily(progress: PlayerProgress, id: String): Int {
        // A count recorded under either game key adds toward the same achievement.
        return progress.counter("durak", id) + progress.counter("podkidnoy", id)
    }

    /**
     * The all_games goal is the size of GamesCatalog.modules, taken once when this object
     * initializes, and is met when that many entries in progress.games have played above zero.
     */
    val all = listOf(
        Achievement("first_win", R.string.ach_first_win_title, R.string.ach_first_win_description, 1, 50) { progress, _ ->
            progress.totalWins
        },
        Achievement("wins_10", R.string.ach_wins_10_title, R.string.ach_wins_10_description, 10, 150) { progress, _ ->
            progress.totalWins
        },
        Achievement("wins_25", R.string.ach_wins_25_title, R.string.ach_wins_25_description, 25, 300) { progress, _ ->
            progress.totalWins
        },
        Achievement("hard_win", R.string.ach_hard_win_title, R.string.ach_hard_win_description, 1, 120) { progress, _ ->
            progress.hardWins
        },
        Achievement("streak_5", R.string.ach_streak_5_title, R.string.ach_streak_5_description, 5, 250) { progress, _ ->
            progress.bestStreak
        },
        Achievement("all_games", R.string.ach_all_games_title, R.string.ach_all_games_description, GamesCatalog.modules.size, 100) { progress, _ ->
            progress.games.values.count { it.played > 0 }
        },
        Achievement("dry_durak", R.string.ach_dry_durak_title, R.string.ach_dry_durak_description, 1, 80) { progress, _ ->
            durakFamily(progress, "dry_wins")
        },
        Achievement("lies_caught_10", R.string.ach_lies_caught_title, R.string.ach_lies_caught_description, 10, 120) { progress, _ ->
            progress.counter("believe", "lies_caught")
        },
        Achievement("goat_points_60", R.string.ach_goat_points_title, R.string.ach_goat_points_description, 60, 120) { progress, _ ->
            progress.counter("goat", "best_points")
        },
        Achievement("coins_500", R.string.ach_coins_title, R.string.ach_coins_description, 500, 200) { progress, _ ->
            progress.totalCoinsEarned
        },
        Achievement("exact_21", R.string.ach_twentyone_title, R.string.ach_twentyone_description, 1, 100) { progress, _ ->
            progress.counter("twentyone", "twenty_ones")
        },
        Achievement("moon", R.string.ach_moon_title, R.string.ach_moon_description, 1, 150) { progress, _ ->
            progress.counter("hearts", "moons")
        }
    )

    /**
     * Returns null for an unknown id; with duplicate ids the first in list order is returned.
     */
    fun byId(id: String): Achievement? = all.firstOrNull { it.id == id }

    /**
     * Returns every achievement currently at or above its goal, not only ones newly reached by
     * this result.
     */
    fun unlockedIds(progress: PlayerProgress, result: GameResult? = null): List<String> {
        return all.filter { it.isUnlocked(progress, result) }.map { it.id }
    }
}
