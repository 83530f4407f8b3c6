/*
 * Bundles the engine state with the derived screen status, the index of the bot being waited on,
 * and the final result once the game ends.
 */
package com.pelrofen.cards_game.twentyone.ui

import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.twentyone.model.TwentyOneState

data class TwentyOneUiState(
    val game: TwentyOneState,
    val status: TwentyOneStatus = TwentyOneStatus.YOUR_TURN,
    val thinkingPlayer: Int? = null,
    val result: GameResult? = null,
)
