package com.pelrofen.cards_game.hearts.model

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.PlayedCard
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Suit

/**
 * Immutable snapshot of a full Hearts match.
 *
 * Points taken by each seat in the current hand live in [handPoints];
 * running match scores live in [totals].
 */
data class HeartsState(
    val players: List<Player>,
    val handNumber: Int = 1,
    val phase: HeartsPhase = HeartsPhase.PASSING,
    val direction: PassDirection = PassDirection.LEFT,
    /** Seat id -> the cards that seat selected to pass this hand. */
    val passSelections: Map<Int, List<Card>> = emptyMap(),
    val trick: List<PlayedCard> = emptyList(),
    val discard: List<Card> = emptyList(),
    val turnIndex: Int = 0,
    val heartsBroken: Boolean = false,
    val trickNumber: Int = 1,
    val handPoints: Map<Int, Int> = emptyMap(),
    /** Tricks won by each seat this hand. */
    val handTricks: Map<Int, Int> = emptyMap(),
    val totals: Map<Int, Int> = emptyMap(),
    /** Hand-point tally carried from the last finished hand. */
    val lastHandPoints: Map<Int, Int> = emptyMap(),
    /** Who collected the most recently finished trick. */
    val lastWinnerId: Int? = null,
    /** Points taken in the most recently finished trick. */
    val lastTrickPoints: Int = 0,
    val difficulty: Difficulty = Difficulty.MEDIUM,
) {
    /**
     * Evaluates to -1 when no player is human, and humanPlayer then throws on the lookup.
     */
    val humanIndex: Int get() = players.indexOfFirst { it.isHuman }
    val humanPlayer: Player get() = players[humanIndex]
    val isOver: Boolean get() = phase == HeartsPhase.GAME_OVER
    /**
     * Seat ids are list positions, so players must stay ordered by id.
     */
    fun player(id: Int): Player = players[id]
    /**
     * Seats with no entry yet count as zero, so an empty map is a valid starting point.
     */
    fun total(id: Int): Int = totals[id] ?: 0
    fun handPointsOf(id: Int): Int = handPoints[id] ?: 0

    /** Suit that the current trick led with, or null if the trick is empty. */
    val ledSuit: Suit?
        get() = trick.firstOrNull()?.card?.suit

    /**
     * Always false outside the PLAY phase, even when turnIndex matches the human seat.
     */
    val isHumanTurn: Boolean
        get() = phase == HeartsPhase.PLAY && turnIndex == humanIndex
}
