/*
 * Tests ProgressStore against Robolectric SharedPreferences named cards_game_progress. A fresh
 * ProgressStore on the same context stands for an app restart: it must read back what record
 * saved, and nothing after reset. Hand-written keys show what the reader accepts and what it
 * drops.
 */
package com.pelrofen.cards_game.app.progress

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.core.game.Difficulty.HARD
import com.pelrofen.cards_game.core.game.GameOutcome.LOSE
import com.pelrofen.cards_game.core.game.GameOutcome.WIN
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProgressStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Stored zeros read back as zeros: compare only what is non-zero. */
    private fun PlayerProgress.nonZero() = copy(
        games = games.mapValues { (_, s) -> s.copy(counters = s.counters.filterValues { it != 0 }) }
            .filterValues { it != GameStats() },
    )

    @Test
    fun recordPaysPersistsAndResetClearsAll() {
        val store = ProgressStore(context)
        val first = store.record("goat", result(WIN, HARD, 3, 3, mapOf("best_points" to 70, "points" to 70, "tricks" to 9)))
        // 70 match coins, as in the rules test (Hard, 3 opponents), plus 50 + 120 + 120 for the
        // three achievements unlocked by this one match.
        assertEquals(GameReward(70 + 50 + 120 + 120, listOf("first_win", "hard_win", "goat_points_60"), false), first)
        store.record("durak", result(WIN, counters = mapOf("cards_taken" to 0, "dry_wins" to 1)))
        store.record("believe", result(WIN, counters = mapOf("lies_caught" to 4)))
        store.record("hearts", result(LOSE, counters = mapOf("moons" to 1)))
        val recorded = store.state.value
        // Three wins reach the first threshold of 3, which is rank 1. The Hearts loss then gives a
        // best streak of 3 and a current streak of 0.
        assertEquals(1, recorded.rankIndex)
        assertEquals(listOf(3, 0), listOf(recorded.bestStreak, recorded.currentStreak))

        // Both sides are compared through nonZero, because counters stored as 0 still read back as
        // entries.
        assertEquals(recorded.nonZero(), ProgressStore(context).state.value.nonZero())

        store.reset()
        assertEquals(PlayerProgress(), store.state.value)
        // After reset, a reopened store reads defaults, so reset clears storage as well as state.
        assertEquals(PlayerProgress(), ProgressStore(context).state.value)
    }

    @Test
    fun unknownAndMissingStoredValuesFallBack() {
        // Stored keys follow the patterns game_<id>_played, game_<id>_counter_<name>, ach_<id> and
        // rank_index. The unknown game solitaire and the unknown achievement no_such are dropped.
        // A zero counter and rank_index 9 are kept as stored.
        context.getSharedPreferences("cards_game_progress", Context.MODE_PRIVATE).edit()
            .putInt("game_goat_played", 2).putInt("game_goat_counter_best_points", 0)
            .putInt("game_solitaire_played", 5).putLong("ach_no_such", 5L).putLong("ach_moon", 7L)
            .putInt("rank_index", 9).commit()
        val read = ProgressStore(context).state.value
        assertEquals(
            PlayerProgress(
                games = mapOf("goat" to GameStats(played = 2, counters = mapOf("best_points" to 0))),
                unlockedAt = mapOf("moon" to 7L), rankIndex = 9,
            ),
            read,
        )
        // The out-of-range index 9 is kept in state, and Ranks.current shows it as rookie.
        assertEquals("rookie", Ranks.current(read).id)
    }
}
