/*
 * Tests the Believe engine as pure functions on hand-built states, and its view model under a
 * virtual-time coroutine scheduler. The table helper gives seat 0 a chosen hand and each other
 * seat a nine and a ten, so a six claim can be played honestly or as a lie. Engine tests chain
 * playCards, then believe or challenge, then resolveReveal, which must come in that order because
 * a challenge only leaves the state in the reveal phase. View-model tests share vmTest for
 * dispatcher setup and cue collection, and playOut to drive the human until the game ends.
 */
package com.pelrofen.cards_game.believe

import com.pelrofen.cards_game.believe.engine.BelieveEngine
import com.pelrofen.cards_game.believe.engine.BelieveRules
import com.pelrofen.cards_game.believe.model.BelieveMove
import com.pelrofen.cards_game.believe.model.BelievePhase
import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.believe.ui.BelieveViewModel
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.core.game.toFeedback
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank.*
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.Suit.*
import com.pelrofen.cards_game.core.model.seatLayoutFor
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class BelieveRulesTest {
    /**
     * Two sixes, the rank a new game claims first, so playing both is a true claim.
     */
    private val sixes = listOf(Card(SIX, CLUBS), Card(SIX, HEARTS))
    /**
     * Never a six, so playing it under a six claim is a lie.
     */
    private val ace = Card(ACE, SPADES)

    /** Three seats; seat 0 holds [mine], the others two cards each. */
    private fun table(mine: List<Card>) = BelieveState(
        players = seatLayoutFor(3).mapIndexed { i, seat ->
            Player(i, seat, i == 0, if (i == 0) mine else listOf(Card(NINE, Suit.entries[i]), Card(TEN, Suit.entries[i])))
        },
    )

    @Test
    fun newGameDealsTheDeckEvenly() {
        for (count in 2..4) {
            // Seeding with the count keeps each deal reproducible.
            val s = BelieveEngine.newGame(count, random = Random(count))
            assertEquals(count, s.players.size)
            // 36 divides evenly by 2, 3 and 4, giving 18, 12 and 9 cards each.
            assertTrue(s.players.all { it.cardCount == 36 / count })
            assertEquals(0, s.turnIndex)
            assertEquals(SIX, s.claimRank)
        }
    }

    @Test
    fun aClaimGoesFaceDownAndTheNextPlayerResponds() {
        // Seat 0 truthfully claims its two sixes; play passes to seat 1, which must respond, and
        // the two cards lie face down in the pile.
        val s = BelieveEngine.playCards(table(sixes + ace), 0, sixes)
        assertEquals(BelievePhase.RESPOND, s.phase)
        assertEquals(1, s.turnIndex)
        assertEquals(2, s.claimCount)
        assertEquals(sixes, s.pile)
        assertEquals(listOf(ace), s.player(0).hand)
        assertEquals(BelieveMove.Play(0, 2, SIX), s.lastMove)
        // An empty play and a play by seat 1 before its turn both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { BelieveEngine.playCards(table(sixes + ace), 0, emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { BelieveEngine.playCards(table(sixes + ace), 1, sixes) }
        // Believing keeps the pile; the believer opens the next rank.
        val b = BelieveEngine.believe(s, 1)
        assertEquals(BelievePhase.PLAY, b.phase)
        // The turn stays with the believer, seat 1, who now plays the next rank, seven.
        assertEquals(1, b.turnIndex)
        assertEquals(SEVEN, b.claimRank)
        assertEquals(2, b.pile.size)
        // Ranks wrap, so after ace the claim goes back to six.
        assertEquals(SIX, BelieveRules.nextRank(ACE))
    }

    @Test
    fun aTruthfulClaimChallengedGivesThePileToTheChallenger() {
        // Seat 1 challenges a true claim, so nothing is caught and the challenger itself is the
        // taker.
        val revealed = BelieveEngine.challenge(BelieveEngine.playCards(table(sixes + ace), 0, sixes), 1)
        assertEquals(BelievePhase.REVEAL, revealed.phase)
        assertEquals(BelieveMove.Reveal(1, sixes, caught = false, takerId = 1), revealed.lastMove)
        val s = BelieveEngine.resolveReveal(revealed, Random(1))
        assertEquals(BelievePhase.PLAY, s.phase)
        // Seat 1 had 2 cards and takes the 2 sixes, giving 4; the turn then moves past the taker
        // to seat 2.
        assertEquals(4, s.player(1).cardCount)
        assertTrue(s.pile.isEmpty())
        assertEquals(2, s.turnIndex)
        assertEquals(SEVEN, s.claimRank)
        assertNull(s.winnerId)
    }

    @Test
    fun aCaughtLiarTakesThePile() {
        // Seat 0 plays the ace under a six claim; the challenge catches the lie and makes seat 0
        // the taker.
        val revealed = BelieveEngine.challenge(BelieveEngine.playCards(table(sixes + ace), 0, listOf(ace)), 1)
        assertEquals(BelieveMove.Reveal(1, listOf(ace), caught = true, takerId = 0), revealed.lastMove)
        val s = BelieveEngine.resolveReveal(revealed, Random(1))
        // Seat 0 kept its two sixes and takes the ace back, giving 3 cards; the challenger, seat
        // 1, plays next.
        assertEquals(3, s.player(0).cardCount)
        assertTrue(ace in s.player(0).hand)
        assertEquals(1, s.turnIndex)
        assertFalse(s.isOver)
    }

    @Test
    fun emptyingTheHandWinsWhenBelievedOrProvedTrue() {
        // Seat 0 holds only the two sixes, so this play empties its hand.
        val last = BelieveEngine.playCards(table(sixes), 0, sixes)
        val believed = BelieveEngine.believe(last, 1)
        // Believing the final claim ends the game at once, with seat 0 as winner.
        assertEquals(BelievePhase.GAME_OVER, believed.phase)
        assertEquals(0, believed.winnerId)
        val proved = BelieveEngine.resolveReveal(BelieveEngine.challenge(last, 1), Random(1))
        assertTrue(proved.isOver)
        assertEquals(0, proved.winnerId)
        // A last card that was a lie goes back with the pile: no winner.
        val lie = BelieveEngine.resolveReveal(BelieveEngine.challenge(BelieveEngine.playCards(table(listOf(ace)), 0, listOf(ace)), 1), Random(1))
        assertFalse(lie.isOver)
        // The ace returns to seat 0, whose hand is once more just that card.
        assertEquals(listOf(ace), lie.player(0).hand)
    }

    /**
     * Plays the human through [vm] until the game ends: one honest card when it holds the claimed
     * rank (else any one), and a check whenever [check] says so.
     */
    private fun TestScope.playOut(vm: BelieveViewModel, check: (BelieveState) -> Boolean): BelieveState {
        // 2000 rounds of 500 virtual ms is the limit before the game counts as stuck.
        repeat(2000) {
            val g = vm.ui.value.game
            if (g.isOver) return g
            // Acts only on the human's turn; otherwise the loop just advances time so the bots can
            // move.
            if (g.turnIndex == g.humanIndex) when (g.phase) {
                BelievePhase.PLAY -> {
                    // Plays the first card of the claimed rank, making the claim honest when
                    // possible; otherwise it plays the first card, which is a lie.
                    vm.onCardTapped(g.humanPlayer.hand.firstOrNull { it.rank == g.claimRank } ?: g.humanPlayer.hand.first())
                    vm.onPlaySelected()
                }
                // check decides, per state, whether the human challenges the claim or believes it.
                BelievePhase.RESPOND -> if (check(g)) vm.onChallenge() else vm.onBelieve()
                else -> Unit
            }
            // Lets the bot delays elapse on the virtual clock.
            advanceTimeBy(500)
        }
        throw AssertionError("Believe did not end")
    }

    private fun vmTest(body: suspend TestScope.(MutableList<GameFeedback>, BelieveViewModel) -> Unit) = runTest {
        // Main-dispatched coroutines in the view model run on the test scheduler; resetMain in
        // finally restores the dispatcher even when the body fails.
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        try {
            // A 10 ms bot delay means each 500 ms advance in playOut covers many bot moves.
            val vm = BelieveViewModel(Difficulty.HARD, 2, botDelayMs = 10)
            val cues = mutableListOf<GameFeedback>()
            // Collecting on an unconfined dispatcher in backgroundScope puts each cue into cues as
            // soon as it is emitted, and the collector is cancelled when the test ends.
            backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { vm.feedback.toList(cues) }
            body(cues, vm)
        } finally {
            Dispatchers.resetMain()
        }
    }

    /** A game ending on a reveal still plays its outcome cue. */
    @Test
    fun aGameEndingOnARevealPlaysTheOutcomeCue() = vmTest { cues, vm ->
        // Checks only a final play; a true one ends the game on the reveal. Some deals end otherwise.
        repeat(30) {
            // Challenges only when the last player's hand is empty, that is, on a final claim;
            // lastPlayerId must be set whenever the human responds.
            val end = playOut(vm) { g -> g.player(g.lastPlayerId!!).hand.isEmpty() }
            // Only a game ending on a reveal tests the cue; any other ending restarts, for up to
            // 30 games.
            if (end.lastMove is BelieveMove.Reveal) {
                // The last cue emitted must be the feedback for the result's outcome.
                assertEquals(vm.ui.value.result!!.outcome.toFeedback(), cues.last())
                return@vmTest
            }
            vm.onRestart()
        }
        throw AssertionError("No game ended on a reveal")
    }

    /** A restart starts the lie counts of the next result from zero. */
    @Test
    fun restartClearsTheLieCounts() = vmTest { _, vm ->
        // Checks every lie, over new games until one is caught; then a game with no checks.
        var caught = false
        repeat(10) {
            if (!caught) {
                vm.onRestart()
                // Challenges whenever a hidden card differs from the claimed rank, which is every
                // lie; caught records that one such challenge happened, which stops further games.
                playOut(vm) { g -> g.hiddenCards.any { it.rank != g.claimRank }.also { caught = caught || it } }
            }
        }
        // The game just played counted at least one caught lie.
        assertTrue(vm.ui.value.result!!.counters["lies_caught"]!! > 0)
        vm.onRestart()
        // This game never challenges, so it can catch no lies; any nonzero count would have to
        // come from before the restart.
        playOut(vm) { false }
        assertEquals(0, vm.ui.value.result!!.counters["lies_caught"])
    }
}
