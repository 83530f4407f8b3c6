package com.pelrofen.cards_game.goat.engine

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.goat.model.GoatState
import com.pelrofen.cards_game.goat.model.TrickCard

/** Rules of the Goat card game: card points, trick winner, legal moves and hand order. */
object GoatRules {

    /** The number of cards in the hand and the number of tricks. */
    const val HAND_SIZE = 9

    /** Card points. Total in the deck — (11 + 10 + 4 + 3 + 2)·4 = 120. */
    fun points(card: Card): Int = when (card.rank) {
        // Ranks not listed score 0, so trump status does not change a card's points.
        Rank.ACE -> 11
        Rank.TEN -> 10
        Rank.KING -> 4
        Rank.QUEEN -> 3
        Rank.JACK -> 2
        else -> 0
    }

    /**
     * Who took the completed trick.
     *
     * The trump beats everything; the rest — only the cards of the suit that started
     * the trick. A card of any other suit cannot take the trick.
     */
    fun trickWinner(state: GoatState): Int? {
        // An unfinished trick has no winner yet.
        if (state.trick.size < state.players.size) return null
        val ledSuit = state.trick.first().card.suit
        val trump = state.trumpSuit
        return state.trick
            .filter { it.card.suit == trump || it.card.suit == ledSuit }
            .maxWithOrNull(compareBy<TrickCard>({ it.card.suit == trump }, { it.card.rank.pip }))
            ?.playerId
    }

    /**
     * The cards [playerId] can play right now.
     *
     * The only follow-up is the trick suit; if the player doesn't have it,
     * whatever he wants. There is no obligation to cut the trump and no obligation to over-trump.
     */
    fun legalCards(state: GoatState, playerId: Int): List<Card> {
        val hand = state.player(playerId).hand
        val ledSuit = state.ledSuit
        // When leading (no led suit), the whole hand is legal. When following without the led
        // suit, any card is legal.
        return if (ledSuit == null) hand else hand.filter { it.suit == ledSuit }.ifEmpty { hand }
    }

    /**
     * The sorting order in the hand: non-trump suits first, trump at the end,
     * then by suit, within a suit — by ascending rank.
     */
    fun handOrder(trump: Suit): Comparator<Card> =
        compareBy({ it.suit == trump }, { it.suit.ordinal }, { it.rank.pip })
}
