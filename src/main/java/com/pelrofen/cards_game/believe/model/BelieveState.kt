package com.pelrofen.cards_game.believe.model

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank

/**
 * Immutable state of a game.
 */
data class BelieveState(
    val players: List<Player>,
    val pile: List<Card> = emptyList(),
    val claimRank: Rank = Rank.SIX,
    val claimCount: Int = 0,
    val hiddenCards: List<Card> = emptyList(),
    val lastPlayerId: Int? = null,
    /** Cards shown at the last reveal; empty if none. */
    val revealed: List<Card> = emptyList(),
    val phase: BelievePhase = BelievePhase.PLAY,
    val turnIndex: Int = 0,
    val winnerId: Int? = null,
    val rounds: Int = 0,
    val difficulty: Difficulty = Difficulty.MEDIUM,
    val lastMove: BelieveMove? = null,
) {
    val isOver: Boolean get() = phase == BelievePhase.GAME_OVER
    /**
     * -1 when no player is human.
     */
    val humanIndex: Int get() = players.indexOfFirst { it.isHuman }
    /**
     * Throws IndexOutOfBoundsException when no player is human, because humanIndex is then -1.
     */
    val humanPlayer: Player get() = players[humanIndex]
    /** Index of the player to act. */
    val actorIndex: Int get() = turnIndex
    /**
     * Looks up by list position, so each player's id must equal its index in players.
     */
    fun player(id: Int): Player = players[id]
    /** Number of cards [playerId] can't see: the pile plus the other players' hands. */
    fun unseenFor(playerId: Int): Int = pile.size + players.filter { it.id != playerId }.sumOf { it.cardCount }
}
