/*
 * Checks the Hearts engine and rules on hand-built or seeded states: legal cards when leading,
 * following and void, passing in each direction, the five-hand schedule, trick winners with their
 * penalty points, and moon scoring at the last trick. The final test pushes states into the view
 * model through its private apply method by reflection to count moons in the match result. Fixed
 * deals come either from table or from newGame with a seeded Random.
 */
package com.pelrofen.cards_game.hearts

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.PlayedCard
import com.pelrofen.cards_game.core.game.StatIds
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.hearts.engine.HeartsEngine
import com.pelrofen.cards_game.hearts.engine.HeartsRules
import com.pelrofen.cards_game.hearts.model.HeartsPhase
import com.pelrofen.cards_game.hearts.model.HeartsState
import com.pelrofen.cards_game.hearts.model.PassDirection
import com.pelrofen.cards_game.hearts.ui.HeartsViewModel
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** "QS" is the queen of spades, "10H" the ten of hearts. */
private fun cards(vararg s: String) = s.map { c ->
    Card(Rank.entries.first { it.label == c.dropLast(1) }, Suit.entries.first { it.name[0] == c.last() })
}

/**
 * Seat i gets the i-th hand and seat position of a four-seat layout, and only seat 0 is flagged as
 * the human. Other fields keep their defaults, which the tests treat as the first trick with
 * hearts not yet broken.
 */
private fun table(vararg hands: List<Card>) = HeartsState(
    players = hands.mapIndexed { i, h -> Player(i, seatLayoutFor(4)[i], i == 0, h) },
    phase = HeartsPhase.PLAY,
)

class HeartsRulesTest {
    @Test
    fun legalCardsFollowSuitKeepHeartsAndPenaltiesBack() {
        val mixed = table(cards("7H", "9C", "QS"), emptyList(), emptyList(), emptyList())
        // Leading: no heart until hearts are broken, unless the hand holds only hearts.
        assertEquals(cards("9C", "QS"), HeartsRules.legalCards(mixed, 0))
        assertEquals(cards("7H", "9C", "QS"), HeartsRules.legalCards(mixed.copy(heartsBroken = true), 0))
        assertEquals(cards("7H", "AH"), HeartsRules.legalCards(table(cards("7H", "AH"), emptyList(), emptyList(), emptyList()), 0))
        // Following: the led suit is a must.
        val led = mixed.copy(trick = listOf(PlayedCard(1, cards("6S")[0])))
        // Spades were led and QS is the only spade, so it is forced even though it carries penalty
        // points.
        assertEquals(cards("QS"), HeartsRules.legalCards(led, 0))
        // Void on the first trick: no penalty card while another card is left; from trick 2 anything.
        val diamondsLed = mixed.copy(trick = listOf(PlayedCard(1, cards("6D")[0])))
        // Seat 0 holds no diamonds. On the first trick both the heart and the queen of spades are
        // held back while the club remains.
        assertEquals(cards("9C"), HeartsRules.legalCards(diamondsLed, 0))
        assertEquals(cards("7H", "9C", "QS"), HeartsRules.legalCards(diamondsLed.copy(trickNumber = 2), 0))
        val onlyPenalties = diamondsLed.copy(players = table(cards("7H", "QS"), emptyList(), emptyList(), emptyList()).players)
        assertEquals(cards("7H", "QS"), HeartsRules.legalCards(onlyPenalties, 0))
        assertThrows(IllegalArgumentException::class.java) {
            // Setting turnIndex to 0 gives seat 0 the move, so the rejection concerns the queen of
            // spades on the first trick.
            HeartsEngine.playCard(diamondsLed.copy(turnIndex = 0), 0, cards("QS")[0])
        }
    }

    @Test
    fun threeCardsPassInTheHandsDirectionAndTheSixOfClubsLeads() {
        // Step is how many seats onward a pass lands: left is seat + 1, across is seat + 2, and
        // right is seat + 3, which is seat - 1 modulo 4.
        for ((direction, step) in listOf(PassDirection.LEFT to 1, PassDirection.RIGHT to 3, PassDirection.ACROSS to 2)) {
            var s = HeartsEngine.newGame(Difficulty.MEDIUM, Random(7)).copy(direction = direction)
            val dealt = s.players.map { it.hand }
            // A pass must be exactly three distinct cards from the passer's own hand. Two cards, a
            // repeated card and another seat's cards are each rejected.
            assertThrows(IllegalArgumentException::class.java) { HeartsEngine.choosePass(s, 0, dealt[0].take(2)) }
            assertThrows(IllegalArgumentException::class.java) {
                HeartsEngine.choosePass(s, 0, listOf(dealt[0][0], dealt[0][0], dealt[0][1]))
            }
            assertThrows(IllegalArgumentException::class.java) { HeartsEngine.choosePass(s, 0, dealt[1].take(3)) }
            // The phase stays PASSING until the fourth seat has chosen, and only then are the
            // cards exchanged.
            for (seat in 0 until 4) {
                assertEquals(HeartsPhase.PASSING, s.phase)
                s = HeartsEngine.choosePass(s, seat, dealt[seat].take(3))
            }
            assertEquals(HeartsPhase.PLAY, s.phase)
            for (seat in 0 until 4) {
                val hand = s.player((seat + step) % 4).hand
                // Three cards out and three cards in leave every hand at its dealt size of nine.
                assertEquals(9, hand.size)
                assertTrue(hand.containsAll(dealt[seat].take(3)))
                assertTrue(s.player(seat).hand.none { it in dealt[seat].take(3) })
            }
            // Whichever seat the engine gives the first turn must hold the six of clubs.
            assertTrue(cards("6C")[0] in s.player(s.turnIndex).hand)
        }
    }

    @Test
    fun handFourPassesNothingAndTheMatchEndsAfterHandFive() {
        val over = HeartsEngine.newGame(random = Random(3)).copy(phase = HeartsPhase.HAND_OVER, handNumber = 3,
            direction = PassDirection.ACROSS)
        val fourth = HeartsEngine.nextHand(over, Random(3))
        assertEquals(4, fourth.handNumber)
        assertEquals(PassDirection.NONE, fourth.direction)
        assertEquals(HeartsPhase.PLAY, fourth.phase)
        assertThrows(IllegalArgumentException::class.java) {
            // With no pass direction, a pass is refused even when the phase is forced to PASSING.
            HeartsEngine.choosePass(fourth.copy(phase = HeartsPhase.PASSING), 0, fourth.player(0).hand.take(3))
        }
        val fifth = HeartsEngine.nextHand(fourth.copy(phase = HeartsPhase.HAND_OVER), Random(3))
        assertEquals(PassDirection.LEFT to HeartsPhase.PASSING, fifth.direction to fifth.phase)
        // Once hand 5 is over, nextHand ends the match instead of dealing a sixth hand.
        assertEquals(HeartsPhase.GAME_OVER, HeartsEngine.nextHand(fifth.copy(phase = HeartsPhase.HAND_OVER), Random(3)).phase)
    }

    @Test
    fun theLedSuitsHighestCardTakesTheTrickAndItsPenaltyPoints() {
        var s = table(cards("9C", "7D"), cards("KC", "8D"), cards("QS", "9D"), cards("AH", "6D"))
            .copy(trickNumber = 2, turnIndex = 0)
        // Seat 0 leads clubs. Seats 2 and 3 hold no clubs and, past the first trick, may discard
        // the queen of spades and a heart.
        for (c in listOf("9C", "KC", "QS", "AH")) s = HeartsEngine.playCard(s, s.turnIndex, cards(c)[0])
        // KC is the highest club, so seat 1 wins even though AH outranks it. Seat 1 then leads,
        // takes 13 for the queen plus 1 for the heart, making 14, and the heart breaks hearts.
        assertEquals(1, s.lastWinnerId)
        assertEquals(1, s.turnIndex)
        assertEquals(14, s.lastTrickPoints)
        assertEquals(mapOf(1 to 14), s.handPoints)
        assertTrue(s.heartsBroken)
        assertEquals(3, s.trickNumber)
    }

    @Test
    fun theNinthTrickScoresTheHandWithTheMoonRule() {
        // The 3 and 19 are split between two seats, so nobody took all 22 points and the scores
        // come back unchanged.
        assertEquals(mapOf(0 to 3, 1 to 19, 2 to 0, 3 to 0), HeartsRules.handScores(mapOf(0 to 3, 1 to 19, 2 to 0, 3 to 0)))
        // Seat 1 has 21 points and takes the last heart: it shot the moon.
        var s = table(cards("7D"), cards("AD"), cards("10H"), cards("KC")).copy(
            trickNumber = 9, turnIndex = 0, heartsBroken = true, handPoints = mapOf(1 to 21),
            totals = mapOf(0 to 3, 1 to 4, 2 to 5, 3 to 6),
        )
        // Seat 1's AD wins the diamond trick and picks up the ten of hearts, taking seat 1 from 21
        // to all 22 points.
        for (seat in 0 until 4) s = HeartsEngine.playCard(s, seat, s.player(seat).hand[0])
        assertEquals(HeartsPhase.HAND_OVER, s.phase)
        // Shooting the moon scores the shooter 0 and every other seat 22 instead.
        assertEquals(mapOf(0 to 22, 1 to 0, 2 to 22, 3 to 22), s.lastHandPoints)
        // Totals add the hand: 3 + 22 = 25, 4 + 0 = 4, 5 + 22 = 27 and 6 + 22 = 28.
        assertEquals(mapOf(0 to 25, 1 to 4, 2 to 27, 3 to 28), s.totals)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun aMoonCountsOnlyWhenTheHumanTookEveryPenaltyPoint() {
        // Replaces Dispatchers.Main with a test dispatcher for the view model's work. It is reset
        // in finally so the replacement does not leak into later tests.
        Dispatchers.setMain(StandardTestDispatcher())
        try {
            val vm = HeartsViewModel(Difficulty.EASY, Random(1), botDelayMs = 0)
            // apply is private, so reflection opens it and lets the test push chosen states
            // straight into the view model.
            val apply = HeartsViewModel::class.java.getDeclaredMethod("apply", HeartsState::class.java)
                .apply { isAccessible = true }
            val game = vm.ui.value.game
            val hands = listOf(
                mapOf(0 to 0, 1 to 22, 2 to 22, 3 to 22), // the human shot the moon
                mapOf(0 to 0, 1 to 2, 2 to 7, 3 to 13), // clean hand, every bot took some
                mapOf(0 to 22, 1 to 0, 2 to 22, 3 to 22), // a bot shot the moon
            )
            // Only hand 1, where seat 0 scores 0 and each bot 22, is the human's moon. Hand 2 is a
            // hand where the human took no points, and hand 3 is a bot's moon.
            hands.forEachIndexed { i, points ->
                apply.invoke(vm, game.copy(phase = HeartsPhase.HAND_OVER, handNumber = i + 1, lastHandPoints = points))
            }
            apply.invoke(vm, game.copy(phase = HeartsPhase.GAME_OVER, handNumber = 5))
            // Ending the match at hand 5 builds the result, and only the human's moon may count.
            assertEquals(1, vm.ui.value.result!!.counters[StatIds.MOONS])
        } finally {
            Dispatchers.resetMain()
        }
    }
}
