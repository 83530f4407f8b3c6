package com.pelrofen.cards_game.hearts.model

/** Top-level phase of a Hearts match. */
enum class HeartsPhase {
    /** Players are choosing cards to pass. */
    PASSING,
    /** A hand is being played trick by trick. */
    PLAY,
    /** A hand has finished. */
    HAND_OVER,
    /** The match is over. */
    GAME_OVER,
}
