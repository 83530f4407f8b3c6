/*
 * Runs one game of twenty-one for the screen: an immutable engine state is held in a StateFlow,
 * and short feedback events go out through a buffered SharedFlow. User actions and bot moves both
 * pass the engine's next state through apply, which counts exact-21 hands, emits feedback,
 * publishes the state and then calls drive. drive plays bot turns one at a time after a delay. It
 * stops when it reaches the human's turn, the end of a hand or the end of the game. Each call to
 * drive cancels the previous worker, so at most one of these loops runs. publish turns each state
 * into a status and, once the game is over, a GameResult.
 */
package com.pelrofen.cards_game.twentyone.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.twentyone.engine.TwentyOneBot
import com.pelrofen.cards_game.twentyone.engine.TwentyOneEngine
import com.pelrofen.cards_game.twentyone.engine.TwentyOneRules
import com.pelrofen.cards_game.twentyone.model.HandOutcome
import com.pelrofen.cards_game.twentyone.model.TwentyOneMove
import com.pelrofen.cards_game.twentyone.model.TwentyOnePhase
import com.pelrofen.cards_game.twentyone.model.TwentyOneState
import com.pelrofen.cards_game.twentyone.model.handTotal
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Контроллер игры «Двадцать одно». Ходы ботов двигает сам
 * и просто ждёт действий пользователя (Hit / Stand).
 *
 * Между руками показываем HAND_OVER до вызова onNextHand.
 */
class TwentyOneViewModel(
    private val difficulty: Difficulty,
    private val playerCount: Int,
    private val random: Random = Random.Default,
    private val botDelayMs: Long = 1800L,
) : ViewModel() {

    /**
     * The game is dealt at construction, and init republishes it so the status comes from publish
     * rather than the YOUR_TURN default.
     */
    private val _ui = MutableStateFlow(
        TwentyOneUiState(game = TwentyOneEngine.newGame(playerCount, difficulty, random))
    )
    val ui: StateFlow<TwentyOneUiState> = _ui.asStateFlow()

    /**
     * The buffer lets tryEmit succeed without suspending while collectors lag. With no subscriber
     * the event is simply dropped.
     */
    private val _feedback = MutableSharedFlow<GameFeedback>(extraBufferCapacity = 16)
    val feedback: SharedFlow<GameFeedback> = _feedback.asSharedFlow()

    /**
     * Used only for the seconds field of the result, and reset only by onRestart.
     */
    private var startedAt = System.currentTimeMillis()
    private var exactTwentyOnes = 0
    /** Номера рук, уже учтённых при подсчёте ровно 21. */
    private val countedHands = mutableSetOf<Int>()
    /**
     * The current drive coroutine, kept so it can be cancelled before another one starts.
     */
    private var worker: Job? = null

    init {
        publish(_ui.value.game)
        drive()
    }

    // --- Действия игрока ----------------------------------------------------

    fun onHit() {
        val g = _ui.value.game
        // Taps are ignored outside the human's turn, for example while a bot is thinking.
        if (!g.isHumanTurn) return
        apply(TwentyOneEngine.hit(g, g.humanIndex))
    }

    fun onStand() {
        val g = _ui.value.game
        if (!g.isHumanTurn) return
        apply(TwentyOneEngine.stand(g, g.humanIndex))
    }

    /** Запустить следующую руку после HAND_OVER. */
    fun onNextHand() {
        val g = _ui.value.game
        if (g.phase != TwentyOnePhase.HAND_OVER) return
        val next = TwentyOneEngine.nextHand(g, random)
        apply(next)
        // DEAL is sent only when a new hand actually starts. If nextHand ended the game, apply has
        // already emitted the final outcome.
        if (!next.isOver) _feedback.tryEmit(GameFeedback.DEAL)
    }

    fun onRestart() {
        // Cancels a bot coroutine that may be sleeping in delay, so it cannot act on the old game
        // while the new one is set up.
        worker?.cancel()
        startedAt = System.currentTimeMillis()
        exactTwentyOnes = 0
        countedHands.clear()
        publish(TwentyOneEngine.newGame(playerCount, difficulty, random))
        _feedback.tryEmit(GameFeedback.DEAL)
        drive()
    }

    /**
     * The order matters: drive reads _ui.value.game, so publish must run first or drive would
     * replay the old state. Because of the short-circuit in the condition, the hand number is
     * recorded as soon as the hand ends, whatever the total. For example, hand 3 ending on 21 adds
     * 1 to the count, and a later apply with the same hand 3 adds nothing.
     */
    private fun apply(next: TwentyOneState) {
        // Ровно 21 у человека считаем один раз за руку, когда рука завершилась;
        // countedHands не даёт учесть одну руку повторно.
        if (
            next.phase == TwentyOnePhase.HAND_OVER &&
            countedHands.add(next.handNumber) &&
            next.humanPlayer.hand.handTotal() == TwentyOneRules.TARGET
        ) {
            exactTwentyOnes++
        }
        emitFeedback(next)
        publish(next)
        drive()
    }

    private fun emitFeedback(state: TwentyOneState) {
        when (val m = state.lastMove) {
            is TwentyOneMove.Hit -> {
                // Only the human going bust sounds as CARDS_TAKEN. Every other hit, including a
                // bot busting, counts as CARD_PLAYED.
                if (m.bust && m.playerId == state.humanIndex) {
                    _feedback.tryEmit(GameFeedback.CARDS_TAKEN)
                } else {
                    _feedback.tryEmit(GameFeedback.CARD_PLAYED)
                }
            }
            is TwentyOneMove.Stand -> Unit
            // Per-hand outcome sounds are skipped on the last hand, so the final game outcome is
            // not doubled.
            TwentyOneMove.HandFinished -> if (!state.isOver) {
                _feedback.tryEmit(
                    when (state.resultOf(state.humanIndex)) {
                        HandOutcome.WIN -> GameFeedback.WIN
                        HandOutcome.LOSE, HandOutcome.BUST -> GameFeedback.LOSE
                        HandOutcome.DRAW -> GameFeedback.BOUT_CLOSED
                        // A hand with no outcome for the human is treated like a draw.
                        null -> GameFeedback.BOUT_CLOSED
                    }
                )
            }
            null -> Unit
        }
        // Building the result here also fixes the elapsed seconds at this moment.
        if (state.isOver) _feedback.tryEmit(resultOf(state).outcome.toFeedback())
    }

    // --- Главный цикл -------------------------------------------------------

    private fun drive() {
        worker?.cancel()
        worker = viewModelScope.launch {
            while (isActive) {
                var state = _ui.value.game
                if (state.isOver) break
                when (state.phase) {
                    TwentyOnePhase.PLAYERS -> {
                        val current = state.turnIndex
                        // The loop stops at the human's turn. The next user action reaches apply,
                        // which starts drive again.
                        if (state.player(current).isHuman) break
                        // Marks which bot is thinking, so the status shows WAITING during the
                        // delay.
                        publish(state, thinking = current)
                        delay(botDelayMs)
                        // The state is re-read after the delay, and the move is applied only if
                        // the same bot still holds the turn in the PLAYERS phase.
                        state = _ui.value.game
                        if (state.phase == TwentyOnePhase.PLAYERS && state.turnIndex == current) {
                            val next = if (TwentyOneBot.shouldHit(state, current)) {
                                TwentyOneEngine.hit(state, current)
                            } else {
                                TwentyOneEngine.stand(state, current)
                            }
                            // apply calls drive, which cancels this coroutine and launches a fresh
                            // one. The while check then sees isActive false, and the new worker
                            // handles the next player.
                            apply(next)
                        }
                    }
                    TwentyOnePhase.HAND_OVER -> {
                        // Publishing again clears the thinking indicator. The loop then waits for
                        // onNextHand.
                        publish(state)
                        break
                    }
                    TwentyOnePhase.GAME_OVER -> break
                }
            }
        }
    }

    // --- Публикация ---------------------------------------------------------

    private fun publish(state: TwentyOneState, thinking: Int? = null) {
        // Example: phase PLAYERS with turnIndex equal to humanIndex gives YOUR_TURN. Any
        // non-PLAYERS phase of a game that is not over gives HAND_OVER.
        val status = when {
            state.isOver -> TwentyOneStatus.FINISHED
            state.phase == TwentyOnePhase.PLAYERS && state.turnIndex == state.humanIndex ->
                TwentyOneStatus.YOUR_TURN
            state.phase == TwentyOnePhase.PLAYERS -> TwentyOneStatus.WAITING
            else -> TwentyOneStatus.HAND_OVER
        }
        _ui.value = TwentyOneUiState(
            game = state,
            status = status,
            thinkingPlayer = thinking,
            result = if (state.isOver) resultOf(state) else null,
        )
    }

    private fun resultOf(state: TwentyOneState): GameResult {
        // A human bust forces a loss whatever the counts. Otherwise 5 wins to 3 losses is a WIN,
        // and 4 to 4 is a DRAW.
        val humanWon = when {
            state.humanBusted -> false
            state.humanWins > state.humanLosses -> true
            state.humanWins < state.humanLosses -> false
            else -> null // ничья
        }
        val outcome = when (humanWon) {
            true -> GameOutcome.WIN
            false -> GameOutcome.LOSE
            null -> GameOutcome.DRAW
        }
        return GameResult(
            outcome = outcome,
            difficulty = difficulty,
            opponents = state.players.size - 1,
            rounds = state.handNumber,
            cardsTaken = state.humanWins,
            seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt(),
            counters = mapOf(StatIds.TWENTY_ONES to exactTwentyOnes),
            winnerId = when {
                state.humanBusted -> null
                state.humanWins > state.humanLosses -> state.humanIndex
                else -> bestBotId(state)
            },
        )
    }

    /** Бот с наибольшим числом побед, если он единственный с таким счётом. */
    private fun bestBotId(state: TwentyOneState): Int? {
        // Among bots with equal wins, maxByOrNull keeps the first one. With no bots the result is
        // null.
        val best = state.players
            .filter { !it.isHuman }
            .maxByOrNull { state.winsOf(it.id) } ?: return null
        // Counts every player, the human included. If the human ties the top bot, for example 4
        // wins each, atTop is 2 and there is no winner.
        val atTop = state.players.count { state.winsOf(it.id) == state.winsOf(best.id) }
        // Two bots tied at the top also make atTop 2, so no winner is returned.
        return if (atTop == 1) best.id else null
    }
}
