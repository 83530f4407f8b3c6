package com.pelrofen.cards_game.durak.ui

/**
 * High-level status of a Durak round from the local player's perspective.
 */
enum class DurakStatus {
    /**
     * A new DurakUiState starts in this status unless another is given.
     */
    YOUR_ATTACK,
    YOUR_DEFEND,
    YOUR_PODKID,
    YOUR_TAKE_THROW,
    WAITING_TAKE,
    OPPONENT_TURN,
    ENDGAME,
    FINISHED,
}
