package com.pelrofen.cards_game.app.progress

/**
 * Immutable snapshot of everything the player has earned. Owned and
 * persisted by [ProgressStore]; every mutation produces a new instance.
 */
data class PlayerProgress(
    val coins: Int = 0,
    val totalCoinsEarned: Int = 0,
    val games: Map<String, GameStats> = emptyMap(),
    val unlockedAt: Map<String, Long> = emptyMap(),
    val rankIndex: Int = 0,
    val currentStreak: Int = 0,
    val bestStreak: Int = 0,
    val hardWins: Int = 0,
) {
    /**
     * Totals are summed over every game on each access rather than stored, so they always match
     * the per-game stats.
     */
    val totalPlayed: Int get() = games.values.sumOf(GameStats::played)
    val totalWins: Int get() = games.values.sumOf(GameStats::wins)
    val totalLosses: Int get() = games.values.sumOf(GameStats::losses)
    val totalDraws: Int get() = games.values.sumOf(GameStats::draws)
    val totalRounds: Int get() = games.values.sumOf(GameStats::rounds)

    /**
     * An unknown game id yields an all-zero GameStats, so callers never handle null.
     */
    fun stats(gameId: String): GameStats = games[gameId] ?: GameStats()

    /** A game-specific rule stat; 0 if the game never produced it. */
    fun counter(gameId: String, id: String): Int = stats(gameId).counter(id)
}
