/*
 * Bridges the Durak engine to a screen: it holds the current game in a state flow, applies the
 * human's taps as engine moves, and runs bot turns in a coroutine loop. Every move goes through
 * applyMove, which emits a sound or haptic cue, republishes the UI state, may schedule a delayed
 * deal cue and restarts the driver loop. publish derives playable cards, the status banner and the
 * final result from the engine state. The worker and dealCue jobs are the only background work;
 * restart cancels both before starting a new game.
 */
package com.pelrofen.cards_game.durak.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.SeatPosition
import com.pelrofen.cards_game.durak.engine.BotAction
import com.pelrofen.cards_game.durak.engine.BotBrain
import com.pelrofen.cards_game.durak.engine.DurakEngine
import com.pelrofen.cards_game.durak.engine.DurakRules
import com.pelrofen.cards_game.durak.model.DurakMove
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakState
import com.pelrofen.cards_game.durak.model.DurakVariant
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
 * botDelayMs is the pause before each bot decision; with the default 1800 ms, the auto-pass pause
 * below works out to 1800 * 6 / 10 = 1080 ms.
 */
class DurakViewModel(
    private val difficulty: Difficulty,
    private val playerCount: Int,
    private val variant: DurakVariant = DurakVariant.CLASSIC,
    private val random: Random = Random.Default,
    private val botDelayMs: Long = 1_800L,
) : ViewModel() {

    /** Pause before an automatic pass when the active player has nothing to throw in. */
    private val autoBeatMs: Long = botDelayMs * 6 / 10

    /**
     * Starts with a bare state whose derived fields are filled in by the publish call in init.
     */
    private val _ui = MutableStateFlow(DurakUiState(game = newGame()))
    val ui: StateFlow<DurakUiState> = _ui.asStateFlow()

    /**
     * The spare buffer lets tryEmit return without suspending; with no collector the cues are
     * simply discarded, since nothing is replayed.
     */
    private val _feedback = MutableSharedFlow<GameFeedback>(extraBufferCapacity = 16)
    val feedback: SharedFlow<GameFeedback> = _feedback.asSharedFlow()

    /**
     * At most one driver loop runs; drive cancels the previous one before launching.
     */
    private var worker: Job? = null
    private var dealCue: Job? = null
    /**
     * Reset on restart and read by resultOf to report the game length in seconds.
     */
    private var startedAt = System.currentTimeMillis()

    init {
        publish(_ui.value.game)
        // Starts bots immediately in case a bot holds the first move.
        drive()
    }

    // ---- Human actions ----------------------------------------------------

    fun onCardTapped(card: Card) {
        val s = _ui.value
        val game = s.game
        if (!game.isHumanTurn) return
        // playableIds is only non-empty on the human's turn, so this also rejects taps in phases
        // where the human has nothing legal.
        if (card.id !in s.playableIds) return
        val you = game.humanIndex

        val next = when (game.phase) {
            DurakPhase.ATTACK, DurakPhase.PODKID, DurakPhase.TAKE_PENDING ->
                DurakEngine.playAttack(game, you, card)
            DurakPhase.DEFEND -> {
                // A defender may be able to pass the attack on with the same card it could beat
                // with; both checks are needed to detect that ambiguity.
                val canTransfer = DurakRules.transferOptions(game, you).contains(card)
                val target = DurakRules.firstUnbeaten(game)
                val canDefend = target != null && DurakRules.defenseOptions(game, you, target).contains(card)
                // Only a card that can do both asks. Returns without applying a move: the game is
                // unchanged until one of the choice handlers runs.
                if (canTransfer && canDefend) {
                    // Ask which move it is (defend to beat, or transfer).
                    _ui.value = s.copy(pendingTransferChoice = card)
                    return
                }
                // When transfer is the only option it is applied; otherwise the card is played as
                // a defense against the first unbeaten attack card.
                if (canTransfer) DurakEngine.transfer(game, you, card) else DurakEngine.playDefense(game, you, card)
            }
            DurakPhase.GAME_OVER -> return
        }
        // The pre-move state is passed so applyMove can compare decks and find which seat a taken
        // pile leaves through.
        applyMove(game, next)
    }

    /** Resolves the defend-vs-transfer ambiguity: pressed the defend button. */
    fun onChooseDefense() = resolveTransferChoice(transfer = false)

    /** Resolves the defend-vs-transfer ambiguity: pressed the transfer button. */
    fun onChooseTransfer() = resolveTransferChoice(transfer = true)

    /**
     * Closes the choice dialog without touching the game; the same card can be tapped again.
     */
    fun onCancelTransferChoice() {
        _ui.value = _ui.value.copy(pendingTransferChoice = null)
    }

    private fun resolveTransferChoice(transfer: Boolean) {
        val s = _ui.value
        val game = s.game
        // No pending card means the dialog was already resolved or cancelled, so nothing happens.
        val card = s.pendingTransferChoice ?: return
        val you = game.humanIndex
        // Revalidate — state may have moved on while the dialog was open.
        val stillLegal = game.phase == DurakPhase.DEFEND &&
            game.defenderIndex == you &&
            if (transfer) {
                DurakRules.transferOptions(game, you).contains(card)
            } else {
                val target = DurakRules.firstUnbeaten(game)
                target != null && DurakRules.defenseOptions(game, you, target).contains(card)
            }
        // A choice that is no longer legal is dropped silently rather than applied.
        if (!stillLegal) {
            _ui.value = s.copy(pendingTransferChoice = null)
            return
        }
        val move = if (transfer) DurakEngine.transfer(game, you, card) else DurakEngine.playDefense(game, you, card)
        applyMove(game, move)
    }

    fun onBeat() {
        val game = _ui.value.game
        // Passing is only offered in the throw-in phases, and only while the human could still add
        // a card.
        val canThrow = game.phase == DurakPhase.PODKID || game.phase == DurakPhase.TAKE_PENDING
        if (!canThrow || !DurakRules.canThrowIn(game, game.humanIndex)) return
        applyMove(game, DurakEngine.pass(game, game.humanIndex))
    }

    fun onTake() {
        val game = _ui.value.game
        // Only the human defender can take, and only while defending.
        if (game.phase != DurakPhase.DEFEND || game.defenderIndex != game.humanIndex) return
        applyMove(game, DurakEngine.take(game, game.humanIndex))
    }

    fun onRestart() {
        // Both jobs are cancelled first so a stale loop or cue cannot act on the new game.
        worker?.cancel()
        dealCue?.cancel()
        startedAt = System.currentTimeMillis()
        publish(newGame())
        _feedback.tryEmit(GameFeedback.DEAL)
        drive()
    }

    // ---- Engine driver ----------------------------------------------------

    private fun newGame(): DurakState =
        DurakEngine.newGame(playerCount, difficulty, random, variant)

    /**
     * The order matters: feedback and the exit seat are computed from the move just made, then the
     * state is published, then bots resume. When called from inside the driver loop, drive cancels
     * that same coroutine, whose while (isActive) check then ends it while the new loop takes
     * over.
     */
    private fun applyMove(previous: DurakState, next: DurakState) {
        emitFeedback(next)
        publish(next, tableExitSeat = exitSeat(previous, next))
        scheduleDealCue(previous, next)
        drive()
    }

    /**
     * Plays the deal cue shortly after a move that drew cards from the deck or took the trump,
     * unless the game is over.
     */
    private fun scheduleDealCue(previous: DurakState, next: DurakState) {
        // Cancelling first means a burst of quick moves yields one cue, timed from the latest
        // move.
        dealCue?.cancel()
        // For example, a deck going from 10 to 8 cards after a bout counts as a deal, as does the
        // trump being taken for the first time.
        val dealt = next.deck.size < previous.deck.size ||
            (!previous.trumpTaken && next.trumpTaken)
        if (!dealt || next.isOver) return
        dealCue = viewModelScope.launch {
            delay(DEAL_CUE_DELAY_MS)
            _feedback.tryEmit(GameFeedback.DEAL)
        }
    }

    /**
     * Runs bot turns until it's the human's move or the game ends. In the throw-in phases, when
     * the active player has nothing to add, it passes for them after a short pause.
     */
    private fun drive() {
        worker?.cancel()
        worker = viewModelScope.launch {
            while (isActive) {
                val game = _ui.value.game
                if (game.isOver) return@launch

                val throwIn = game.phase == DurakPhase.PODKID ||
                    game.phase == DurakPhase.TAKE_PENDING
                val actor = game.activePlayerIndex

                // Checks the active player, human or bot, so the human is never asked to tap a
                // pass with nothing to throw.
                if (throwIn && DurakRules.attackOptions(game, actor).isEmpty()) {
                    // Nothing to add — let the bout resolve without a tap.
                    delay(autoBeatMs)
                    // Re-read after the pause: a tap may have changed the game in the meantime.
                    val latest = _ui.value.game
                    val stillThrowIn = latest.phase == DurakPhase.PODKID ||
                        latest.phase == DurakPhase.TAKE_PENDING
                    if (!latest.isOver && stillThrowIn) {
                        applyMove(latest, DurakEngine.pass(latest, latest.activePlayerIndex))
                    }
                    // Loops back to re-examine the new state instead of deciding on the old one.
                    continue
                }

                // Leaves the loop on the human's turn; the next human action calls drive again.
                if (game.players[actor].isHuman) return@launch

                // A bot to move: show whose turn it is, pause, then decide.
                publish(game, thinking = actor, tableExitSeat = _ui.value.tableExitSeat)
                delay(botDelayMs)

                val pondered = _ui.value.game
                // Skips the decision if the game ended or the turn moved to someone else during
                // the pause.
                if (pondered.isOver || pondered.activePlayerIndex != actor) continue
                val action = BotBrain.decide(pondered, actor, random)
                applyMove(pondered, botMove(pondered, actor, action))
            }
        }
    }

    private fun botMove(state: DurakState, actor: Int, action: BotAction): DurakState =
        when (action) {
            is BotAction.Attack -> DurakEngine.playAttack(state, actor, action.card)
            is BotAction.Defend -> DurakEngine.playDefense(state, actor, action.card)
            is BotAction.Transfer -> DurakEngine.transfer(state, actor, action.card)
            BotAction.Beat -> DurakEngine.pass(state, actor)
            BotAction.Take -> DurakEngine.take(state, actor)
        }

    // ---- Presentation -----------------------------------------------------

    private fun publish(
        game: DurakState,
        thinking: Int? = null,
        tableExitSeat: SeatPosition? = null,
    ) {
        // Playable cards are computed only for the human's turn; otherwise the set is empty.
        val playable = if (game.isHumanTurn) {
            DurakRules.playableCards(game, game.humanIndex).map { it.id }.toSet()
        } else {
            emptySet()
        }
        // pendingTransferChoice is not carried over, so any open defend-or-transfer dialog closes
        // whenever a new state is published.
        _ui.value = DurakUiState(
            game = game,
            playableIds = playable,
            status = statusOf(game),
            thinkingPlayer = thinking,
            tableExitSeat = tableExitSeat,
            result = if (game.isOver) resultOf(game) else null,
        )
    }

    /**
     * Branches are checked in order, so a finished game shows FINISHED whatever its phase, and a
     * human attacker with an empty deck sees ENDGAME instead of YOUR_ATTACK.
     */
    private fun statusOf(game: DurakState): DurakStatus = when {
        game.isOver -> DurakStatus.FINISHED
        game.phase == DurakPhase.DEFEND && game.defenderIndex == game.humanIndex ->
            DurakStatus.YOUR_DEFEND
        game.phase == DurakPhase.ATTACK && game.attackerIndex == game.humanIndex ->
            if (game.deck.isEmpty()) DurakStatus.ENDGAME else DurakStatus.YOUR_ATTACK
        game.phase == DurakPhase.TAKE_PENDING -> when {
            // Being able to throw in outranks being the defender waiting for the take.
            DurakRules.canThrowIn(game, game.humanIndex) -> DurakStatus.YOUR_TAKE_THROW
            game.defenderIndex == game.humanIndex -> DurakStatus.WAITING_TAKE
            else -> DurakStatus.OPPONENT_TURN
        }
        game.phase == DurakPhase.PODKID ->
            if (DurakRules.canThrowIn(game, game.humanIndex)) DurakStatus.YOUR_PODKID
            else DurakStatus.OPPONENT_TURN
        else -> DurakStatus.OPPONENT_TURN
    }

    /** When a take empties the table, the cards leave through the defender's seat. */
    private fun exitSeat(previous: DurakState, next: DurakState): SeatPosition? =
        if (next.lastMove is DurakMove.Take) previous.players[previous.defenderIndex].seat else null

    /**
     * The move cue comes first, then the win, lose or draw cue if this move ended the game.
     */
    private fun emitFeedback(state: DurakState) {
        when (state.lastMove) {
            is DurakMove.Attack -> _feedback.tryEmit(GameFeedback.CARD_PLAYED)
            is DurakMove.Defend, is DurakMove.Transfer ->
                _feedback.tryEmit(GameFeedback.CARD_BEATEN)
            is DurakMove.Take -> _feedback.tryEmit(GameFeedback.CARDS_TAKEN)
            is DurakMove.TakePending -> _feedback.tryEmit(GameFeedback.CARDS_TAKEN)
            is DurakMove.Beat -> _feedback.tryEmit(GameFeedback.BOUT_CLOSED)
            is DurakMove.Pass, null -> Unit
        }
        if (state.isOver) {
            _feedback.tryEmit(resultOf(state).outcome.toFeedback())
        }
    }

    private fun resultOf(game: DurakState): GameResult {
        val you = game.humanIndex
        // A player with no entry counts as having taken 0 cards.
        val taken = game.cardsTaken[you] ?: 0
        val lost = game.loserId == you
        // With no loser recorded, an empty hand for the human counts as a win and any other hand
        // as a draw.
        val outcome = when {
            game.loserId == you -> GameOutcome.LOSE
            game.loserId != null -> GameOutcome.WIN   // an opponent is left holding the fool
            game.humanPlayer.hand.isEmpty() -> GameOutcome.WIN
            else -> GameOutcome.DRAW
        }
        return GameResult(
            outcome = outcome,
            difficulty = difficulty,
            opponents = playerCount - 1,
            rounds = game.boutNumber,
            cardsTaken = taken,
            seconds = ((System.currentTimeMillis() - startedAt) / 1000).toInt(),
            counters = buildMap {
                put(StatIds.CARDS_TAKEN, taken)
                // A dry win needs both conditions: not losing and taking no cards, e.g. taken = 0
                // with loserId on an opponent gives 1, while taken = 3 gives 0.
                put(StatIds.DRY_WINS, if (!lost && taken == 0) 1 else 0)
            },
        )
    }

    companion object {
        /**
         * Short gap so the deal cue follows the move's own cue rather than overlapping it.
         */
        private const val DEAL_CUE_DELAY_MS = 220L
    }
}
