package com.pelrofen.cards_game.durak.model

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Suit

/**
 * Immutable snapshot of a Durak game.
 *
 * Active player by phase:
 *  - DEFEND: the defender.
 *  - PODKID: [podkidderIndex], falling back to the attacker.
 *  - TAKE_PENDING: [podkidderIndex], falling back to the defender.
 *  - other: the attacker.
 */
data class DurakState(
    val players: List<Player>,
    val deck: List<Card>,
    val trumpCard: Card,
    val trumpTaken: Boolean = false,
    val variant: DurakVariant = DurakVariant.CLASSIC,
    /** Throw-in player who acts during the PODKID and TAKE_PENDING phases. */
    val podkidderIndex: Int? = null,
    val discard: List<Card> = emptyList(),
    val table: List<TablePair> = emptyList(),
    val attackerIndex: Int = 0,
    val defenderIndex: Int = 1,
    val phase: DurakPhase = DurakPhase.ATTACK,
    val difficulty: Difficulty = Difficulty.MEDIUM,
    val loserId: Int? = null,
    /** 1-based counter for the current bout. */
    val boutNumber: Int = 1,
    /** Number of cards taken per player. */
    val cardsTaken: Map<Int, Int> = emptyMap(),
    val lastMove: DurakMove? = null,
    val moveNumber: Int = 0,
) {
    /**
     * Read from trumpCard whether or not trumpTaken is set.
     */
    val trumpSuit: Suit get() = trumpCard.suit

    /**
     * Throws when attackerIndex or defenderIndex lies outside players.
     */
    val attacker: Player get() = players[attackerIndex]
    val defender: Player get() = players[defenderIndex]

    /** Who must act right now. */
    val activePlayerIndex: Int
        get() = when (phase) {
            DurakPhase.DEFEND -> defenderIndex
            DurakPhase.PODKID -> podkidderIndex ?: attackerIndex
            // A null podkidderIndex hands the turn back to the defender, not the attacker.
            DurakPhase.TAKE_PENDING -> podkidderIndex ?: defenderIndex
            else -> attackerIndex
        }

    /** All attack cards on the table that are currently unbeaten. */
    val unbeaten: List<Card> get() = table.filter { !it.isBeaten }.map { it.attack }

    /** True when the game is over. */
    val isOver: Boolean get() = phase == DurakPhase.GAME_OVER

    /**
     * Is -1 when no player is human; humanPlayer then throws, so callers need a human seat.
     */
    val humanIndex: Int get() = players.indexOfFirst { it.isHuman }
    val humanPlayer: Player get() = players[humanIndex]

    /**
     * isOver is checked first, so GAME_OVER never counts as a human turn although
     * activePlayerIndex still resolves to the attacker.
     */
    val isHumanTurn: Boolean
        get() = !isOver && players[activePlayerIndex].isHuman

    /** All cards currently on the table (attack + defense). */
    val tableCards: List<Card> get() = table.flatMap { it.cards }

    fun player(index: Int) = players[index]
}
