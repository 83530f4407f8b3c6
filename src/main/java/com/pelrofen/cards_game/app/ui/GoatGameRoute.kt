/*
 * Hosts a Goat card game in Compose by getting a GoatViewModel scoped to the chosen difficulty,
 * observing its UI state and passing that state to the game-over host and the table screen. Card
 * taps and restarts go back to the view model, while exit, rules and finish events go to the
 * caller.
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
import com.pelrofen.cards_game.goat.ui.GoatTableScreen
import com.pelrofen.cards_game.goat.ui.GoatViewModel

@Composable
fun GoatGameRoute(
    titleRes: Int,
    difficulty: Difficulty,
    botDelayMs: Long = 1800L,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
    onExit: () -> Unit,
    onFinished: (GameResult) -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying by difficulty gives each difficulty its own view model; returning with the same
    // difficulty reuses it, so the initializer and its botDelayMs apply only on first creation.
    val sessionKey = "goat-${difficulty.name}"
    val viewModel = viewModel<GoatViewModel>(
        key = sessionKey,
        factory = viewModelFactory {
            initializer { GoatViewModel(difficulty, botDelayMs = botDelayMs) }
        },
    )
    val state by viewModel.ui.collectAsStateWithLifecycle()
    GameFeedbackEffect(viewModel.feedback, soundEnabled, vibrationEnabled)
    // Winner name is only passed when a bot won the round
    val botWinnerName = state.result?.winnerId?.let { id ->
        val player = state.game.players.getOrNull(id)
        player?.takeIf { !it.isHuman }?.let { playerName(it) }
    }
    GameOverHost(stringResource(titleRes), state.result, botWinnerName, onFinished)
    GoatTableScreen(
        state = state,
        title = stringResource(titleRes),
        onCardTapped = viewModel::onCardTapped,
        onExit = onExit,
        onRestart = viewModel::onRestart,
        onShowRules = onShowRules,
        modifier = modifier,
    )
}
