package com.pelrofen.cards_game.app.progress

/** A tier on the win-based rank ladder. */
data class Rank(
    val id: String,
    val title: Int,
    /** Total wins (across every game) required to reach this rank. */
    val wins: Int,
    /** Coins credited the moment the player first reaches this rank. */
    val reward: Int,
)
