/*
 * Holds the navigation route patterns and the builders that fill them. Each builder must emit
 * segments in the same order as the placeholders of its pattern.
 */
package com.pelrofen.cards_game.app.ui

import com.pelrofen.cards_game.app.progress.GameReward
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameResult

object Routes {
    const val MENU = "menu"
    const val PROGRESS = "progress"
    const val SETTINGS = "settings"
    const val SETUP = "setup/{game}"
    const val GAME = "game/{game}/{difficulty}/{players}"
    const val RULES = "rules/{game}"
    const val RESULTS =
        "results/{game}/{difficulty}/{outcome}/{opponents}/{bouts}/{taken}/{seconds}" +
            "/{coins}/{unlocked}/{rankUp}"

    fun setup(game: String) = "setup/$game"
    fun rules(game: String) = "rules/$game"
    /**
     * Difficulty travels as its ordinal, so reordering the enum changes which difficulty an
     * existing route number means.
     */
    fun game(game: String, difficulty: Difficulty, players: Int) =
        "game/$game/${difficulty.ordinal}/$players"

    fun results(game: String, result: GameResult, reward: GameReward): String {
        // An empty unlock list becomes "-" so the path segment is never blank. Otherwise the ids
        // are joined with commas, so [a, b] gives "a,b".
        val unlocked = if (reward.unlocked.isEmpty()) "-" else reward.unlocked.joinToString(",")
        val rankUp = if (reward.rankUp) 1 else 0
        // Segments follow the order of RESULTS. The outcome is encoded by its ordinal, and rankUp
        // as 1 or 0.
        return "results/$game/${result.difficulty.ordinal}/${result.outcome.ordinal}" +
            "/${result.opponents}/${result.rounds}/${result.cardsTaken}/${result.seconds}" +
            "/${reward.coins}/$unlocked/$rankUp"
    }
}
