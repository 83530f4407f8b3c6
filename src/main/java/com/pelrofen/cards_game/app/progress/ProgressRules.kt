/*
 * Turns a finished match into new progress: [record] bumps the per-game stats, updates the win
 * streak and hard wins, lifts the rank from total wins, unlocks achievements against that updated
 * state, and credits match coins plus rank and achievement bonuses in one final copy. It works
 * only on the values passed in and never touches storage, so the caller decides when to persist
 * the result.
 */
package com.pelrofen.cards_game.app.progress

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import kotlin.math.round

/** Pure progression math: coins per match, rank-ups and achievement unlocks. */
object ProgressRules {

    /**
     * Base coins before the difficulty and opponent multipliers of [matchCoins] are applied.
     */
    const val WIN_COINS = 30
    const val DRAW_COINS = 12
    const val LOSS_COINS = 5

    /** Harder difficulty awards more coins. */
    fun difficultyFactor(difficulty: Difficulty): Double = when (difficulty) {
        Difficulty.EASY -> 1.0
        Difficulty.MEDIUM -> 1.4
        Difficulty.HARD -> 1.8
    }

    /** Each extra opponent adds 15 %. */
    fun opponentFactor(opponents: Int): Double =
        1.0 + 0.15 * (opponents - 1).coerceAtLeast(0)

    fun baseCoins(outcome: GameOutcome): Int = when (outcome) {
        GameOutcome.WIN -> WIN_COINS
        GameOutcome.DRAW -> DRAW_COINS
        GameOutcome.LOSE -> LOSS_COINS
    }

    /**
     * Example: a HARD win against 3 opponents gives 30 × 1.8 × 1.3 = 70.2, rounded to 70; 0 or 1
     * opponent leaves the opponent factor at 1.0.
     */
    fun matchCoins(result: GameResult): Int =
        round(baseCoins(result.outcome) *
            difficultyFactor(result.difficulty) *
            opponentFactor(result.opponents)).toInt()

    /** Applies [result] of [gameId] to [progress] and returns the updated state plus the reward breakdown. */
    fun record(
        progress: PlayerProgress,
        gameId: String,
        result: GameResult,
        now: Long = System.currentTimeMillis(),
    ): Pair<PlayerProgress, GameReward> {

        val matchCoins = matchCoins(result)

        // Per-game counters: `Wins` feeds the ranks; the rest follow each game's
        // own rules. Plain counters add up, best-ever stats keep the maximum.
        val previous = progress.stats(gameId)
        var stats = previous.copy(
            played = previous.played + 1,
            wins = previous.wins + if (result.outcome == GameOutcome.WIN) 1 else 0,
            losses = previous.losses + if (result.outcome == GameOutcome.LOSE) 1 else 0,
            draws = previous.draws + if (result.outcome == GameOutcome.DRAW) 1 else 0,
            rounds = previous.rounds + result.rounds,
        )
        for ((key, value) in result.counters) {
            // Example: a stored best_points of 40 with 25 this match keeps 40, while any other key
            // adds 25 to its total.
            stats = if (key == "best_points") stats.bestCounter(key, value)
            else stats.addCounter(key, value)
        }

        // A draw ends the streak just as a loss does.
        val nextStreak = if (result.outcome == GameOutcome.WIN) progress.currentStreak + 1 else 0

        var next = progress.copy(
            games = progress.games + (gameId to stats),
            currentStreak = nextStreak,
            bestStreak = maxOf(progress.bestStreak, nextStreak),
            hardWins = progress.hardWins +
                if (result.outcome == GameOutcome.WIN && result.difficulty == Difficulty.HARD) 1 else 0,
        )

        // Ranks.
        val earnedRankIndex = Ranks.indexFor(next.totalWins)
        val rankedUp = earnedRankIndex > next.rankIndex
        val rankBonus = if (rankedUp) Ranks.bonusBetween(next.rankIndex, earnedRankIndex) else 0
        // maxOf keeps the stored rank, so the rank never drops even if the win-based index comes
        // out lower.
        next = next.copy(rankIndex = maxOf(next.rankIndex, earnedRankIndex))

        // Achievements (a game-specific unlock can be provable in this very match).
        val unlocked = Achievements.unlockedIds(next, result).filter { it !in next.unlockedAt }
        // Ids that Achievements cannot resolve add 0 coins.
        val achievementCoins = unlocked.sumOf { Achievements.byId(it)?.reward ?: 0 }
        // Every achievement unlocked in this match gets the same now timestamp.
        next = next.copy(unlockedAt = next.unlockedAt + unlocked.associateWith { now })

        val totalGained = matchCoins + rankBonus + achievementCoins
        // Coins are added last, so the achievement check above sees the balance from before this
        // match; only matchCoins goes into the game's own coin tally, while rank and achievement
        // bonuses do not.
        return next.copy(
            coins = next.coins + totalGained,
            totalCoinsEarned = next.totalCoinsEarned + totalGained,
            games = next.games + (gameId to stats.copy(coins = stats.coins + matchCoins)),
        ) to GameReward(
            totalGained,
            unlocked,
            rankedUp,
        )
    }
}
