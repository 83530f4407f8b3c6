package com.pelrofen.cards_game.core.game

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Suit

/**
 * Trick rules. Pure domain.
 */
object TrickRules {

    /**
     * Who takes a complete trick: the highest card of the led suit, or the
     * highest trump — whichever of those the trick holds. Trumps beat the led
     * suit; on a tie the earlier card wins.
     */
    fun winner(trick: List<PlayedCard>, trump: Suit?): Int? {
        // An empty trick has no winner. Otherwise the first card always passes the filter, so a
        // non-empty trick always names a player.
        if (trick.isEmpty()) return null
        val ledSuit = trick.first().card.suit
        // Trumps sort above the led suit (false < true), then by pip. With hearts led and spades
        // trump, a spade 2 beats any heart.
        return trick
            .filter { it.card.suit == ledSuit || it.card.suit == trump }
            .maxWithOrNull(compareBy({ it.card.suit == trump }, { it.card.rank.pip }))
            ?.playerId
    }

    /**
     * Cards that may be played: those following the led suit if the hand
     * has any, otherwise the whole hand.
     */
    fun legalCards(hand: List<Card>, ledSuit: Suit?): List<Card> {
        // A null led suit means this player leads, so the whole hand is legal.
        if (ledSuit != null) {
            val following = hand.filter { it.suit == ledSuit }
            if (following.isNotEmpty()) return following
        }
        return hand
    }
}
