package com.pelrofen.cards_game.core.game

enum class Difficulty {
    /**
     * fromOrdinal depends on this order: -1 gives EASY and 5 gives HARD.
     */
    EASY, MEDIUM, HARD;

    companion object {
        /** Out-of-range values are clamped to the nearest difficulty. */
        fun fromOrdinal(value: Int): Difficulty = entries[value.coerceIn(0, entries.lastIndex)]
    }
}
