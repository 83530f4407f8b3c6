/*
 * Holds one snapshot of the game screen: the engine state plus the human's card selection, status,
 * thinking bot and result.
 */
package com.pelrofen.cards_game.believe.ui

import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.core.game.GameResult

data class BelieveUiState(
    val game: BelieveState,
    val selection: Set<String> = emptySet(),
    val status: BelieveStatus = BelieveStatus.YOUR_PLAY,
    val thinkingPlayer: Int? = null,
    val result: GameResult? = null
)
