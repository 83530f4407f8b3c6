/*
 * Shows the play screen for a chosen game module by matching its string id to that game's route
 * composable. Every branch takes the bot delay from the bot speed setting, passes the sound and
 * vibration flags, and forwards the exit, finish and rules callbacks and the modifier unchanged.
 * Two ids share the Durak route and differ only in the variant they pass. An id with no branch
 * closes the screen at once through a launched effect.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.pelrofen.cards_game.app.catalog.GameModule
import com.pelrofen.cards_game.app.settings.AppSettings
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.durak.model.DurakVariant

/**
 * Only the believe, durak, podkidnoy and twentyone routes get the players value; goat, hearts and
 * thousand are called without it, so changing players has no effect on them here.
 */
@Composable
fun GameDestination(
    module: GameModule,
    difficulty: Difficulty,
    players: Int,
    settings: AppSettings,
    onExit: () -> Unit,
    onFinished: (GameResult) -> Unit,
    onShowRules: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Ids must match exactly, so a new game or a misspelled id falls to the else branch and the
    // screen exits right away. Here "durak" maps to DurakVariant.PODKIDNOY and "podkidnoy" to
    // DurakVariant.TRANSFER.
    when (module.id) {
        "believe" -> BelieveGameRoute(
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            playerCount = players,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        "goat" -> GoatGameRoute(
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        "hearts" -> HeartsGameRoute(
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        "thousand" -> ThousandGameRoute(
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        "durak" -> DurakGameRoute(
            variant = DurakVariant.PODKIDNOY,
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            playerCount = players,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        "podkidnoy" -> DurakGameRoute(
            variant = DurakVariant.TRANSFER,
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            playerCount = players,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        "twentyone" -> TwentyOneGameRoute(
            titleRes = module.titleRes,
            difficulty = difficulty,
            botDelayMs = settings.botSpeed.delayMs,
            playerCount = players,
            soundEnabled = settings.sound,
            vibrationEnabled = settings.vibration,
            onExit = onExit,
            onFinished = onFinished,
            onShowRules = onShowRules,
            modifier = modifier,
        )

        // Unknown game id: leave the screen right away.
        else -> LaunchedEffect(module.id) {
            // The call sits in LaunchedEffect keyed on module.id, so onExit runs once when this
            // branch first appears, not on every recomposition. It runs again only if the id
            // changes to another unknown one.
            onExit()
        }
    }
}
