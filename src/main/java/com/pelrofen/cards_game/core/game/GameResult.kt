package com.pelrofen.cards_game.core.game

/**
 * Summary of a finished game.
 */
data class GameResult(
    val outcome: GameOutcome,
    val difficulty: Difficulty,
    val opponents: Int,
    val rounds: Int,
    val cardsTaken: Int,
    val seconds: Int,
    /** Per-game counters keyed by [StatIds]. */
    val counters: Map<String, Int> = emptyMap(),
    /** Id of the winning player; null when not set. */
    val winnerId: Int? = null,
)
