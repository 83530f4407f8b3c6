/*
 * Bundles the game state with screen data: selected and playable card ids, the current phase, the
 * seat that is thinking, and any final result.
 */
package com.pelrofen.cards_game.thousand.ui

import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.thousand.model.ThousandState

data class ThousandUiState(
    val game: ThousandState,
    val selection: Set<String> = emptySet(),
    val playableIds: Set<String> = emptySet(),
    val status: ThousandStatus = ThousandStatus.BIDDING,
    val thinkingPlayer: Int? = null,
    val result: GameResult? = null
)
