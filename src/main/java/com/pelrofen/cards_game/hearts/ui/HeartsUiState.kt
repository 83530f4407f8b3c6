/*
 * Holds one immutable snapshot of the Hearts screen around the current game state.
 */
package com.pelrofen.cards_game.hearts.ui

import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.hearts.model.HeartsState

/**
 * Defaults give an opening screen: nothing selected or playable, passing phase, no thinking
 * player, no result.
 */
data class HeartsUiState(
    val game: HeartsState,
    val selection: Set<String> = emptySet(),
    val playableIds: Set<String> = emptySet(),
    val status: HeartsStatus = HeartsStatus.PASSING,
    val thinkingPlayer: Int? = null,
    val result: GameResult? = null,
)
