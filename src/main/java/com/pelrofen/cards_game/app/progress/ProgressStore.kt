/*
 * Keeps the player's progress in SharedPreferences and mirrors it in a StateFlow. The constructor
 * loads everything once through read(). record() lets ProgressRules compute the next state from
 * the current flow value, writes it with write(), then publishes it, and reset() clears storage
 * and publishes defaults. Only games listed in GamesCatalog, counters listed in StatIds and
 * achievements listed in Achievements are read back, so values stored under any other id are not
 * restored.
 */
package com.pelrofen.cards_game.app.progress

import android.content.Context
import com.pelrofen.cards_game.app.catalog.GamesCatalog
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.StatIds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local, persisted progression: coins, per-game stats, ranks, and achievement
 * unlocks. Exposed as a [StateFlow].
 *
 * Storage model: one preference key per game per counter
 * (`game_<id>_<suffix>`), enumerated from [GamesCatalog].
 */
class ProgressStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Must stay below prefs: property initializers run in order, and read() needs prefs already
     * set.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<PlayerProgress> = _state.asStateFlow()

    /** Records a finished match, persists the result, and returns what was earned. */
    fun record(gameId: String, result: GameResult): GameReward {
        val (next, reward) = ProgressRules.record(_state.value, gameId, result)
        // apply() updates the in-memory preferences at once and saves to disk in the background,
        // so the new state is published without waiting for the disk write.
        write(next)
        _state.value = next
        return reward
    }

    /** Wipes every stored counter. */
    fun reset() {
        // Clearing also removes the counter and ach_ keys, so a later read() yields defaults.
        prefs.edit().clear().apply()
        _state.value = PlayerProgress()
    }

    // --- Persistence -------------------------------------------------------

    private fun read(): PlayerProgress {
        // A game stays in the map only if it was played, earned coins or has a stored counter,
        // which is how the zeros write() stores for unplayed games drop out.
        val games = GamesCatalog.modules.associate { module ->
            val prefix = "game_${module.id}_"
            // Counters are looked up only when their key exists, so a counter the game never
            // produced stays absent instead of appearing as 0.
            module.id to GameStats(
                played = prefs.getInt(prefix + KEY_PLAYED, 0),
                wins = prefs.getInt(prefix + KEY_WINS, 0),
                losses = prefs.getInt(prefix + KEY_LOSSES, 0),
                draws = prefs.getInt(prefix + KEY_DRAWS, 0),
                rounds = prefs.getInt(prefix + KEY_ROUNDS, 0),
                coins = prefs.getInt(prefix + KEY_GAME_COINS, 0),
                counters = StatIds.all
                    .mapNotNull { id -> intOrNull(prefix + "counter_" + id)?.let { id to it } }
                    .toMap(),
            )
        }.filterValues { it.played > 0 || it.coins > 0 || it.counters.isNotEmpty() }

        val unlockedAt = Achievements.all.mapNotNull { achievement ->
            longOrNull("ach_" + achievement.id)?.let { achievement.id to it }
        }.toMap()

        return PlayerProgress(
            coins = prefs.getInt(KEY_BALANCE, 0),
            totalCoinsEarned = prefs.getInt(KEY_COINS_TOTAL, 0),
            games = games,
            unlockedAt = unlockedAt,
            rankIndex = prefs.getInt(KEY_RANK, 0),
            currentStreak = prefs.getInt(KEY_STREAK, 0),
            bestStreak = prefs.getInt(KEY_STREAK_BEST, 0),
            hardWins = prefs.getInt(KEY_HARD_WINS, 0),
        )
    }

    private fun write(progress: PlayerProgress) {
        // All values go through this one editor and a single apply() at the end.
        val edit = prefs.edit()
            .putInt(KEY_BALANCE, progress.coins)
            .putInt(KEY_COINS_TOTAL, progress.totalCoinsEarned)
            .putInt(KEY_RANK, progress.rankIndex)
            .putInt(KEY_STREAK, progress.currentStreak)
            .putInt(KEY_STREAK_BEST, progress.bestStreak)
            .putInt(KEY_HARD_WINS, progress.hardWins)
        // Every catalog game is written, unplayed ones included, with zeros for missing values;
        // counters only where the game has them, so read() still leaves unplayed games out.
        GamesCatalog.modules.forEach { module ->
            val stats = progress.stats(module.id)
            val prefix = "game_${module.id}_"
            edit.putInt(prefix + KEY_PLAYED, stats.played)
                .putInt(prefix + KEY_WINS, stats.wins)
                .putInt(prefix + KEY_LOSSES, stats.losses)
                .putInt(prefix + KEY_DRAWS, stats.draws)
                .putInt(prefix + KEY_ROUNDS, stats.rounds)
                .putInt(prefix + KEY_GAME_COINS, stats.coins)
            // Keys are never removed; an absent value simply reads back as 0.
            stats.counters.forEach { (id, value) ->
                edit.putInt(prefix + "counter_" + id, value)
            }
        }
        // Unlock timestamps are only ever added here, so an unlock that is already saved stays
        // saved.
        progress.unlockedAt.forEach { (id, at) ->
            edit.putLong("ach_" + id, at)
        }
        edit.apply()
    }

    /**
     * contains() separates a missing key from a stored 0.
     */
    private fun intOrNull(key: String): Int? =
        if (prefs.contains(key)) prefs.getInt(key, 0) else null

    private fun longOrNull(key: String): Long? =
        if (prefs.contains(key)) prefs.getLong(key, 0) else null

    /**
     * KEY_GAME_COINS shares the text coins with KEY_BALANCE but is always used behind the game
     * prefix, for example game_x_coins, so the two never collide; renaming any of these keys
     * leaves earlier saved values unread.
     */
    private companion object {
        const val PREFERENCES = "cards_game_progress"

        const val KEY_BALANCE = "coins"
        const val KEY_COINS_TOTAL = "coins_total"
        const val KEY_RANK = "rank_index"
        const val KEY_STREAK = "streak"
        const val KEY_STREAK_BEST = "streak_best"
        const val KEY_HARD_WINS = "hard_wins"
        const val KEY_PLAYED = "played"
        const val KEY_WINS = "wins"
        const val KEY_LOSSES = "losses"
        const val KEY_DRAWS = "draws"
        const val KEY_ROUNDS = "rounds"
        const val KEY_GAME_COINS = "coins"
    }
}
