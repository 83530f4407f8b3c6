/*
 * Holds a Thousand card game for one human seat against bot seats and turns each new engine state
 * into a screen state. Human taps and button presses are checked against the current phase and
 * seat, then passed to the engine. Every resulting state goes through the same path: emit feedback
 * sounds, publish a recomputed UI state, then restart the bot loop. The bot loop is one
 * cancellable coroutine held in `worker`. It keeps making moves for non-human seats after a delay,
 * and it stops when the human must act, a hand ends or the game is over.
 */
package com.pelrofen.cards_game.thousand.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.thousand.engine.ThousandBot
import com.pelrofen.cards_game.thousand.engine.ThousandEngine
import com.pelrofen.cards_game.thousand.engine.ThousandRules
import com.pelrofen.cards_game.thousand.model.ThousandEvent
import com.pelrofen.cards_game.thousand.model.ThousandPhase
import com.pelrofen.cards_game.thousand.model.ThousandState
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single source of truth for a Thousand ("Тисяча") game. Exposes a
 * [ThousandUiState] to render from and [feedback] events for juice.
 * Bot seats bid/discard/play on a cancellable loop.
 */
class ThousandViewModel(
    private val difficulty: Difficulty,
    private val random: Random = Random.Default,
    private val botDelayMs: Long = 1800L,
) : ViewModel() {

    /**
     * The first game is dealt here. `selection`, `playableIds` and `status` are only filled once
     * `init` calls `publish`.
     */
    private val _ui = MutableStateFlow(
        ThousandUiState(game = ThousandEngine.newGame(difficulty, random)),
    )
    val ui: StateFlow<ThousandUiState> = _ui.asStateFlow()

    /** Non-blocking feedback events to play as juice. */
    private val _feedback = MutableSharedFlow<GameFeedback>(extraBufferCapacity = 16)
    /**
     * With no replay, events emitted while nothing is collecting are dropped. When collectors are
     * behind by more than 16 events, `tryEmit` returns false and the event is lost instead of
     * suspending the caller.
     */
    val feedback: SharedFlow<GameFeedback> = _feedback.asSharedFlow()

    /**
     * At most one bot loop runs at a time, because `drive` cancels this job before launching a new
     * one.
     */
    private var worker: Job? = null
    /**
     * Used only for the `seconds` field of `resultOf`, and reset by `onRestart`.
     */
    private var startedAt = System.currentTimeMillis()

    /**
     * `publish` comes first so the derived fields exist before the bot loop reads `_ui`.
     */
    init {
        publish(_ui.value.game)
        drive()
    }

    /** The human tapped a card. */
    fun onCardTapped(card: Card) {
        val s = _ui.value
        val game = s.game
        when {
            // Discard phase: toggle selection of up to three cards —
            // only the contractor (the bidder) buries, not a defender.
            game.phase == ThousandPhase.DISCARD && game.contractor == game.humanIndex -> {
                val next = s.selection.toMutableSet()
                if (next.contains(card.id)) next.remove(card.id)
                else if (next.size < 3) next.add(card.id)
                _ui.value = s.copy(selection = next)
            }
            // Taps on cards outside `playableIds` do nothing. This also covers any tap while it is
            // not the human's turn, because `publish` leaves that set empty then.
            game.isHumanTurn && s.playableIds.contains(card.id) ->
                apply(ThousandEngine.playCard(game, game.humanIndex, card))
        }
    }

    /** The human raised the bid. */
    fun onBid() {
        val game = _ui.value.game
        if (game.phase != ThousandPhase.BIDDING || game.turnIndex != game.humanIndex) return
        // When no higher bid is allowed, the call is silently ignored. The human can then only
        // pass.
        if (!ThousandRules.canRaise(game.currentBid)) return
        apply(ThousandEngine.placeBid(game, game.humanIndex, ThousandRules.nextBid(game.currentBid), random))
    }

    /** The human passed on the bidding. */
    fun onPass() {
        val game = _ui.value.game
        if (game.phase != ThousandPhase.BIDDING || game.turnIndex != game.humanIndex) return
        apply(ThousandEngine.passBid(game, game.humanIndex, random))
    }

    /** The contractor buries their three selected cards. */
    fun onBury() {
        val s = _ui.value
        val game = s.game
        if (game.phase != ThousandPhase.DISCARD || game.contractor != game.humanIndex) return
        // Burying needs exactly three cards, so a partial selection leaves the phase unchanged.
        if (s.selection.size != 3) return
        val cards = game.humanPlayer.hand.filter { it.id in s.selection }
        apply(ThousandEngine.bury(game, game.humanIndex, cards))
    }

    /** The contractor picks a trump suit. */
    fun onChooseTrump(suit: Suit) {
        val game = _ui.value.game
        if (game.phase != ThousandPhase.TRUMP || game.contractor != game.humanIndex) return
        apply(ThousandEngine.chooseTrump(game, game.humanIndex, suit))
    }

    /** Deal the next hand of a multi-hand game. */
    fun onNextHand() {
        val game = _ui.value.game
        if (game.phase != ThousandPhase.HAND_OVER) return
        val state = ThousandEngine.nextHand(game, random)
        apply(state)
        // The deal sound is skipped when `nextHand` ended the whole game. In that case `apply` has
        // already emitted the outcome.
        if (!state.isOver) _feedback.tryEmit(GameFeedback.DEAL)
    }

    /** Start a fresh game at the same difficulty. */
    fun onRestart() {
        // Cancelling first stops a sleeping bot move from applying to the old game. `drive` then
        // launches a loop for the new one.
        worker?.cancel()
        startedAt = System.currentTimeMillis()
        publish(ThousandEngine.newGame(difficulty, random))
        _feedback.tryEmit(GameFeedback.DEAL)
        drive()
    }

    // region internals

    private fun apply(next: ThousandState) {
        emitFeedback(next)
        publish(next)
        drive()
    }

    /**
     * Drive all non-human seats (bid / discard / play) until it's the human's
     * turn or the game ends.
     */
    private fun drive() {
        worker?.cancel()
        // When a bot move calls `apply`, that call reaches `drive`, which cancels the very job it
        // runs in and starts a fresh one. The old loop ends at its next `isActive` check, so each
        // bot move effectively hands control to a new coroutine.
        worker = viewModelScope.launch {
            while (isActive) {
                val game = _ui.value.game
                if (game.isOver) return@launch
                when (game.phase) {
                    ThousandPhase.BIDDING -> {
                        val seat = game.turnIndex
                        if (seat == game.humanIndex) return@launch // the human bids — sync
                        // The acting seat is published as `thinking` during the delay, so the
                        // screen can show who is about to move.
                        publish(game, thinking = seat)
                        delay(botDelayMs)
                        // After the delay, the state is read again. The move is made only if the
                        // same phase and seat are still current; otherwise this pass does nothing
                        // and the loop checks again.
                        val cur = _ui.value.game
                        if (cur.phase == ThousandPhase.BIDDING && cur.turnIndex == seat) {
                            apply(
                                if (ThousandBot.shouldBid(cur, seat)) {
                                    ThousandEngine.placeBid(
                                        cur, seat, ThousandRules.nextBid(cur.currentBid), random,
                                    )
                                } else {
                                    ThousandEngine.passBid(cur, seat, random)
                                },
                            )
                        }
                    }

                    ThousandPhase.DISCARD -> {
                        // Without a contractor the loop stops, and no bot buries.
                        val contractor = game.contractor ?: return@launch
                        if (contractor == game.humanIndex) return@launch // the human buries — sync
                        publish(game, thinking = contractor)
                        delay(botDelayMs)
                        val cur = _ui.value.game
                        if (cur.phase == ThousandPhase.DISCARD && cur.contractor == contractor) {
                            apply(
                                ThousandEngine.bury(
                                    cur, contractor, ThousandBot.buryCards(cur, contractor),
                                ),
                            )
                        }
                    }

                    ThousandPhase.TRUMP -> {
                        val contractor = game.contractor ?: return@launch
                        if (contractor == game.humanIndex) return@launch // the human chooses — sync
                        publish(game, thinking = contractor)
                        delay(botDelayMs)
                        val cur = _ui.value.game
                        if (cur.phase == ThousandPhase.TRUMP && cur.contractor == contractor) {
                            apply(
                                ThousandEngine.chooseTrump(
                                    cur, contractor, ThousandBot.chooseTrump(cur, contractor),
                                ),
                            )
                        }
                    }

                    ThousandPhase.PLAY -> {
                        val seat = game.turnIndex
                        if (seat == game.humanIndex) return@launch // the human plays — sync
                        publish(game, thinking = seat)
                        delay(botDelayMs)
                        val cur = _ui.value.game
                        if (cur.phase == ThousandPhase.PLAY && cur.turnIndex == seat) {
                            apply(
                                ThousandEngine.playCard(
                                    cur, seat, ThousandBot.chooseCard(cur, seat, random),
                                ),
                            )
                        }
                    }

                    // The final hand state is published with `thinking` cleared, and the loop
                    // stops until `onNextHand` is called.
                    ThousandPhase.HAND_OVER -> { publish(game); return@launch }
                    ThousandPhase.GAME_OVER -> return@launch
                }
            }
        }
    }

    /**
     * Every UI field is rebuilt from `game` alone, except `selection`, which carries over from the
     * previous UI state. Because `thinking` defaults to null, any ordinary publish clears the bot
     * indicator.
     */
    private fun publish(game: ThousandState, thinking: Int? = null) {
        val humanIndex = game.humanIndex
        val humanBuries = game.phase == ThousandPhase.DISCARD && game.contractor == humanIndex
        val playable: Set<String> = when {
            // During the human's burial, every card in hand is tappable. Legal-play rules do not
            // apply to a discard.
            humanBuries -> game.humanPlayer.hand.map { it.id }.toSet() // buries are free choice
            game.isHumanTurn -> ThousandEngine.legalCards(game, humanIndex).map { it.id }.toSet()
            else -> emptySet()
        }
        val selection = if (humanBuries) {
            // Drop stale picks once the hand has advanced.
            _ui.value.selection.filter { id -> game.humanPlayer.hand.any { it.id == id } }.toSet()
        } else {
            emptySet()
        }
        // Seats are checked differently by phase: bidding and play use `turnIndex`, while discard
        // and trump use `contractor`. For example, TRUMP with a bot contractor gives WAITING. Any
        // phase not listed, such as HAND_OVER on a game that is not over, falls to HAND_OVER.
        val status = when {
            game.isOver -> ThousandStatus.FINISHED
            game.phase == ThousandPhase.BIDDING ->
                if (game.turnIndex == humanIndex) ThousandStatus.BIDDING else ThousandStatus.WAITING
            game.phase == ThousandPhase.DISCARD ->
                if (game.contractor == humanIndex) ThousandStatus.DISCARD else ThousandStatus.WAITING
            game.phase == ThousandPhase.TRUMP ->
                if (game.contractor == humanIndex) ThousandStatus.TRUMP else ThousandStatus.WAITING
            game.phase == ThousandPhase.PLAY ->
                if (game.turnIndex == humanIndex) ThousandStatus.YOUR_TURN else ThousandStatus.WAITING
            else -> ThousandStatus.HAND_OVER
        }
        // The result exists only once the game is over, and it is recomputed on each publish after
        // that.
        val result = if (game.isOver) resultOf(game) else null
        _ui.value = ThousandUiState(game, selection, playable, status, thinking, result)
    }

    /** Non-blocking feedback for a state transition. */
    private fun emitFeedback(state: ThousandState) {
        // A finished hand gets a standing sound instead of a per-event sound. When the game is
        // over, the outcome sound is added below.
        if (state.phase == ThousandPhase.HAND_OVER) {
            emitHandResult(state)
        } else if (!state.isOver) {
            when (state.lastEvent) {
                is ThousandEvent.Bid -> _feedback.tryEmit(GameFeedback.CARD_PLAYED)
                is ThousandEvent.Marriage -> _feedback.tryEmit(GameFeedback.CARD_BEATEN)
                is ThousandEvent.Trick ->
                    _feedback.tryEmit(
                        if (state.lastEvent.points >= 10) {
                            GameFeedback.CARDS_TAKEN
                        } else {
                            GameFeedback.CARD_PLAYED
                        },
                    )
                else -> Unit
            }
        }
        if (state.isOver) _feedback.tryEmit(resultOf(state).outcome.toFeedback())
    }

    /** Feedback for the human's standing in the hand just finished. */
    private fun emitHandResult(state: ThousandState) {
        // Empty hand scores, or no entry for the human, emit nothing. For example, with scores
        // {0:60, 1:60, 2:30} and human seat 0, top is 60 and atTop is 2, so the result is
        // BOUT_CLOSED.
        val top = state.lastHandScores.values.maxOrNull() ?: return
        val atTop = state.lastHandScores.values.count { it == top }
        val mine = state.lastHandScores[state.humanIndex] ?: return
        _feedback.tryEmit(
            when {
                mine != top -> GameFeedback.LOSE
                atTop == 1 -> GameFeedback.WIN // alone at the top
                else -> GameFeedback.BOUT_CLOSED // tied for the top
            },
        )
    }

    /**
     * This applies the same top-score rule as `emitHandResult`, but to cumulative game scores. A
     * shared top gives DRAW.
     */
    private fun resultOf(game: ThousandState): GameResult {
        val humanScore = game.score(game.humanIndex)
        val top = game.players.maxOf { game.score(it.id) }
        val atTop = game.players.count { game.score(it.id) == top }
        val outcome = when {
            humanScore != top -> GameOutcome.LOSE
            atTop == 1 -> GameOutcome.WIN
            else -> GameOutcome.DRAW // tied on points
        }
        // `cardsTaken` holds the human's total score. `seconds` is truncated to whole seconds.
        // `winnerId` is null whenever more than one player shares the top score, because
        // `singleOrNull` rejects a tie.
        return GameResult(
            outcome = outcome,
            difficulty = difficulty,
            opponents = game.players.size - 1,
            rounds = game.handNumber,
            cardsTaken = humanScore,
            seconds = ((System.currentTimeMillis() - startedAt) / 1000L).toInt(),
            winnerId = game.players.filter { game.score(it.id) == top }.singleOrNull()?.id,
        )
    }

    // endregion
}
