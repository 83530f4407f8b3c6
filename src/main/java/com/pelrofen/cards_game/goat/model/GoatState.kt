/*
 * Holds one immutable snapshot of a «Коза» game: players, trump suit, the current trick, and
 * per-player points and trick counts keyed by player id, with getters derived from that snapshot.
 */
package com.pelrofen.cards_game.goat.model

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Suit

/**
 * Полное состояние игры «Коза».
 */
data class GoatState(
    val players: List<Player>,
    val trumpSuit: Suit,
    val trick: List<TrickCard> = emptyList(),
    val leaderIndex: Int = 0,
    val turnIndex: Int = 0,
    val points: Map<Int, Int> = emptyMap(),
    val tricksTaken: Map<Int, Int> = emptyMap(),
    val discard: List<Card> = emptyList(),
    val phase: GoatPhase = GoatPhase.PLAY,
    val trickNumber: Int = 1,
    val lastTrickWinner: Int? = null,
    val lastWinnerId: Int? = null,
    val lastTrickPoints: Int = 0,
    val goatId: Int? = null,
    val difficulty: Difficulty = Difficulty.MEDIUM
) {
    val isOver: Boolean get() = phase == GoatPhase.GAME_OVER

    /**
     * indexOfFirst gives -1 when no player is human, and humanPlayer then fails on players[-1].
     */
    val humanIndex: Int
        get() = players.indexOfFirst { it.isHuman }

    val humanPlayer: Player
        get() = players[humanIndex]

    /**
     * Null while the trick is empty; otherwise the suit of the first card played.
     */
    val ledSuit: Suit?
        get() = trick.firstOrNull()?.card?.suit

    /**
     * Uses the id as a list position, so ids must match indices in players.
     */
    fun player(id: Int): Player =
        players[id]

    /**
     * A player with no entry counts as zero, so the default empty map yields 0 for everyone.
     */
    fun pointsOf(id: Int): Int = points[id] ?: 0

    fun tricksOf(id: Int): Int = tricksTaken[id] ?: 0

    /** Карты сброса плюс карты текущего взятка. */
    val playedCards: List<Card> get() =
        discard + trick.map { it.card }
}
