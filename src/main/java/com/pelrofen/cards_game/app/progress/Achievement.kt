/*
 * Models an achievement whose score comes from a function of player progress and an optional game
 * result, compared against a fixed goal.
 */
package com.pelrofen.cards_game.app.progress

import androidx.annotation.StringRes
import com.pelrofen.cards_game.core.game.GameResult

data class Achievement(
    val id: String,
    @StringRes val title: Int,
    @StringRes val description: Int,
    val goal: Int,
    val reward: Int,
    val value: (PlayerProgress, GameResult?) -> Int
) {
    fun isUnlocked(progress: PlayerProgress, result: GameResult? = null): Boolean {
        return value(progress, result) >= goal
    }

    fun progressValue(progress: PlayerProgress, result: GameResult? = null): Int {
        // Capped at the goal, so 30 wins toward a goal of 25 reports 25.
        return value(progress, result).coerceAtMost(goal)
    }
}
