package com.pelrofen.cards_game.goat.ui

/** Tells the UI whose turn it is / what the human can do right now. */
enum class GoatStatus {
    /**
     * FINISHED outranks TRICK_OVER, which outranks YOUR_TURN and WAITING.
     */
    YOUR_TURN, WAITING, TRICK_OVER, FINISHED
}
