package com.pelrofen.cards_game.goat.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.goat.model.GoatState
import kotlin.random.Random

/**
 * Bot move selection.
 *
 * EASY plays a random legal card. MEDIUM takes a trick only from the last seat
 * when there are points on the table. HARD also takes rich tricks earlier and,
 * from the last seat, takes cheap ones with a low winner.
 */
object GoatBot {

    /**
     * Requires at least one legal card, so the player must still hold cards and it must be a point
     * where a card can be played. EASY returns before any scoring is done.
     */
    fun decide(state: GoatState, playerId: Int, random: Random): Card {
        val legal = GoatRules.legalCards(state, playerId)
        require(legal.isNotEmpty()) { "Player $playerId has no card to play" }
        if (state.difficulty == Difficulty.EASY) return legal.random(random)

        val cheapestWinner = cheapestWinner(state, playerId, legal)
        // The trick already holds every other player's card, so this card closes it and the result
        // is certain.
        val lastSeat = state.trick.size == state.players.size - 1
        val points = state.trick.sumOf { GoatRules.points(it.card) }

        val captureTheTrick = when (state.difficulty) {
            Difficulty.EASY -> return discardChoice(state, playerId, legal)
            Difficulty.MEDIUM -> lastSeat && points > 0
            // HARD plays for the trick only if some legal card wins. From the last seat it takes 4
            // or more points (a king or better) or wins with a card of pip 9 or less. Earlier
            // seats take it only at 10 or more points, since later players may still beat it.
            Difficulty.HARD -> cheapestWinner != null && if (lastSeat) {
                points >= 4 || cheapestWinner.rank.pip <= Rank.NINE.pip
            } else {
                points >= 10
            }
        }
        if (!captureTheTrick) return discardChoice(state, playerId, legal)

        // A null winner means no legal card beats the table, so it throws away a card instead.
        return cheapestWinner ?: discardChoice(state, playerId, legal)
    }

    /**
     * Cheapest legal card that would take the current trick, preferring non-trump;
     * the lowest card when the trick is empty, or null when no card beats the table.
     */
    private fun cheapestWinner(state: GoatState, playerId: Int, legal: List<Card>): Card? {
        // An empty trick means this player leads, so it simply leads the lowest pip.
        val best = currentBest(state, playerId) ?: return legal.minByOrNull { it.rank.pip }
        return legal
            .filter { beats(it, best, state) }
            .minWithOrNull(compareBy<Card>({ it.suit == state.trumpSuit }, { it.rank.pip }))
    }

    /** The card that would take the trick if it were ended right now. */
    private fun currentBest(state: GoatState, playerId: Int): Card? {
        if (state.trick.isEmpty()) return null
        val ledSuit = state.trick.first().card.suit
        val trump = state.trumpSuit
        val trick = state.trick.map { it.card }
        return trick.filter { it.suit == trump || it.suit == ledSuit }
            .maxWithOrNull(compareBy<Card>({ it.suit == trump }, { it.rank.pip }))
    }

    private fun beats(card: Card, best: Card, state: GoatState): Boolean {
        val trump = state.trumpSuit
        // A card of another suit that is not trump never beats the current best.
        if (card.suit == best.suit) return card.rank.pip > best.rank.pip
        return card.suit == trump && best.suit != trump
    }

    /**
     * The card to throw away: fewest points first, then non-trump before trump,
     * then the lowest rank.
     */
    private fun discardChoice(state: GoatState, playerId: Int, legal: List<Card>): Card =
        legal.minWithOrNull(
            compareBy<Card>({ GoatRules.points(it) }, { it.suit == state.trumpSuit }, { it.rank.pip })
        ) ?: legal.first()
}
