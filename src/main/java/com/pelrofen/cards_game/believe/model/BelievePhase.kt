package com.pelrofen.cards_game.believe.model

enum class BelievePhase {
    /** The current actor must choose a play (claim). */
    PLAY,

    /** The next player responds to the claim. */
    RESPOND,

    /** The played cards are revealed. */
    REVEAL,

    /**
     * Terminal phase; isOver is true only in this phase.
     */
    GAME_OVER,
}
