/*
 * Checks Twenty-One card values and ace handling, outcome ranking, a hand played, scored and dealt
 * again, and both ways the match ends. cards builds hands from ranks. table seats them with the
 * human at seat 0 and a small deck whose first card is drawn next.
 */
package com.pelrofen.cards_game.twentyone

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Rank.ACE
import com.pelrofen.cards_game.core.model.Rank.EIGHT
import com.pelrofen.cards_game.core.model.Rank.JACK
import com.pelrofen.cards_game.core.model.Rank.KING
import com.pelrofen.cards_game.core.model.Rank.NINE
import com.pelrofen.cards_game.core.model.Rank.QUEEN
import com.pelrofen.cards_game.core.model.Rank.SIX
import com.pelrofen.cards_game.core.model.Rank.TEN
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.twentyone.engine.TwentyOneEngine
import com.pelrofen.cards_game.twentyone.engine.TwentyOneRules
import com.pelrofen.cards_game.twentyone.model.HandOutcome.BUST
import com.pelrofen.cards_game.twentyone.model.HandOutcome.DRAW
import com.pelrofen.cards_game.twentyone.model.HandOutcome.LOSE
import com.pelrofen.cards_game.twentyone.model.HandOutcome.WIN
import com.pelrofen.cards_game.twentyone.model.HandStatus
import com.pelrofen.cards_game.twentyone.model.TwentyOnePhase
import com.pelrofen.cards_game.twentyone.model.TwentyOneState
import com.pelrofen.cards_game.twentyone.model.handTotal
import com.pelrofen.cards_game.twentyone.model.isBust
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TwentyOneRulesTest {
    /**
     * Suits cycle with the position, so repeated ranks still make distinct cards.
     */
    private fun cards(vararg ranks: Rank) = ranks.mapIndexed { i, r -> Card(r, Suit.entries[i % 4]) }

    /** Seat 0 is the human; it is seat 0's turn and every seat is still playing. */
    private fun table(vararg hands: List<Card>, deck: List<Card> = cards(SIX, TEN)) = TwentyOneState(
        players = seatLayoutFor(hands.size).mapIndexed { i, seat -> Player(i, seat, i == 0, hands[i]) },
        deck = deck,
        statuses = hands.indices.associateWith { HandStatus.PLAYING },
    )

    @Test
    fun cardValuesAcesAndBust() {
        // Jack, queen and king count 2, 3 and 4, six and ten their face value, and a lone ace 11.
        assertEquals(listOf(6, 10, 2, 3, 4, 11), cards(SIX, TEN, JACK, QUEEN, KING, ACE).map { listOf(it).handTotal() })
        // An ace counts 1 only while 11 would bust the hand, one ace at a time.
        assertEquals(15, cards(ACE, KING).handTotal())
        // With two aces the first stays 11 and the second drops to 1: 11 + 1 = 12, and adding a
        // nine makes 21.
        assertEquals(12, cards(ACE, ACE).handTotal())
        assertEquals(21, cards(ACE, ACE, NINE).handTotal())
        // 1 + 10 + 10 = 21 is not a bust, while 6 + 10 + 10 = 26 and 1 + 1 + 10 + 10 = 22 are.
        assertFalse(cards(ACE, TEN, TEN).isBust())
        assertTrue(cards(TEN, TEN, SIX).isBust())
        assertTrue(cards(ACE, ACE, TEN, TEN).isBust())
    }

    @Test
    fun handOutcomes() {
        // The highest total not over 21 wins, and seats sharing it both draw. Lower totals lose,
        // and totals over 21 bust.
        assertEquals(mapOf(0 to DRAW, 1 to DRAW, 2 to LOSE, 3 to BUST),
            TwentyOneRules.handOutcomes(mapOf(0 to 20, 1 to 20, 2 to 18, 3 to 23)))
        assertEquals(mapOf(0 to LOSE, 1 to WIN, 2 to BUST),
            TwentyOneRules.handOutcomes(mapOf(0 to 17, 1 to 21, 2 to 22)))
        // When every seat busts, nobody wins.
        assertEquals(mapOf(0 to BUST, 1 to BUST), TwentyOneRules.handOutcomes(mapOf(0 to 22, 1 to 25)))
    }

    @Test
    fun handIsPlayedScoredAndDealtAgain() {
        // The totals are 19, 16 and 18, and the deck holds SIX then TEN.
        var s = table(cards(TEN, NINE), cards(TEN, SIX), cards(TEN, EIGHT))
        s = TwentyOneEngine.stand(s, 0)
        assertEquals(1, s.turnIndex)
        // The bot draws the six: 22 busts it and the turn passes on.
        s = TwentyOneEngine.hit(s, 1)
        assertEquals(HandStatus.BUST, s.statusOf(1))
        assertEquals(2, s.turnIndex)
        // The deck is left with one card; once it is empty a hit stands instead.
        s = TwentyOneEngine.hit(s.copy(deck = emptyList()), 2)
        assertEquals(TwentyOnePhase.HAND_OVER, s.phase)
        // The last seat finishing ends and scores the hand: 19 beats 18, and 16 + 6 = 22 is a
        // bust.
        assertEquals(mapOf(0 to WIN, 1 to BUST, 2 to LOSE), s.results)
        assertEquals(1, s.humanWins)
        assertEquals(1, s.winsOf(0))

        // The next hand clears results and statuses, gives seat 0 the first turn, deals two fresh
        // cards to each seat and keeps humanWins.
        s = TwentyOneEngine.nextHand(s, Random(1))
        assertEquals(TwentyOnePhase.PLAYERS, s.phase)
        assertEquals(2, s.handNumber)
        assertEquals(0, s.turnIndex)
        assertTrue(s.results.isEmpty())
        assertTrue(s.players.all { it.hand.size == 2 && s.statusOf(it.id) == HandStatus.PLAYING })
        // Six cards dealt from 36 leave 30.
        assertEquals(36 - 6, s.deck.size)
        assertEquals(1, s.humanWins)
    }

    @Test
    fun matchEndsAfterFiveHandsOrTheHumansBust() {
        val last = table(cards(TEN, NINE), cards(TEN, SIX)).copy(phase = TwentyOnePhase.HAND_OVER, handNumber = 5)
        // After hand 5 the match ends without a new deal, so the players keep their hands.
        val over = TwentyOneEngine.nextHand(last)
        assertTrue(over.isOver)
        assertEquals(last.players, over.players)

        // Ten and king make 14; the ten drawn takes it to 24.
        val bust = TwentyOneEngine.hit(table(cards(TEN, KING), cards(TEN, SIX), deck = cards(TEN)), 0)
        // The human's bust ends the match at once and counts a loss without scoring the hand, so
        // results stay empty.
        assertTrue(bust.isOver && bust.humanBusted)
        assertEquals(1, bust.humanLosses)
        assertTrue(bust.results.isEmpty())
    }
}
