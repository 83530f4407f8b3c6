/*
 * Holds one snapshot of the Durak screen: the game state plus fields the table screen shows
 * alongside it.
 */
package com.pelrofen.cards_game.durak.ui

import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.SeatPosition
import com.pelrofen.cards_game.durak.model.DurakState

/**
 * Only game must be given; every other field defaults to empty or null, and status starts as
 * YOUR_ATTACK.
 */
data class DurakUiState(
    val game: DurakState,
    val playableIds: Set<String> = emptySet(),
    val status: DurakStatus = DurakStatus.YOUR_ATTACK,
    val thinkingPlayer: Int? = null,
    val tableExitSeat: SeatPosition? = null,
    val result: GameResult? = null,
    val pendingTransferChoice: Card? = null,
)
