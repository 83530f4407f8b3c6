package com.pelrofen.cards_game.goat.ui

import com.pelrofen.cards_game.core.game.GameResult
import com.pelrofen.cards_game.goat.model.GoatState

/** Everything the screen needs to render at once (immutable snapshot). */
data class GoatUiState(
    val game: GoatState,
    /** Card ids the human may legally play right now. */
    val playableIds: Set<String> = emptySet(),
    val status: GoatStatus = GoatStatus.YOUR_TURN,
    /** Which bot is "thinking" (for the turn indicator), if any. */
    val thinkingPlayer: Int? = null,
    val result: GameResult? = null,
)
