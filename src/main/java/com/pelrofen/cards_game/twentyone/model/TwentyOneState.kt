package com.pelrofen.cards_game.twentyone.model

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank

/**
 * An immutable snapshot of one 21 match.
 */
data class TwentyOneState(
    val players: List<Player>,
    val deck: List<Card>,
    // Index of the player whose turn it is right now.
    val turnIndex: Int = 0,
    val phase: TwentyOnePhase = TwentyOnePhase.PLAYERS,
    // Which hand of the match we're on (1-based).
    val handNumber: Int = 1,
    // Running status per player for this hand.
    val statuses: Map<Int, HandStatus> = emptyMap(),
    // Outcome per player for the settled hand.
    val results: Map<Int, HandOutcome> = emptyMap(),
    // Match tally: hands won per player.
    val handWins: Map<Int, Int> = emptyMap(),
    // The human's hand record.
    val humanWins: Int = 0,
    val humanLosses: Int = 0,
    val humanDraws: Int = 0,
    val difficulty: Difficulty = Difficulty.MEDIUM,
    // The move that produced this state.
    val lastMove: TwentyOneMove? = null,
) {
    /**
     * Player ids are indexes into players, so an out-of-range id throws.
     */
    fun player(id: Int): Player = players[id]
    /**
     * A player with no entry yet is still playing this hand.
     */
    fun statusOf(id: Int): HandStatus = statuses[id] ?: HandStatus.PLAYING
    fun resultOf(id: Int): HandOutcome? = results[id]
    fun winsOf(id: Int): Int = handWins[id] ?: 0
    val humanIndex: Int get() = players.indexOfFirst { it.isHuman }
    /**
     * Needs a human in players: with none, humanIndex is -1 and this throws.
     */
    val humanPlayer: Player get() = players[humanIndex]
    val isOver: Boolean get() = phase == TwentyOnePhase.GAME_OVER
    // All hands are shown once the hand is over or the game has ended.
    val handsRevealed: Boolean get() = phase == TwentyOnePhase.HAND_OVER || isOver
    // Whether the human's current cards total over 21.
    val humanBusted: Boolean get() = humanPlayer.hand.isBust()
    val isHumanTurn: Boolean
        get() = !isOver && phase == TwentyOnePhase.PLAYERS && turnIndex == humanIndex
}

/** One card's value: number cards are pips, Jack 2, Queen 3, King 4, Ace 11 (adjusted
 * for bust separately in handTotal). */
fun cardValue(card: Card): Int = when (card.rank) {
    Rank.ACE -> 11
    Rank.JACK -> 2
    Rank.QUEEN -> 3
    Rank.KING -> 4
    else -> card.rank.pip
}

/** A hand's best total without busting: Aces start at 11 and are knocked down by
 * 10 one at a time while the hand is over 21. */
fun List<Card>.handTotal(): Int {
    var total = sumOf { cardValue(it) }
    var aces = count { it.rank == Rank.ACE }
    // Each Ace counted as 1 instead of 11 takes 10 off: Ace, Ace, 9 sums to 31, becomes 21 after
    // one drop.
    while (total > 21 && aces > 0) {
        total -= 10
        aces--
    }
    return total
}

/**
 * Uses the lowered total, so a hand busts only once no Ace can drop further.
 */
fun List<Card>.isBust(): Boolean = handTotal() > 21
