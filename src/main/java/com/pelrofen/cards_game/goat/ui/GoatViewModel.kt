package com.pelrofen.cards_game.goat.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.goat.engine.GoatBot
import com.pelrofen.cards_game.goat.engine.GoatEngine
import com.pelrofen.cards_game.goat.engine.GoatRules
import com.pelrofen.cards_game.goat.model.GoatPhase
import com.pelrofen.cards_game.goat.model.GoatState

import kotlin.random.Random

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GoatViewModel(
    private val difficulty: Difficulty,
    private val random: Random = Random.Default,
    /** Delay before a bot plays, so its move reads as "thinking". */
    private val botDelayMs: Long = 1800L,
) : ViewModel() {

    private val _ui = MutableStateFlow(GoatUiState(game = newGame()))
    val ui: StateFlow<GoatUiState> = _ui.asStateFlow()

    /**
     * tryEmit never suspends. With no collector, or once the 16 buffer slots are full, cues are
     * dropped rather than stalling the game.
     */
    private val _feedback = MutableSharedFlow<GameFeedback>(extraBufferCapacity = 16)
    val feedback: SharedFlow<GameFeedback> = _feedback.asSharedFlow()

    private var worker: Job? = null
    private var startedAt = System.currentTimeMillis()

    init {
        // The constructor's default state has no playable ids or status, so derive them from the
        // fresh game before driving.
        publish(_ui.value.game)
        drive()
    }

    fun onCardTapped(card: Card) {
        val g = _ui.value.game
        if (g.phase != GoatPhase.PLAY || g.turnIndex != g.humanIndex) return
        // playableIds was computed at the last publish, so a tap on any other card is ignored.
        if (card.id !in _ui.value.playableIds) return
        apply(GoatEngine.playCard(g, g.humanIndex, card))
    }

    fun onRestart() {
        worker?.cancel()
        // Reset the clock so seconds counts from the restart.
        startedAt = System.currentTimeMillis()
        publish(newGame())
        _feedback.tryEmit(GameFeedback.DEAL)
        drive()
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun newGame() = GoatEngine.newGame(random, difficulty)

    private fun apply(next: GoatState) {
        emitFeedback(next)
        publish(next)
        drive()
    }

    /** Keeps the game moving: after a trick pause, play any queued bot turns
     *  one at a time (with a thinking delay), stopping when it's the human's
     *  turn or the game has ended. */
    private fun drive() {
        // Only one driver loop may run. apply() calls drive() from inside the loop, so the new job
        // cancels the one that called it, and that loop then stops at its isActive check.
        worker?.cancel()
        worker = viewModelScope.launch {
            while (isActive) {
                val g = _ui.value.game
                if (g.isOver) return@launch

                if (g.phase == GoatPhase.TRICK_OVER) {
                    // Republishing clears the thinking indicator while the finished trick stays
                    // visible.
                    publish(g) // let the completed trick stay on the table
                    delay(TRICK_PAUSE_MS)
                    val cur = _ui.value.game
                    // Re-read after the pause. Only advance if the state is still TRICK_OVER, so
                    // the next trick is never dealt twice.
                    if (cur.phase == GoatPhase.TRICK_OVER) {
                        val next = GoatEngine.nextTrick(cur)
                        // The last trick ends the game, so that state gets its win/lose cue.
                        if (next.isOver) emitFeedback(next)
                        publish(next)
                    }
                    continue
                }

                val turn = g.turnIndex
                if (g.players[turn].isHuman) return@launch // wait for input

                // Bot's turn: show it's thinking, then play after a beat.
                publish(g, thinking = turn)
                delay(botDelayMs)
                val cur = _ui.value.game
                // The state may have changed during the delay. If the game ended or the turn
                // moved, loop again rather than play a stale move.
                if (cur.isOver || cur.turnIndex != turn) continue
                val card = GoatBot.decide(cur, turn, random)
                apply(GoatEngine.playCard(cur, turn, card))
            }
        }
    }

    private fun publish(g: GoatState, thinking: Int? = null) {
        _ui.value = GoatUiState(
            game = g,
            playableIds = playableIn(g),
            status = when {
                g.isOver -> GoatStatus.FINISHED
                g.phase == GoatPhase.TRICK_OVER -> GoatStatus.TRICK_OVER
                g.turnIndex == g.humanIndex -> GoatStatus.YOUR_TURN
                else -> GoatStatus.WAITING
            },
            thinkingPlayer = thinking,
            result = if (g.isOver) resultOf(g) else null,
        )
    }

    private fun playableIn(g: GoatState): Set<String> =
        if (g.phase == GoatPhase.PLAY && g.turnIndex == g.humanIndex)
            GoatRules.legalCards(g, g.humanIndex).map { it.id }.toSet()
        else emptySet()

    private fun emitFeedback(next: GoatState) {
        _feedback.tryEmit(GameFeedback.CARD_PLAYED)
        // Taking a trick gets its own cue.
        if (next.phase == GoatPhase.TRICK_OVER && next.lastTrickWinner == next.humanIndex) {
            _feedback.tryEmit(GameFeedback.CARDS_TAKEN)
        }
        if (next.isOver) {
            _feedback.tryEmit(resultOf(next).outcome.toFeedback())
        }
    }

    private fun resultOf(g: GoatState): GameResult {
        // Outcome is from the human's perspective: the GOAT loses.
        val outcome = when {
            // No goat means a draw. Otherwise the human wins unless they are the goat.
            g.goatId == null -> GameOutcome.DRAW
            g.goatId == g.humanIndex -> GameOutcome.LOSE
            else -> GameOutcome.WIN
        }
        // With 4 players, opponents is 3. winnerId is the id of the sole top scorer, or null
        // when the top score is tied.
        return GameResult(
            outcome = outcome,
            difficulty = difficulty,
            opponents = g.players.size - 1,
            rounds = g.trickNumber - 1,    // tricks completed so far
            cardsTaken = g.pointsOf(g.humanIndex),
            seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt(),
            counters = mapOf(
                StatIds.POINTS to g.pointsOf(g.humanIndex),
                StatIds.BEST_POINTS to g.pointsOf(g.humanIndex),
                StatIds.TRICKS to g.tricksOf(g.humanIndex),
                StatIds.GOAT_TIMES to if (g.goatId == g.humanIndex) 1 else 0,
            ),
            winnerId = g.players.maxByOrNull { g.pointsOf(it.id) }
                ?.takeIf { g.players.count { p -> g.pointsOf(p.id) == g.pointsOf(it.id) } == 1 }?.id,
        )
    }

    private companion object {
        const val TRICK_PAUSE_MS = 1_200L
    }
}
