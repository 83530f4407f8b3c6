/*
 * Plain JVM tests of ProgressRules, Ranks and Achievements, with worked coin, streak and rank
 * numbers. result() builds a GameResult with defaults, and ProgressStoreTest in the same package
 * reuses it. only() marks every achievement but one as unlocked and sets the top rank. With a
 * non-existent id it leaves just the match coins in each reward.
 */
package com.pelrofen.cards_game.app.progress

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.Difficulty.EASY
import com.pelrofen.cards_game.core.game.Difficulty.HARD
import com.pelrofen.cards_game.core.game.Difficulty.MEDIUM
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameOutcome.DRAW
import com.pelrofen.cards_game.core.game.GameOutcome.LOSE
import com.pelrofen.cards_game.core.game.GameOutcome.WIN
import com.pelrofen.cards_game.core.game.GameResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Fills the fifth and sixth GameResult arguments with 0 and 60, so results differ only in the
 * named parameters.
 */
fun result(
    outcome: GameOutcome, difficulty: Difficulty = EASY, opponents: Int = 1,
    rounds: Int = 1, counters: Map<String, Int> = emptyMap(),
) = GameResult(outcome, difficulty, opponents, rounds, 0, 60, counters)

class ProgressRulesTest {
    /** Every achievement except [id] already unlocked and the top rank held: only [id] can pay. */
    private fun only(id: String, progress: PlayerProgress) = progress.copy(
        rankIndex = Ranks.all.lastIndex,
        unlockedAt = Achievements.all.filter { it.id != id }.associate { it.id to 0L },
    )

    // Goat stats with n games played and all n won. Ranks are reached by win counts.
    private fun wins(n: Int) = mapOf("goat" to GameStats(played = n, wins = n))

    @Test
    fun coinsFollowOutcomeDifficultyAndOpponents() {
        // Worked numbers from the comments: a win pays a base of 30, a draw 12 and a loss 5. Hard
        // and Medium scale this by 1.8 and 1.4, and 2 or 3 opponents by 1.15 or 1.3. For example,
        // 30 × 1.8 × 1.3 = 70.2 pays 70, and 13.8 pays 14. Zero opponents pays no less than one.
        listOf(
            result(WIN, HARD, 3) to 70, // 30 * 1.8 * 1.3
            result(WIN, MEDIUM, 1) to 42,
            result(DRAW, EASY, 2) to 14, // 12 * 1.15 = 13.8
            result(LOSE, MEDIUM, 2) to 8, // 5 * 1.4 * 1.15 = 8.05
            result(LOSE, EASY, 0) to 5,
        ).forEach { (r, coins) -> assertEquals(r.toString(), coins, ProgressRules.matchCoins(r)) }
    }

    @Test
    fun statsStreaksAndCountersAddUp() {
        // The id "none" matches no achievement, so every achievement is already unlocked and the
        // top rank is held. Each reward is then only matchCoins, and rankUp is false.
        var p = only("none", PlayerProgress())
        val coins = mutableListOf<Int>()
        listOf(
            result(WIN, HARD, rounds = 3, counters = mapOf("best_points" to 40, "points" to 40)),
            result(WIN, rounds = 2, counters = mapOf("best_points" to 55, "points" to 55)),
            result(DRAW, rounds = 4, counters = mapOf("best_points" to 25, "points" to 25)),
            result(WIN, MEDIUM), result(LOSE), result(WIN, HARD),
        ).forEach { r ->
            val (next, reward) = ProgressRules.record(p, "goat", r)
            coins += reward.coins
            assertEquals(ProgressRules.matchCoins(r), reward.coins)
            assertFalse(reward.rankUp)
            p = next
        }
        val goat = p.stats("goat")
        // Six results tallied for Goat: 4 wins, 1 draw, 1 loss, and 3+2+4+1+1+1 = 12 rounds.
        // best_points keeps its maximum (55), while points is summed (40+55+25 = 120).
        assertEquals(GameStats(6, 4, 1, 1, 12, coins.sum(), mapOf("best_points" to 55, "points" to 120)), goat)
        // The sequence W W D W L W shows that a draw breaks a streak: the best streak is 2 and the
        // current one is 1.
        assertEquals(1, p.currentStreak)
        assertEquals(2, p.bestStreak)
        assertEquals(2, p.hardWins)
        assertEquals(coins.sum(), p.coins)
        assertEquals(coins.sum(), p.totalCoinsEarned)
        // A game that was never played reads as an empty GameStats, not as null.
        assertEquals(GameStats(), p.stats("hearts"))
    }

    // The win is added before the rank is recomputed. Going from 2 to 3 wins gains rank 1 and pays
    // 30 + 25. A stale rank 0 with 8 wins climbs two ranks and pays 30 + 25 + 50. A rank above the
    // one the wins earn is kept, with no bonus.
    @Test
    fun rankUpsPayTheirBonusesAndNeverDrop() {
        // 2 wins -> 3: one rank (+25). 7 wins at a stale rank 0 -> 8: two ranks (+25 +50).
        listOf(Triple(2, 1, 55), Triple(7, 2, 105)).forEach { (before, rank, coins) ->
            val p = only("none", PlayerProgress(games = wins(before))).copy(rankIndex = 0)
            val (next, reward) = ProgressRules.record(p, "goat", result(WIN))
            assertEquals(rank, next.rankIndex)
            assertEquals(GameReward(coins, emptyList(), true), reward)
        }
        val (kept, reward) = ProgressRules.record(only("none", PlayerProgress()).copy(rankIndex = 3), "goat", result(WIN))
        assertEquals(3, kept.rankIndex)
        assertEquals(GameReward(30, emptyList(), false), reward)
    }

    @Test
    fun ranksByWins() {
        // The rank thresholds are 3, 8, 15, 25 and 40 wins. Negative counts give rank 0 and large
        // counts stay at 5.
        listOf(-1 to 0, 0 to 0, 2 to 0, 3 to 1, 7 to 1, 8 to 2, 15 to 3, 24 to 3, 25 to 4, 39 to 4, 40 to 5, 500 to 5)
            .forEach { (w, i) -> assertEquals("wins $w", i, Ranks.indexFor(w)) }
        assertEquals("experienced", Ranks.current(PlayerProgress(rankIndex = 2)).id)
        assertEquals("master", Ranks.next(PlayerProgress(rankIndex = 2))?.id)
        assertEquals("king", Ranks.current(PlayerProgress(rankIndex = 5)).id)
        assertNull(Ranks.next(PlayerProgress(rankIndex = 5)))
        // A stored index outside the list falls back to the first rank, rookie.
        assertEquals("rookie", Ranks.current(PlayerProgress(rankIndex = 9)).id)
    }

    @Test
    fun eachAchievementUnlocksOnceWhenItsGoalIsMet() {
        // Six games played once each. A first Thousand match then completes all seven and unlocks
        // all_games.
        val six = listOf("durak", "podkidnoy", "goat", "believe", "twentyone", "hearts")
            .associateWith { GameStats(played = 1) }
        val cases = listOf(
            Triple("first_win", PlayerProgress(), "goat" to result(WIN)),
            Triple("wins_10", PlayerProgress(games = wins(9)), "goat" to result(WIN)),
            Triple("wins_25", PlayerProgress(games = wins(24)), "goat" to result(WIN)),
            Triple("hard_win", PlayerProgress(), "goat" to result(WIN, HARD)),
            Triple("streak_5", PlayerProgress(currentStreak = 4, bestStreak = 4), "goat" to result(WIN)),
            Triple("all_games", PlayerProgress(games = six), "thousand" to result(LOSE)),
            Triple("dry_durak", PlayerProgress(), "podkidnoy" to result(WIN, counters = mapOf("dry_wins" to 1))),
            Triple(
                "lies_caught_10", PlayerProgress(games = mapOf("believe" to GameStats(1, counters = mapOf("lies_caught" to 7)))),
                "believe" to result(LOSE, counters = mapOf("lies_caught" to 3)),
            ),
            Triple(
                "goat_points_60", PlayerProgress(games = mapOf("goat" to GameStats(1, counters = mapOf("best_points" to 59)))),
                "goat" to result(LOSE, counters = mapOf("best_points" to 60)),
            ),
            Triple("coins_500", PlayerProgress(coins = 500, totalCoinsEarned = 500), "goat" to result(LOSE)),
            Triple("exact_21", PlayerProgress(), "twentyone" to result(LOSE, counters = mapOf("twenty_ones" to 1))),
            Triple("moon", PlayerProgress(), "hearts" to result(LOSE, counters = mapOf("moons" to 1))),
        )
        // The cases must follow Achievements.all in order, so a new achievement fails here until
        // it gets a case.
        assertEquals(Achievements.all.map { it.id }, cases.map { it.first })
        cases.forEach { (id, start, played) ->
            val (game, r) = played
            val before = only(id, start)
            // The coin total is read as it stood before the match, so coins_500 starts at its goal.
            assertFalse(id, id in Achievements.unlockedIds(before.copy(totalCoinsEarned = before.totalCoinsEarned - 1)))
            val (after, reward) = ProgressRules.record(before, game, r, now = 11)
            val pay = Achievements.byId(id)!!.reward
            assertEquals(id, GameReward(ProgressRules.matchCoins(r) + pay, listOf(id), false), reward)
            assertEquals(id, 11L, after.unlockedAt[id])
            assertEquals(id, start.coins + reward.coins, after.coins)
            // Recording the same match again pays only match coins and keeps the first unlock
            // time, 11.
            val (again, second) = ProgressRules.record(after, game, r, now = 22)
            assertEquals(id, emptyList<String>(), second.unlocked)
            assertEquals(id, ProgressRules.matchCoins(r), second.coins)
            assertEquals(id, 11L, again.unlockedAt[id])
        }
    }
}
