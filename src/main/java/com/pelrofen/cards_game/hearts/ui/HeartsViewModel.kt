package com.pelrofen.cards_game.hearts.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.hearts.engine.HeartsBot
import com.pelrofen.cards_game.hearts.engine.HeartsEngine
import com.pelrofen.cards_game.hearts.engine.HeartsRules
import com.pelrofen.cards_game.hearts.model.HeartsPhase
import com.pelrofen.cards_game.hearts.model.HeartsState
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

/**
 * Drives a Hearts match: the bots pass and play on a delay, the human selects
 * exactly three cards to pass and plays on their own turns, and the moon tally
 * is updated each time a hand finishes.
 *
 * Pass 0 as [botDelayMs] to have bots play instantly.
 */
class HeartsViewModel(
    private val difficulty: Difficulty,
    private val random: Random = Random.Default,
    private val botDelayMs: Long = 1_800L,
) : ViewModel() {

    private var moons = 0
    private var startedAt = System.currentTimeMillis()

    // Bots pass on half the play delay.
    private val passDelayMs = botDelayMs / 2

    // Hands already folded into the moon tally, so each hand is counted once.
    private val countedHands = mutableSetOf<Int>()

    private val _ui = MutableStateFlow(HeartsUiState(HeartsEngine.newGame(difficulty, random)))
    val ui: StateFlow<HeartsUiState> = _ui.asStateFlow()

    /**
     * tryEmit never suspends; once 16 cues are waiting on a slow collector, further cues are
     * dropped.
     */
    private val _feedback = MutableSharedFlow<GameFeedback>(extraBufferCapacity = 16)
    val feedback: SharedFlow<GameFeedback> = _feedback.asSharedFlow()

    /**
     * Must stay declared above the init block; an initializer placed after it would reset to null
     * the job that drive() stores there during init.
     */
    private var worker: Job? = null

    init {
        publish(_ui.value.game)
        drive()
    }

    /** Tap a card: toggle it in the pass selection, or play it in the trick. */
    fun onCardTapped(card: Card) {
        val s = _ui.value
        val game = s.game
        if (game.phase == HeartsPhase.PASSING) {
            val selection = s.selection.toMutableSet()
            when {
                card.id in selection -> selection.remove(card.id)
                // A fourth unselected card is ignored rather than replacing one.
                selection.size < PASS_COUNT -> selection.add(card.id)
            }
            _ui.value = s.copy(selection = selection)
            return
        }
        if (game.isHumanTurn && card.id in s.playableIds) {
            apply(HeartsEngine.playCard(game, game.humanIndex, card))
        }
    }

    /** Confirm the three-card pass once exactly three cards are selected. */
    fun onPassSelected() {
        val s = _ui.value
        val game = s.game
        if (game.phase != HeartsPhase.PASSING || s.selection.size != PASS_COUNT) return
        // Keeps hand order; the selection holds only ids.
        val toPass = game.humanPlayer.hand.filter { it.id in s.selection }
        apply(HeartsEngine.choosePass(game, game.humanIndex, toPass))
    }

    /** Starts a fresh game. */
    fun onRestart() {
        worker?.cancel()
        startedAt = System.currentTimeMillis()
        moons = 0
        // Hand numbers from the new game must be able to count again.
        countedHands.clear()
        publish(HeartsEngine.newGame(difficulty, random))
        _feedback.tryEmit(GameFeedback.DEAL)
        drive()
    }

    /** Applies a new engine state, folding a scored hand into the moon tally. */
    private fun apply(next: HeartsState) {
        // add() returns false for a hand number already in the set, so a HAND_OVER state applied
        // twice adds to the moon tally only once.
        if (next.phase == HeartsPhase.HAND_OVER && countedHands.add(next.handNumber)) {
            val mine = next.lastHandPoints[next.humanIndex] ?: 0
            val others = next.lastHandPoints.filterKeys { it != next.humanIndex }.values
                .count { it == HeartsRules.MOON_PENALTY }
            // A moon counts when the human took every penalty point, so the moon rule left {human:
            // 0, others: 22, 22, 22}: with 4 players 3 == 4 - 1.
            if (mine == 0 && others == next.players.size - 1) moons++
        }
        emitFeedback(next)
        publish(next)
        drive()
    }

    /** Bots pass and bots play on a delay; the human acts on their own turns. */
    private fun drive() {
        // apply() runs inside the worker and calls back here, so this also cancels the calling
        // loop; its while check on isActive then ends it.
        worker?.cancel()
        worker = viewModelScope.launch {
            while (isActive) {
                val game = _ui.value.game
                if (game.isOver) return@launch
                when (game.phase) {
                    HeartsPhase.PASSING -> {
                        // Null once every bot has passed, so the loop stops until the human's pass
                        // goes through apply() and restarts it.
                        val pending = game.players.firstOrNull { !it.isHuman && it.id !in game.passSelections }
                            ?: return@launch // waiting on the human's own choice
                        publish(game, thinking = pending.id)
                        delay(passDelayMs)
                        val state = _ui.value.game
                        // Re-read after the delay, because a tap, restart or next hand may have
                        // changed the state meanwhile; this keeps a stale bot from passing twice.
                        if (state.phase == HeartsPhase.PASSING && pending.id !in state.passSelections) {
                            apply(
                                HeartsEngine.choosePass(
                                    state,
                                    pending.id,
                                    HeartsBot.passCards(state, pending.id, random),
                                ),
                            )
                        }
                    }
                    HeartsPhase.PLAY -> {
                        val playerId = game.turnIndex
                        if (game.player(playerId).isHuman) return@launch // waiting on the human's own choice
                        publish(game, thinking = playerId)
                        delay(botDelayMs)
                        val state = _ui.value.game
                        // Skips the move if the turn moved on during the delay.
                        if (state.phase == HeartsPhase.PLAY && state.turnIndex == playerId) {
                            apply(HeartsEngine.playCard(state, playerId, HeartsBot.chooseCard(state, playerId, random)))
                        }
                    }
                    // Stays stopped until onNextHand() deals.
                    HeartsPhase.HAND_OVER -> {
                        publish(game)
                        return@launch
                    }
                    HeartsPhase.GAME_OVER -> return@launch
                }
            }
        }
    }

    /** Recomputes the screen snapshot for this game state. */
    private fun publish(game: HeartsState, thinking: Int? = null) {
        val humanId = game.humanIndex
        val playable = if (game.phase == HeartsPhase.PASSING) {
            game.humanPlayer.hand.map { it.id }.toSet()
        } else if (game.isHumanTurn) {
            HeartsRules.legalCards(game, humanId).map { it.id }.toSet()
        } else {
            emptySet()
        }
        val prev = _ui.value
        val selection = if (game.phase == HeartsPhase.PASSING) {
            // Drop any selected ids that are no longer in the hand (defensive).
            prev.selection.filter { id -> game.humanPlayer.hand.any { it.id == id } }.toSet()
        } else {
            emptySet()
        }
        val status = when {
            game.isOver -> HeartsStatus.FINISHED
            game.phase == HeartsPhase.PASSING -> HeartsStatus.PASSING
            game.phase == HeartsPhase.HAND_OVER -> HeartsStatus.HAND_OVER
            game.isHumanTurn -> HeartsStatus.YOUR_TURN
            else -> HeartsStatus.WAITING
        }
        _ui.value = HeartsUiState(
            game = game,
            selection = selection,
            playableIds = playable,
            status = status,
            thinkingPlayer = thinking,
            result = if (game.isOver) resultOf(game) else null,
        )
    }

    /** Maps the state reached after an action to the right audio/haptic cue. */
    private fun emitFeedback(state: HeartsState) {
        when (state.phase) {
            HeartsPhase.HAND_OVER -> emitHandResult(state)
            HeartsPhase.PLAY -> {
                val last = state.discard.lastOrNull()
                _feedback.tryEmit(
                    if (last != null && HeartsRules.isPenalty(last)) GameFeedback.CARDS_TAKEN
                    else GameFeedback.CARD_PLAYED,
                )
            }
            else -> Unit
        }
        // The match result cue follows the hand or trick cue from the same state.
        if (state.isOver) _feedback.tryEmit(resultOf(state).outcome.toFeedback())
    }

    /** Picks the win/lose/bout-closed cue from the hand that just ended. */
    private fun emitHandResult(state: HeartsState) {
        val handPts = state.lastHandPoints.values
        // With no hand points recorded, no cue is sent.
        val best = handPts.minOrNull() ?: return
        val bestCount = handPts.count { it == best }
        val mine = state.lastHandPoints[state.humanIndex] ?: return
        _feedback.tryEmit(
            when {
                mine != best -> GameFeedback.LOSE
                // A unique lowest hand wins; a tie for lowest, e.g. {0, 0, 5, 21} with the human
                // on 0, gives BOUT_CLOSED.
                bestCount == 1 -> GameFeedback.WIN
                else -> GameFeedback.BOUT_CLOSED
            },
        )
    }

    /** Deals the next hand and, if the match isn't over, cues the deal. */
    fun onNextHand() {
        val game = _ui.value.game
        if (game.phase != HeartsPhase.HAND_OVER) return
        val next = HeartsEngine.nextHand(game, random)
        apply(next)
        // The deal cue comes after the cues emitted by apply(); a finished match gets only its
        // result cue.
        if (!next.isOver) _feedback.tryEmit(GameFeedback.DEAL)
    }

    private fun resultOf(game: HeartsState): GameResult {
        val myTotal = game.total(game.humanIndex)
        val best = game.players.minOf { game.total(it.id) }
        val iAmBest = myTotal == best
        val bestCount = game.players.count { game.total(it.id) == best }
        val outcome = when {
            !iAmBest -> GameOutcome.LOSE
            bestCount == 1 -> GameOutcome.WIN
            else -> GameOutcome.DRAW // shared lowest score
        }
        val opponents = game.players.size - 1
        // Integer division truncates, so 1999 ms counts as 1 second.
        val durationSeconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt()
        return GameResult(
            outcome = outcome,
            difficulty = difficulty,
            opponents = opponents,
            rounds = game.handNumber,
            cardsTaken = myTotal,
            seconds = durationSeconds,
            counters = mapOf(StatIds.MOONS to moons),
            winnerId = game.players.singleOrNull { game.total(it.id) == best }?.id,
        )
    }

    private companion object {
        /** The three cards each player passes before a hand. */
        const val PASS_COUNT = 3
    }
}
