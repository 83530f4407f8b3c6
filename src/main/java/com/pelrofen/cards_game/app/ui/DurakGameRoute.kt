/*
 * Hosts one Durak match: gets a view model for the chosen variant, difficulty and player count,
 * observes its UI state, and wires that state and the model's actions into the table screen. Sound
 * and vibration follow the settings, and the game-over host names the winner only when a bot won.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.pelrofen.cards_game.app.feedback.GameFeedbackEffect
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.ui.GameOverHost
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.durak.model.DurakVariant
import com.pelrofen.cards_game.durak.ui.DurakTableScreen
import com.pelrofen.cards_game.durak.ui.DurakViewModel

@Composable
fun DurakGameRoute(
    variant: DurakVariant,
    titleRes: Int,
    difficulty: Difficulty,
    botDelayMs: Long = 1_800L,
    playerCount: Int,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
    onExit: () -> Unit,
    onFinished: (GameResult) -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key joins variant, difficulty and player count, so changing any of them creates a
    // separate view model, while the same three reuse the existing one. A different botDelayMs
    // alone does not create a new one.
    val vm: DurakViewModel = viewModel(
        key = "${variant.name}-${difficulty.name}-$playerCount",
        factory = viewModelFactory {
            initializer { DurakViewModel(difficulty = difficulty, playerCount = playerCount, variant = variant, botDelayMs = botDelayMs) }
        },
    )
    // Collection pauses while the lifecycle is below STARTED.
    val ui by vm.ui.collectAsStateWithLifecycle()

    GameFeedbackEffect(vm.feedback, soundEnabled, vibrationEnabled)

    // winnerId indexes players. An out-of-range id or a human winner leaves botWinner null, so no
    // winner name is passed.
    val botWinner = ui.result?.winnerId?.let { ui.game.players.getOrNull(it) }?.takeIf { !it.isHuman }
    GameOverHost(
        gameTitle = stringResource(titleRes),
        result = ui.result,
        winnerName = botWinner?.let { playerName(it) },
        onResults = onFinished,
    )

    DurakTableScreen(
        state = ui,
        title = stringResource(titleRes),
        onCardTapped = vm::onCardTapped,
        onChooseDefense = vm::onChooseDefense,
        onChooseTransfer = vm::onChooseTransfer,
        onCancelTransferChoice = vm::onCancelTransferChoice,
        onBeat = vm::onBeat,
        onTake = vm::onTake,
        onExit = onExit,
        onRestart = vm::onRestart,
        onShowRules = onShowRules,
        modifier = modifier,
    )
}
