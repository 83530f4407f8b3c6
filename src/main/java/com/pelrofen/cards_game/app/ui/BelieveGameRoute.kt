/*
 * Shows one game of "Не Верю": it gets or creates a BelieveViewModel and collects its UI state
 * only while the lifecycle is active. It passes the model's feedback events to GameFeedbackEffect,
 * which is switched by the sound and vibration settings. The result and the winner's name go to
 * GameOverHost. The state and the model's action methods go to BelieveTableScreen.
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
import com.pelrofen.cards_game.believe.ui.BelieveTableScreen
import com.pelrofen.cards_game.believe.ui.BelieveViewModel
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.ui.GameOverHost
import com.pelrofen.cards_game.core.ui.playerName

/** "Не Верю": ViewModel по сложности и числу игроков, стол и итог партии. */
@Composable
fun BelieveGameRoute(
    @StringRes titleRes: Int,
    difficulty: Difficulty,
    botDelayMs: Long = 1800,
    playerCount: Int,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
    onExit: () -> Unit,
    onFinished: (GameResult) -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The key holds difficulty and player count, so changing either one gives a separate
    // ViewModel. botDelayMs is not in the key, so a new delay with the same key reuses the old
    // instance and its old delay.
    val vm: BelieveViewModel = viewModel(
        key = "believe-${difficulty.name}-$playerCount",
        factory = viewModelFactory {
            initializer {
                BelieveViewModel(difficulty = difficulty, playerCount = playerCount, botDelayMs = botDelayMs)
            }
        },
    )
    val state by vm.ui.collectAsStateWithLifecycle()
    GameFeedbackEffect(vm.feedback, soundEnabled, vibrationEnabled)

    // Имя показывается только когда победил бот
    val winnerName = state.result?.winnerId?.let { idx ->
        state.game.players.getOrNull(idx)?.takeUnless { it.isHuman }?.let { playerName(it) }
    }
    // winnerName is null when there is no result, when the winner index is out of range, or when
    // the winner is human.
    GameOverHost(stringResource(titleRes), state.result, winnerName, onFinished)

    BelieveTableScreen(
        state = state,
        title = stringResource(titleRes),
        onCardTapped = vm::onCardTapped,
        onPlaySelected = vm::onPlaySelected,
        onBelieve = vm::onBelieve,
        onChallenge = vm::onChallenge,
        onExit = onExit,
        onRestart = vm::onRestart,
        onShowRules = onShowRules,
        modifier = modifier,
    )
}
