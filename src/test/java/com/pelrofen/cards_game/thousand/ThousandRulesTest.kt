/*
 * Checks the Thousand engine and rules on hand-built or seeded states. It covers the auction,
 * kitty pickup, burying and trump choice; a redeal when all three seats pass; trick taking with
 * trump, card points and marriages; scoring the last trick for a made or failed contract; and when
 * the match ends. Engine calls that may shuffle again take the shared Random r.
 */
package com.pelrofen.cards_game.thousand

import com.pelrofen.cards_game.core.game.PlayedCard
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.thousand.engine.ThousandEngine
import com.pelrofen.cards_game.thousand.engine.ThousandRules
import com.pelrofen.cards_game.thousand.model.ThousandEvent
import com.pelrofen.cards_game.thousand.model.ThousandPhase
import com.pelrofen.cards_game.thousand.model.ThousandState
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** "QH" is the queen of hearts, "10S" the ten of spades. */
private fun cards(vararg s: String) = s.map { c ->
    Card(Rank.entries.first { it.label == c.dropLast(1) }, Suit.entries.first { it.name[0] == c.last() })
}

/**
 * Seats three hands from a three-seat layout, with only seat 0 flagged as the human. Phase and the
 * other fields keep their defaults unless a test copies them in.
 */
private fun table(vararg hands: List<Card>) = ThousandState(
    players = hands.mapIndexed { i, h -> Player(i, seatLayoutFor(3)[i], i == 0, h) },
)

class ThousandRulesTest {
    private val r = Random(1)

    @Test
    fun theAuctionWinnerTakesTheKittyBuriesThreeAndNamesTrump() {
        var s = ThousandEngine.newGame(random = Random(5))
        val kitty = s.kitty
        // Seven cards to each of three seats plus a three-card kitty account for all 24 cards.
        assertEquals(listOf(7, 7, 7, 3), s.players.map { it.hand.size } + kitty.size)
        assertEquals(1, s.turnIndex)
        // Seat 1 bids first and cannot open at 105; the opening bid is 100.
        assertThrows(IllegalArgumentException::class.java) { ThousandEngine.placeBid(s, 1, 105, r) }
        s = ThousandEngine.placeBid(s, 1, 100, r)
        s = ThousandEngine.placeBid(s, 2, 105, r)
        // After seat 0 passes, the turn returns to seat 1. Seat 1's pass then leaves seat 2 as the
        // only bidder, which closes the auction at 105.
        s = ThousandEngine.passBid(s, 0, r)
        assertEquals(1, s.turnIndex)
        s = ThousandEngine.passBid(s, 1, r)
        assertEquals(ThousandPhase.DISCARD, s.phase)
        assertEquals(2, s.contractor)
        assertEquals(105, s.currentBid)
        // The contractor takes the kitty: 7 + 3 = 10 cards.
        assertTrue(s.kitty.isEmpty() && s.player(2).hand.containsAll(kitty) && s.player(2).hand.size == 10)
        // Bids start at 100 and rise in steps of 5, so 115 leads to 120, and 120 cannot be raised
        // further.
        assertEquals(listOf(100, 120), listOf(ThousandRules.nextBid(0), ThousandRules.nextBid(115)))
        assertTrue(ThousandRules.canRaise(115) && !ThousandRules.canRaise(120))

        val hand = s.player(2).hand
        // Burying takes exactly three cards, and only the contractor may bury.
        assertThrows(IllegalArgumentException::class.java) { ThousandEngine.bury(s, 2, hand.take(2)) }
        assertThrows(IllegalArgumentException::class.java) { ThousandEngine.bury(s, 1, s.player(1).hand.take(3)) }
        s = ThousandEngine.bury(s, 2, hand.take(3))
        assertEquals(ThousandPhase.TRUMP, s.phase)
        // The buried cards leave the hand, which keeps its order, and are held apart in buried.
        assertEquals(hand.drop(3), s.player(2).hand)
        assertEquals(hand.take(3), s.buried)
        s = ThousandEngine.chooseTrump(s, 2, Suit.CLUBS)
        // The contractor names trump and leads the first trick.
        assertEquals(Triple(ThousandPhase.PLAY, Suit.CLUBS, 2), Triple(s.phase, s.trump, s.turnIndex))
    }

    @Test
    fun whenEveryonePassesTheHandIsDealtAgain() {
        val first = ThousandEngine.newGame(random = Random(2))
        var s = first
        for (seat in listOf(1, 2, 0)) s = ThousandEngine.passBid(s, seat, r)
        assertEquals(ThousandPhase.BIDDING, s.phase)
        // A redeal keeps the hand number and the dealer, clears the passes and gives seat 1 the
        // first bid again.
        assertEquals(Triple(1, 0, 1), Triple(s.handNumber, s.dealerIndex, s.turnIndex))
        assertTrue(s.passed.isEmpty() && s.kitty.size == 3 && s.players.all { it.hand.size == 7 })
        // Shuffling again from r gives hands that differ from the seeded first deal.
        assertNotEquals(first.players.map { it.hand }, s.players.map { it.hand })
    }

    @Test
    fun trumpTakesTheTrickItsCardPointsAndTheSecondMarriageCardScores() {
        assertEquals(120, CardDeck.full24.sumOf { ThousandRules.points(it) })
        // Seat 0 already played the queen of hearts this hand, so the king it plays now completes
        // a hearts marriage worth 100.
        var s = table(cards("KH", "10C"), cards("AH", "10S"), cards("9S", "JD")).copy(
            phase = ThousandPhase.PLAY, trump = Suit.SPADES, contractor = 0, turnIndex = 0,
            playedCards = mapOf(0 to cards("QH")),
        )
        s = ThousandEngine.playCard(s, 0, cards("KH")[0])
        assertEquals(ThousandEvent.Marriage(0, Suit.HEARTS, 100), s.lastEvent)
        assertEquals(mapOf(0 to 100), s.marriageBonus)
        // Seat 1 must follow hearts, so AH is its only legal card.
        assertEquals(cards("AH"), ThousandEngine.legalCards(s, 1))
        s = ThousandEngine.playCard(s, 1, cards("AH")[0])
        // Seat 2 has no hearts and trumps with 9S. It takes 4 + 11 + 0 = 15 card points and the
        // lead for trick 2.
        s = ThousandEngine.playCard(s, 2, cards("9S")[0])
        assertEquals(ThousandEvent.Trick(2, 15), s.lastEvent)
        assertEquals(mapOf(2 to 15), s.cardPoints)
        assertEquals(Pair(2, 2), s.turnIndex to s.trickNumber)
    }

    @Test
    fun theLastTrickScoresTheHandAndAShortContractorLosesTheBid() {
        // Seat 0 holds 95 and takes the last trick (A + 10 = 21): 116 with a 105 bid is made,
        // with a 120 bid it fails.
        fun lastTrick(bid: Int): ThousandState {
            // trickNumber 7 makes this the hand's final trick, so playing it out ends the hand.
            var s = table(cards("AC"), cards("10C"), cards("9C")).copy(
                phase = ThousandPhase.PLAY, trump = Suit.HEARTS, contractor = 0, currentBid = bid,
                turnIndex = 0, trickNumber = 7, cardPoints = mapOf(0 to 55, 1 to 20), marriageBonus = mapOf(0 to 40),
                scores = mapOf(0 to 200, 1 to 10, 2 to 30),
            )
            for (seat in 0 until 3) s = ThousandEngine.playCard(s, seat, s.player(seat).hand[0])
            assertEquals(ThousandPhase.HAND_OVER, s.phase)
            return s
        }
        val made = lastTrick(105)
        // A made contract scores the contractor's full 116 rather than the bid. The others add
        // their card points: 200 + 116 = 316, 10 + 20 = 30 and 30 + 0 = 30.
        assertEquals(mapOf(0 to 116, 1 to 20, 2 to 0), made.lastHandScores)
        assertEquals(mapOf(0 to 316, 1 to 30, 2 to 30), made.scores)
        val failed = lastTrick(120)
        // A failed contract costs the bid, 200 - 120 = 80, while the other seats still score their
        // points.
        assertEquals(mapOf(0 to -120, 1 to 20, 2 to 0), failed.lastHandScores)
        assertEquals(mapOf(0 to 80, 1 to 30, 2 to 30), failed.scores)
    }

    @Test
    fun theGameEndsAtAThousandOrAfterTheTenthHand() {
        val over = table(emptyList(), emptyList(), emptyList()).copy(phase = ThousandPhase.HAND_OVER, dealerIndex = 1)
        val reached = over.copy(handNumber = 3, scores = mapOf(1 to 1000))
        // A score of 1000 ends the match even at hand 3.
        assertEquals(ThousandPhase.GAME_OVER, ThousandEngine.nextHand(reached, r).phase)
        // The match also ends after hand 10.
        assertEquals(ThousandPhase.GAME_OVER, ThousandEngine.nextHand(over.copy(handNumber = 10), r).phase)
        val next = ThousandEngine.nextHand(over.copy(handNumber = 9, scores = mapOf(0 to 999)), r)
        assertEquals(ThousandPhase.BIDDING, next.phase)
        // At hand 9 with 999, play moves on to hand 10. The dealer passes from seat 1 to seat 2,
        // and seat 0, the next seat after the dealer, bids first.
        assertEquals(listOf(10, 2, 0), listOf(next.handNumber, next.dealerIndex, next.turnIndex))
        assertEquals(mapOf(0 to 999), next.scores)
    }
}
