/*
 * Composable route for the Thousand card game that builds its view model, collects that view
 * model's UI state with lifecycle awareness and passes its feedback to sound and vibration output.
 * It hands the current result to the game-over host and draws the table, with every player action
 * routed back into the view model. The exit, finish and rules callbacks go to the caller instead.
 */
package com.pelrofen.cards_game.app.ui

import androidx.annotation.StringRes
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
import com.pelrofen.cards_game.thousand.ui.ThousandTableScreen
import com.pelrofen.cards_game.thousand.ui.ThousandViewModel

@Composable
fun ThousandGameRoute(
    @StringRes titleRes: Int,
    difficulty: Difficulty,
    botDelayMs: Long = 1800L,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
    onExit: () -> Unit,
    onFinished: (GameResult) -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The key includes the difficulty, so each difficulty keeps its own view model. The botDelayMs
    // value is only read when the initializer runs, so changing it later has no effect on an
    // existing view model.
    val viewModel: ThousandViewModel = viewModel(
        key = "thousand-${difficulty.name}",
        factory = viewModelFactory {
            initializer {
                ThousandViewModel(difficulty = difficulty, botDelayMs = botDelayMs)
            }
        }
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes this
    // route.
    val uiState by viewModel.ui.collectAsStateWithLifecycle()
    GameFeedbackEffect(
        feedback = viewModel.feedback,
        soundEnabled = soundEnabled,
        vibrationEnabled = vibrationEnabled
    )
    // Only a bot winner gets a display name; a human winner leaves it null.
    val botWinnerName = uiState.result?.winnerId
        ?.let(uiState.game.players::getOrNull)
        ?.takeIf { !it.isHuman }
        ?.let { playerName(it) }
    // The winner name is also null when winnerId falls outside the players list, because getOrNull
    // returns null.
    GameOverHost(
        gameTitle = stringResource(titleRes),
        result = uiState.result,
        winnerName = botWinnerName,
        onResults = onFinished
    )
    ThousandTableScreen(
        state = uiState,
        title = stringResource(titleRes),
        onCardTapped = viewModel::onCardTapped,
        onBid = viewModel::onBid,
        onPass = viewModel::onPass,
        onBury = viewModel::onBury,
        onChooseTrump = viewModel::onChooseTrump,
        onExit = onExit,
        onRestart = viewModel::onRestart,
        onShowRules = onShowRules,
        onNextHand = viewModel::onNextHand,
        modifier = modifier
    )
}
