/*
 * Decides whether a bot seat draws another card by comparing its hand total with a threshold set
 * by difficulty.
 */
package com.pelrofen.cards_game.twentyone.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.twentyone.model.TwentyOneState
import com.pelrofen.cards_game.twentyone.model.handTotal

/**
 * AI opponents drawing to their threshold: 13 / 16 / 17 by difficulty.
 */
object TwentyOneBot {

    fun shouldHit(state: TwentyOneState, playerId: Int): Boolean {
        // With no cards left there is nothing to draw, so the bot stands.
        if (state.deck.isEmpty()) return false
        val total = state.player(playerId).hand.handTotal()
        val threshold = when (state.difficulty) {
            Difficulty.EASY -> 13
            Difficulty.MEDIUM -> 16
            Difficulty.HARD -> 17
        }
        // The comparison is strict: on MEDIUM a total of 15 hits and 16 stands.
        return total < threshold
    }
}
