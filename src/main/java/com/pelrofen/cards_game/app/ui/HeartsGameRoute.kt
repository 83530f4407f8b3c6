/*
 * Hosts a Hearts game. It gets a view model for the chosen difficulty, collects its UI state, and
 * plays sound and vibration feedback from it. It also shows the game-over overlay and hands the
 * state and view-model callbacks to the table screen.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pelrofen.cards_game.app.feedback.GameFeedbackEffect
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.ui.GameOverHost
import com.pelrofen.cards_game.core.ui.playerName
import com.pelrofen.cards_game.hearts.ui.HeartsTableScreen
import com.pelrofen.cards_game.hearts.ui.HeartsViewModel

@Composable
fun HeartsGameRoute(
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
    // The key holds the difficulty name, so each difficulty gets its own stored view model. The
    // initializer runs only when no model exists for that key, so a changed botDelayMs does not
    // reach a model that is already alive.
    val vm: HeartsViewModel = viewModel(
        key = "hearts-${difficulty.name}",
        initializer = { HeartsViewModel(difficulty = difficulty, botDelayMs = botDelayMs) },
    )
    val state by vm.ui.collectAsStateWithLifecycle()
    GameFeedbackEffect(vm.feedback, soundEnabled, vibrationEnabled)
    // winnerId is used as an index into players. The value stays null when there is no result,
    // when the index is out of range, or when the winner is human.
    val winBot = state.result?.winnerId?.let { state.game.players.getOrNull(it) }
        ?.takeUnless { it.isHuman }
    // The bot's display name is passed only when a bot won.
    GameOverHost(stringResource(titleRes), state.result, winBot?.let { playerName(it) }, onFinished)
    HeartsTableScreen(
        state = state,
        title = stringResource(titleRes),
        onCardTapped = vm::onCardTapped,
        onPassSelected = vm::onPassSelected,
        onExit = onExit,
        onRestart = vm::onRestart,
        onShowRules = onShowRules,
        onNextHand = vm::onNextHand,
        modifier = modifier,
    )
}
