/*
 * Runs one game of Believe for a single human against bot players and exposes it to the UI as a
 * state flow plus a stream of one-off sound or haptic cues. Human taps and bot decisions both end
 * in apply, which counts caught lies, emits cues, republishes the state and restarts the drive
 * loop. That loop keeps running reveals and bot turns on timers until a human turn or the end of
 * the game. Every state change goes through publish, which rebuilds the whole UI state from the
 * engine state.
 */
package com.pelrofen.cards_game.believe.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.cards_game.believe.engine.BelieveAction
import com.pelrofen.cards_game.believe.engine.BelieveBot
import com.pelrofen.cards_game.believe.engine.BelieveEngine
import com.pelrofen.cards_game.believe.engine.BelieveRules
import com.pelrofen.cards_game.believe.model.BelieveMove
import com.pelrofen.cards_game.believe.model.BelievePhase
import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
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

class BelieveViewModel(
    private val difficulty: Difficulty,
    private val playerCount: Int,
    private val random: Random = Random.Default,
    private val botDelayMs: Long = 1800L
) : ViewModel() {

    private val _ui = MutableStateFlow(BelieveUiState(game = newGame()))
    val ui: StateFlow<BelieveUiState> = _ui.asStateFlow()

    /**
     * tryEmit never suspends; once 16 events are buffered for a slow collector, further cues are
     * lost instead of blocking the game.
     */
    private val _feedback = MutableSharedFlow<GameFeedback>(extraBufferCapacity = 16)
    val feedback: SharedFlow<GameFeedback> = _feedback.asSharedFlow()

    /**
     * The single drive loop; each drive call cancels it before starting a new one, so no two loops
     * advance the game at once.
     */
    private var worker: Job? = null
    private var startedAt = System.currentTimeMillis()
    private var liesCaught = 0 // вы проверили соперника, и он соврал
    private var caughtLying = 0 // вас проверили и поймали на лжи

    init {
        // The initial UI state uses default fields; publishing recomputes status and selection
        // from the dealt game, and drive starts play if a bot moves first.
        publish(_ui.value.game)
        drive()
    }

    fun onCardTapped(card: Card) {
        val s = _ui.value
        val g = s.game
        if (g.phase != BelievePhase.PLAY || g.actorIndex != g.humanIndex) return
        val sel = s.selection.toMutableSet()
        when {
            card.id in sel -> sel.remove(card.id)
            // A tap on a selected card deselects it; a tap on a new card when MAX_CLAIM cards are
            // already selected does nothing.
            sel.size < BelieveRules.MAX_CLAIM -> sel.add(card.id) // нельзя выложить более трёх за раз
        }
        _ui.value = s.copy(selection = sel)
    }

    fun onPlaySelected() {
        val s = _ui.value
        val g = s.game
        val me = g.humanIndex
        if (g.phase != BelievePhase.PLAY || g.actorIndex != me || s.selection.isEmpty()) return
        val hand = g.player(me).hand
        // Cards are taken in hand order, and ids no longer in the hand are ignored.
        val cards = hand.filter { it.id in s.selection }
        apply(g, BelieveEngine.playCards(g, me, cards))
    }

    fun onBelieve() {
        val g = _ui.value.game
        if (g.phase != BelievePhase.RESPOND || g.actorIndex != g.humanIndex) return
        apply(g, BelieveEngine.believe(g, g.humanIndex))
    }

    fun onChallenge() {
        val g = _ui.value.game
        if (g.phase != BelievePhase.RESPOND || g.actorIndex != g.humanIndex) return
        apply(g, BelieveEngine.challenge(g, g.humanIndex))
    }

    fun onRestart() {
        // Cancelling first stops a pending bot move or reveal from landing on the new game.
        worker?.cancel()
        startedAt = System.currentTimeMillis()
        liesCaught = 0
        caughtLying = 0
        publish(newGame())
        _feedback.tryEmit(GameFeedback.DEAL)
        drive()
    }

    private fun newGame(): BelieveState =
        BelieveEngine.newGame(playerCount, difficulty, random)

    // --- единая точка применения хода + след событий ---

    private fun apply(prev: BelieveState, next: BelieveState) {
        trackReveal(next)
        emitFeedback(next)
        publish(next)
        // When called from inside the drive loop (a bot move), this cancels that loop and starts a
        // fresh one; the old loop sees isActive false and exits.
        drive()
    }

    private fun trackReveal(next: BelieveState) {
        val r = next.lastMove as? BelieveMove.Reveal ?: return
        val me = next.humanIndex
        // Example: the human challenges and the bot lied, so playerId is the human and liesCaught
        // rises; a bot challenges the human's false play, so lastPlayerId is the human and
        // caughtLying rises.
        if (!r.caught) return
        when {
            r.playerId == me -> liesCaught++ // вы проверили соперника — он соврал
            next.lastPlayerId == me -> caughtLying++ // вас проверили — и поймали
        }
    }

    // --- ведущий мотор: авто-проверка и ходы ботов ---

    private fun drive() {
        worker?.cancel()
        worker = viewModelScope.launch {
            while (isActive) {
                val g = _ui.value.game
                if (g.isOver) return@launch
                if (g.phase == BelievePhase.REVEAL) {
                    // Republishing clears any leftover thinking marker so the reveal is shown on
                    // its own.
                    publish(g)
                    delay(REVEAL_MS) // показать, что розыгрыш открылся
                    val again = _ui.value.game
                    // The state is read again after the pause in case a restart or other change
                    // replaced it.
                    if (again.phase == BelievePhase.REVEAL) {
                        // The reveal's own cue played when it was called; a game ending here still
                        // gets its win/lose cue. The next pass of the loop carries on from the
                        // resolved state.
                        val resolved = BelieveEngine.resolveReveal(again, random)
                        if (resolved.isOver) emitFeedback(resolved)
                        publish(resolved)
                    }
                } else if (!g.players[g.actorIndex].isHuman) {
                    val bot = g.actorIndex
                    // The thinking marker lets the UI show which bot is deciding during the delay.
                    publish(g, thinking = bot)
                    delay(botDelayMs)
                    val cur = _ui.value.game
                    // If the game ended or the turn moved during the delay, the loop re-evaluates
                    // instead of acting for a stale player.
                    if (cur.isOver || cur.actorIndex != bot) continue
                    val action = BelieveBot.decide(cur, bot, random)
                    apply(cur, botMove(cur, bot, action))
                } else {
                    return@launch // ход игрока — ждём UI
                }
            }
        }
    }

    private fun botMove(g: BelieveState, bot: Int, action: BelieveAction): BelieveState = when (action) {
        is BelieveAction.Play -> BelieveEngine.playCards(g, bot, action.cards)
        BelieveAction.Believe -> BelieveEngine.believe(g, bot)
        BelieveAction.Challenge -> BelieveEngine.challenge(g, bot)
    }

    // --- представление ---

    private fun publish(g: BelieveState, thinking: Int? = null) {
        // Keeps only selected ids still in the human's hand, and empties the selection outside the
        // human's own play turn.
        val sel = _ui.value.selection
            .filter { id -> g.player(g.humanIndex).hand.any { it.id == id } }
            .toMutableSet().also { s ->
                if (g.phase != BelievePhase.PLAY || g.actorIndex != g.humanIndex) s.clear()
            }
        _ui.value = BelieveUiState(
            game = g,
            selection = sel,
            status = statusOf(g),
            thinkingPlayer = thinking,
            result = if (g.isOver) resultOf(g) else null
        )
    }

    private fun statusOf(g: BelieveState): BelieveStatus = when {
        g.isOver -> BelieveStatus.FINISHED
        // Checked before the actor test, so a reveal shows as REVEAL even when the human is the
        // actor.
        g.phase == BelievePhase.REVEAL -> BelieveStatus.REVEAL
        g.actorIndex != g.humanIndex -> BelieveStatus.WAITING
        g.phase == BelievePhase.PLAY -> BelieveStatus.YOUR_PLAY
        else -> BelieveStatus.YOUR_RESPONSE
    }

    private fun emitFeedback(g: BelieveState) {
        when (val m = g.lastMove) {
            is BelieveMove.Play -> _feedback.tryEmit(GameFeedback.CARD_PLAYED)
            is BelieveMove.Believe -> _feedback.tryEmit(GameFeedback.BOUT_CLOSED)
            is BelieveMove.Reveal -> _feedback.tryEmit(
                if (m.caught) GameFeedback.CARDS_TAKEN else GameFeedback.CARD_BEATEN
            )
            null -> {}
        }
        // A game-ending move gets two cues: the move's own cue, then the win, lose or draw cue.
        if (g.isOver) _feedback.tryEmit(resultOf(g).outcome.toFeedback())
    }

    private fun resultOf(g: BelieveState): GameResult {
        val winner = g.winnerId
        val outcome = when {
            // A null winner is treated as a draw.
            winner == null -> GameOutcome.DRAW
            winner == g.humanIndex -> GameOutcome.WIN
            else -> GameOutcome.LOSE
        }
        return GameResult(
            outcome = outcome,
            difficulty = difficulty,
            opponents = g.players.size - 1,
            rounds = g.rounds,
            cardsTaken = g.humanPlayer.cardCount,
            seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt(),
            counters = mapOf(
                StatIds.LIES_CAUGHT to liesCaught, // вы уличили соперника во лжи
                StatIds.CAUGHT_LYING to caughtLying, // соперники поймали вашу ложь
                StatIds.CLEAN_WINS to if (winner == g.humanIndex && caughtLying == 0) 1 else 0
            ),
            winnerId = winner
        )
    }

    private companion object {
        /**
         * Shown before resolveReveal runs; botDelayMs plays the same role for bot turns.
         */
        const val REVEAL_MS = 1700L // пауза на показ открытия до автопроверки
    }
}
