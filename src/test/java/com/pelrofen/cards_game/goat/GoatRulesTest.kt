/*
 * Tests Goat rules and engine on four hand-built seats with spades as trump, plus one game run
 * through GoatViewModel. Card points must total 120 over the 36-card deck, and a card must follow
 * the led suit only when one is held. trickWinner picks the highest trump, else the highest card
 * of the led suit. After all four seats play, the trick is in TRICK_OVER; nextTrick then scores it
 * and gives the lead to its winner, and after the last trick it ends the game and names the sole
 * lowest scorer as goat.
 */
package com.pelrofen.cards_game.goat

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank.*
import com.pelrofen.cards_game.core.model.Suit.*
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.goat.engine.GoatEngine
import com.pelrofen.cards_game.goat.engine.GoatRules
import com.pelrofen.cards_game.goat.model.GoatPhase
import com.pelrofen.cards_game.goat.model.GoatState
import com.pelrofen.cards_game.goat.model.TrickCard
import com.pelrofen.cards_game.goat.ui.GoatViewModel
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class GoatRulesTest {
    /** Four seats holding [hands]; spades are trump. */
    private fun table(vararg hands: List<Card>) =
        GoatState(players = seatLayoutFor(4).mapIndexed { i, seat -> Player(i, seat, i == 0, hands[i]) }, trumpSuit = SPADES)

    @Test
    fun pointsAddUpToTheDeck() {
        // Ace 11, ten 10, king 4, queen 3, jack 2, nine 0.
        assertEquals(listOf(11, 10, 4, 3, 2, 0), listOf(ACE, TEN, KING, QUEEN, JACK, NINE).map { GoatRules.points(Card(it, HEARTS)) })
        // Each suit gives 11 + 10 + 4 + 3 + 2 = 30, and four suits make 120.
        assertEquals(120, CardDeck.full36.sumOf { GoatRules.points(it) })
    }

    @Test
    fun legalCardsFollowTheLedSuitOnlyWhenHeld() {
        val hand = listOf(Card(SIX, HEARTS), Card(ACE, CLUBS), Card(SEVEN, SPADES))
        val s = table(hand, listOf(Card(KING, CLUBS)), emptyList(), emptyList())
        // With an empty trick, every card is legal.
        assertEquals(hand, GoatRules.legalCards(s, 0))
        val clubsLed = s.copy(trick = listOf(TrickCard(3, Card(NINE, CLUBS))))
        // Clubs are led and seat 0 holds the ace of clubs, so only that card may be played.
        assertEquals(listOf(Card(ACE, CLUBS)), GoatRules.legalCards(clubsLed, 0))
        val diamondsLed = s.copy(trick = listOf(TrickCard(3, Card(NINE, DIAMONDS))))
        // Diamonds are led and seat 0 holds none, so any card may be played, the trump included.
        assertEquals(hand, GoatRules.legalCards(diamondsLed, 0))
    }

    @Test
    fun trumpTakesTheTrickAndOffSuitNeverDoes() {
        val empty = table(emptyList(), emptyList(), emptyList(), emptyList())
        // Seat ids follow card order, so the first card belongs to seat 0 and leads.
        fun winner(vararg cards: Card) = GoatRules.trickWinner(empty.copy(trick = cards.mapIndexed { i, c -> TrickCard(i, c) }))
        // No trump: the highest card of the led suit wins, an off-suit ace does not.
        assertEquals(2, winner(Card(TEN, HEARTS), Card(ACE, CLUBS), Card(KING, HEARTS), Card(SIX, HEARTS)))
        // The lowest trump beats the led ace.
        assertEquals(3, winner(Card(ACE, HEARTS), Card(KING, HEARTS), Card(ACE, CLUBS), Card(SIX, SPADES)))
        // An unfinished trick has no winner yet.
        assertNull(winner(Card(ACE, HEARTS)))
    }

    @Test
    fun theWinnerScoresTheTrickAndLeadsTheNext() {
        var s = table(
            listOf(Card(TEN, HEARTS), Card(SIX, CLUBS)), listOf(Card(ACE, HEARTS), Card(SEVEN, CLUBS)),
            listOf(Card(SIX, SPADES), Card(EIGHT, CLUBS)), listOf(Card(KING, HEARTS), Card(NINE, CLUBS)),
        )
        // Seats 0 to 3 play ten of hearts, ace of hearts, six of spades and king of hearts.
        for (id in 0..3) s = GoatEngine.playCard(s, id, s.players[id].hand.first())
        assertEquals(GoatPhase.TRICK_OVER, s.phase)
        s = GoatEngine.nextTrick(s)
        assertEquals(GoatPhase.PLAY, s.phase)
        // Seat 2's six of spades trumps the hearts, wins 10 + 11 + 0 + 4 = 25 points and leads
        // next.
        assertEquals(2, s.lastWinnerId)
        assertEquals(2, s.turnIndex)
        assertEquals(2, s.leaderIndex)
        assertEquals(25, s.pointsOf(2))
        assertEquals(1, s.tricksOf(2))
        assertEquals(25, s.lastTrickPoints)
    }

    @Test
    fun theSoleLowestScorerIsTheGoatAndATieHasNone() {
        // Last trick: seat 1's ace of hearts wins 11 + 10 points.
        val last = table(listOf(Card(TEN, HEARTS)), listOf(Card(ACE, HEARTS)), listOf(Card(SIX, CLUBS)), listOf(Card(SEVEN, CLUBS)))
        fun finish(points: Map<Int, Int>): GoatState {
            // Starting points are set before the last trick, so the final totals are known.
            var s = last.copy(points = points)
            for (id in 0..3) s = GoatEngine.playCard(s, id, s.players[id].hand.single())
            return GoatEngine.nextTrick(s)
        }
        // Seat 1 gains 21, for totals of 40, 51, 20 and 9; seat 3 alone is lowest and becomes the
        // goat.
        val over = finish(mapOf(0 to 40, 1 to 30, 2 to 20, 3 to 9))
        assertEquals(GoatPhase.GAME_OVER, over.phase)
        assertEquals(3, over.goatId)
        // Seats 2 and 3 tie as lowest on 14, so there is no goat.
        assertNull(finish(mapOf(0 to 40, 1 to 30, 2 to 14, 3 to 14)).goatId)
    }

    /** The game ends in nextTrick, and that state still plays the win/lose/draw cue. */
    @Test
    fun theLastTrickPlaysTheOutcomeCue() = runTest {
        // Main-dispatched view-model coroutines run on the test scheduler; the finally block
        // resets the dispatcher.
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        try {
            val vm = GoatViewModel(Difficulty.MEDIUM, Random.Default, botDelayMs = 10)
            val cues = mutableListOf<GameFeedback>()
            // The unconfined collector in backgroundScope records every cue as it is emitted and
            // is cancelled when the test ends.
            backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { vm.feedback.toList(cues) }
            // Over 200 steps of 500 virtual ms, the human taps its first playable card, or nothing
            // when none is playable.
            repeat(200) {
                val ui = vm.ui.value
                ui.game.humanPlayer.hand.firstOrNull { it.id in ui.playableIds }?.let(vm::onCardTapped)
                advanceTimeBy(500)
            }
            // A null result means the game didn't end within those steps.
            val result = checkNotNull(vm.ui.value.result) { "Goat did not end" }
            // The final cue must be the outcome's feedback, even though the game ends inside
            // nextTrick.
            assertEquals(result.outcome.toFeedback(), cues.last())
        } finally {
            Dispatchers.resetMain()
        }
    }
}
