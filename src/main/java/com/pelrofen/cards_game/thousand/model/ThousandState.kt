/*
 * Holds the full state of a game of Thousand: players, talon, bidding, tricks and scores, with
 * player indexes as map keys. The derived properties and helpers read these fields and substitute
 * defaults where map entries are absent.
 */
package com.pelrofen.cards_game.thousand.model

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.PlayedCard
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Suit

/** Полное состояние игры "Тысяча". */
data class ThousandState(
    val players: List<Player>,
    val kitty: List<Card> = emptyList(),
    val handNumber: Int = 1,
    val phase: ThousandPhase = ThousandPhase.BIDDING,
    val dealerIndex: Int = 0,
    val turnIndex: Int = 1,

    // Торги / Заказ
    val bids: Map<Int, Int> = emptyMap(),            // ставки сделанные игроками
    val passed: Set<Int> = emptySet(),               // индексы игроков исключённых из торгов
    val currentBid: Int = 0,
    val highestBidder: Int? = null,
    val contractor: Int? = null,                     // null пока не определён
    val trump: Suit? = null,

    // Играть
    val trick: List<PlayedCard> = emptyList(),
    val trickNumber: Int = 1,
    val cardPoints: Map<Int, Int> = emptyMap(),
    val marriageBonus: Map<Int, Int> = emptyMap(),
    val playedCards: Map<Int, List<Card>> = emptyMap(),
    val discard: List<Card> = emptyList(),
    val buried: List<Card> = emptyList(),

    // Счёт
    val scores: Map<Int, Int> = emptyMap(),
    val lastHandScores: Map<Int, Int> = emptyMap(),

    val difficulty: Difficulty = Difficulty.MEDIUM,
    val lastEvent: ThousandEvent? = null,
) {
    /**
     * Picks the first human player; with no human it returns -1.
     */
    val humanIndex: Int get() = players.indexOfFirst { it.isHuman }
    /**
     * Needs a human player, since an index of -1 makes the list lookup throw.
     */
    val humanPlayer: Player get() = players[humanIndex]
    val isOver: Boolean get() = phase == ThousandPhase.GAME_OVER

    /**
     * The suit of the first card played to the current trick, or null when the trick is empty.
     */
    val ledSuit: Suit? get() = trick.firstOrNull()?.card?.suit

    /**
     * False during bidding even if turnIndex points at the human.
     */
    val isHumanTurn: Boolean get() = phase == ThousandPhase.PLAY && turnIndex == humanIndex

    fun player(id: Int): Player = players[id]
    fun score(id: Int): Int = scores[id] ?: 0
    /**
     * Players without entries count as 0, e.g. card points 60 plus marriage bonus 100 gives 160.
     */
    fun pointsOf(id: Int): Int =
        (cardPoints[id] ?: 0) + (marriageBonus[id] ?: 0)
}
