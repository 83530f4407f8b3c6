package com.pelrofen.cards_game.app.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

import com.pelrofen.cards_game.core.game.GameFeedback

import kotlinx.coroutines.flow.SharedFlow

@Composable
fun rememberGameFeedbackPlayer(): GameFeedbackPlayer {
    val context = LocalContext.current
    val player = remember(context) { GameFeedbackPlayer(context) }
    // Release the player when it leaves composition or a new context replaces it.
    DisposableEffect(player) {
        onDispose(player::release)
    }
    return player
}

@Composable
fun GameFeedbackEffect(
    feedback: SharedFlow<GameFeedback>,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
) {
    val player = rememberGameFeedbackPlayer()
    // Read through state so toggling sound or vibration applies to the next event without
    // restarting the collection below.
    val latestSoundEnabled by rememberUpdatedState(soundEnabled)
    val latestVibrationEnabled by rememberUpdatedState(vibrationEnabled)

    LaunchedEffect(feedback, player) {
        // Play the deal feedback once when the effect starts, then follow the flow.
        player.play(GameFeedback.DEAL, latestSoundEnabled, latestVibrationEnabled)
        // Suspends until the effect is cancelled.
        feedback.collect { event ->
            player.play(event, latestSoundEnabled, latestVibrationEnabled)
        }
    }
}
