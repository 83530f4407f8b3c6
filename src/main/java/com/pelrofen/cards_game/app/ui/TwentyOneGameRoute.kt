/*
 * Connects the twenty-one table screen to a TwentyOneViewModel set up for the chosen difficulty,
 * player count and bot delay. The view model's UI state is collected with lifecycle awareness and
 * passed to both a game-over overlay and the table. Table actions call view-model methods
 * directly, while exit, rules and finished-result callbacks go back to the caller.
 */
package com.pelrofen.cards_game.app.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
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
import com.pelrofen.cards_game.twentyone.ui.TwentyOneTableScreen
import com.pelrofen.cards_game.twentyone.ui.TwentyOneViewModel

@Composable
fun TwentyOneGameRoute(
    @StringRes titleRes: Int,
    difficulty: Difficulty,
    botDelayMs: Long = 1_800L,
    playerCount: Int,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
    onExit: () -> Unit,
    onFinished: (GameResult) -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed per difficulty and player count so each setup gets its own view model.
    val vm: TwentyOneViewModel = viewModel(
        key = "twentyone-${difficulty.name}-$playerCount",
        factory = viewModelFactory {
            // Runs only when no view model exists under the key, so botDelayMs, which is not in
            // the key, keeps its first value for a reused instance.
            initializer {
                TwentyOneViewModel(
                    difficulty = difficulty,
                    playerCount = playerCount,
                    botDelayMs = botDelayMs
                )
            }
        }
    )
    val ui = vm.ui.collectAsStateWithLifecycle()
    GameFeedbackEffect(
        feedback = vm.feedback,
        soundEnabled = soundEnabled,
        vibrationEnabled = vibrationEnabled
    )

    // The winnerId is used as an index into players, so an out-of-range id gives null. A human
    // winner also gives null, so only a bot winner gets a name here.
    val overlayWinnerName = ui.value.result?.winnerId
        ?.let { winnerId -> ui.value.game.players.getOrNull(winnerId) }
        ?.takeUnless { it.isHuman }
        ?.let { playerName(it) }

    GameOverHost(
        gameTitle = stringResource(titleRes),
        result = ui.value.result,
        winnerName = overlayWinnerName,
        onResults = onFinished
    )

    // The method references are bound to the current vm, so a new key routes actions to the new
    // instance.
    TwentyOneTableScreen(
        state = ui.value,
        title = stringResource(titleRes),
        onHit = vm::onHit,
        onStand = vm::onStand,
        onExit = onExit,
        onRestart = vm::onRestart,
        onShowRules = onShowRules,
        onNextHand = vm::onNextHand,
        modifier = modifier
    )
}
