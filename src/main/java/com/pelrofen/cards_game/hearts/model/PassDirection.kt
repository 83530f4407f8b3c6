package com.pelrofen.cards_game.hearts.model

/** Direction the pass rotates, cycling LEFT -> RIGHT -> ACROSS -> NONE -> LEFT. */
enum class PassDirection {
    LEFT, RIGHT, ACROSS, NONE;

    /**
     * Declaration order is the cycle; NONE wraps to LEFT because (3 + 1) % 4 = 0.
     */
    fun next(): PassDirection = entries[(ordinal + 1) % entries.size]
}
