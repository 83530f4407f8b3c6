/*
 * Tests Durak rules and engine on small hand-built states. Cards are written as a rank label
 * followed by a suit initial. game() seats one hand per string, with seat 0 as the human, and
 * takes an optional deck and a face-up trump card; the trump counts as taken when no deck is
 * given. Each test chains engine calls such as playAttack, playDefense, pass, take and transfer,
 * each returning a new state, and checks the options DurakRules offers between steps.
 */
package com.pelrofen.cards_game.durak

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.durak.engine.DurakEngine
import com.pelrofen.cards_game.durak.engine.DurakRules
import com.pelrofen.cards_game.durak.model.DurakMove
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakState
import com.pelrofen.cards_game.durak.model.DurakVariant
import com.pelrofen.cards_game.durak.model.TablePair
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules and engine on dealt hands; trump is spades unless given, player 0 is the human. */
class DurakRulesTest {
    /**
     * Parses, for example, "10D": dropping the last character leaves the rank label "10", and the
     * suit is the one whose name starts with the last character.
     */
    private fun c(s: String) = Card(Rank.entries.first { it.label == s.dropLast(1) }, Suit.entries.first { it.name[0] == s.last() })
    /**
     * Splits on spaces and skips empty pieces, so an empty string gives an empty list.
     */
    private fun cards(s: String) = s.split(" ").filter { it.isNotEmpty() }.map(::c)
    /**
     * The number of hands sets the seat count, and each seat takes its place from seatLayoutFor
     * for that count.
     */
    private fun game(vararg hands: String, deck: String = "", trump: String = "7S", variant: DurakVariant = DurakVariant.PODKIDNOY) =
        DurakState(
            players = hands.mapIndexed { i, h -> Player(i, seatLayoutFor(hands.size)[i], i == 0, cards(h)) },
            deck = cards(deck), trumpCard = c(trump), trumpTaken = deck.isEmpty(), variant = variant,
        )
    /**
     * The hand as a set, for checks that ignore card order.
     */
    private fun DurakState.hand(i: Int) = player(i).hand.toSet()

    @Test
    fun dealAndLegalAttacks() {
        // Three players get 6 cards each, 18 in all; one more card is the face-up trump, which
        // leaves 36 - 18 - 1 = 17 in the deck.
        val g = DurakEngine.newGame(3, Difficulty.MEDIUM, Random(7), DurakVariant.TRANSFER)
        assertEquals(listOf(6, 6, 6), g.players.map { it.cardCount })
        assertEquals(36 - 18 - 1, g.deck.size)
        val lowestTrump = g.players.flatMap { it.hand }.filter { it.suit == g.trumpSuit }.minBy { it.rank.pip }
        // Whoever holds the lowest trump in any hand attacks first, and the next seat defends.
        assertTrue(lowestTrump in g.attacker.hand)
        assertEquals((g.attackerIndex + 1) % 3, g.defenderIndex)

        // Empty table: any card, non-trumps first; then only ranks on the table.
        val s = game("6H 9C 6D 8S", "8H KH 6C", "9D 10D")
        // Seat 0 leads on an empty table, so every card is offered, with the trump 8S placed after
        // the three non-trumps.
        assertEquals(cards("6D 6H 9C 8S"), DurakRules.attackOptions(s, 0))
        // Seat 2 is not the attacker, so on an empty table it has no options.
        assertTrue(DurakRules.attackOptions(s, 2).isEmpty())
        val beaten = DurakEngine.playDefense(DurakEngine.playAttack(s, 0, c("6H")), 1, c("8H"))
        assertEquals(DurakPhase.PODKID, beaten.phase)
        assertEquals(1, beaten.table.single().defenseBy)
        // With 6H and 8H on the table, only seat 0's matching ranks, 6D and 8S, remain.
        assertEquals(cards("6D 8S"), DurakRules.attackOptions(beaten, 0))
        // The attacker throws in first; the next seat waits for the pass.
        assertTrue(DurakRules.attackOptions(beaten, 2).isEmpty())
        val passed = DurakEngine.pass(beaten, 0)
        // After the attacker passes, seat 2 becomes the active player to throw in.
        assertEquals(2, passed.activePlayerIndex)
        assertEquals(DurakMove.Pass(0), passed.lastMove)
    }

    @Test
    fun beatingWithSuitAndTrump() {
        val trump = Suit.SPADES
        assertTrue(DurakRules.canBeat(c("7H"), c("9H"), trump))
        assertFalse(DurakRules.canBeat(c("9H"), c("7H"), trump))
        // Any trump beats a non-trump, but no non-trump beats a trump.
        assertTrue(DurakRules.canBeat(c("AH"), c("6S"), trump))
        assertFalse(DurakRules.canBeat(c("6S"), c("AH"), trump))
        // Between two trumps, rank decides.
        assertTrue(DurakRules.canBeat(c("8S"), c("10S"), trump))
        assertFalse(DurakRules.canBeat(c("10S"), c("8S"), trump))
        // A card of a different non-trump suit never beats, whatever its rank.
        assertFalse(DurakRules.canBeat(c("7H"), c("KD"), trump))
        val s = DurakEngine.playAttack(game("QH 9C", "KD 6S JH"), 0, c("QH"))
        // Against QH with spades as trump, only the trump 6S beats it: KD is off-suit and JH is
        // lower.
        assertEquals(cards("6S"), DurakRules.playableCards(s, 1))
        // Playing JH, which can't beat QH, throws.
        assertThrows(IllegalArgumentException::class.java) { DurakEngine.playDefense(s, 1, c("JH")) }
    }

    @Test
    fun transferPassesTheAttackOn() {
        val s = DurakEngine.playAttack(game("8H 9C", "8D 9H 9D 10D", "6C 7C 8C", variant = DurakVariant.TRANSFER), 0, c("8H"))
        // Seat 1 can transfer only with a card of the attack's rank, 8D.
        assertEquals(cards("8D"), DurakRules.transferOptions(s, 1))
        val t = DurakEngine.transfer(s, 1, c("8D"))
        // The attack passes on: seat 2 now defends both eights, and seat 0 stays the attacker.
        assertEquals(2, t.defenderIndex)
        assertEquals(0, t.attackerIndex)
        assertEquals(DurakPhase.DEFEND, t.phase)
        assertEquals(cards("8H 8D"), t.unbeaten)
        // Never back to the attacker; a receiver needs as many cards as the table will hold.
        assertEquals(cards("8C"), DurakRules.transferOptions(t, 2))
        // A transfer from seat 2 would go to seat 1, skipping the attacker, seat 0.
        assertEquals(1, DurakRules.transferTarget(t))
        val short = t.copy(players = t.players.map { if (it.id == 1) it.withHand(cards("9D")) else it })
        // With one card, seat 1 couldn't face the three eights a second transfer would leave, so
        // seat 2 loses the option.
        assertTrue(DurakRules.transferOptions(short, 2).isEmpty())
        // Not once a card is beaten, not in the throw-in-only variant, not with two players.
        val covered = DurakEngine.playDefense(s, 1, c("9H"))
        val thrown = DurakEngine.playAttack(covered, 0, c("9C"))
        assertEquals(DurakPhase.DEFEND, thrown.phase)
        // Once a card is beaten, the thrown-in 9C can't be transferred, even though seat 1 holds
        // 9D.
        assertTrue(DurakRules.transferOptions(thrown, 1).isEmpty())
        assertTrue(DurakRules.transferOptions(s.copy(variant = DurakVariant.PODKIDNOY), 1).isEmpty())
        assertThrows(IllegalArgumentException::class.java) { DurakEngine.transfer(s.copy(variant = DurakVariant.PODKIDNOY), 1, c("8D")) }
        val duo = DurakEngine.playAttack(game("8H", "8D 9D", variant = DurakVariant.TRANSFER), 0, c("8H"))
        // With two players, the only other seat is the attacker.
        assertTrue(DurakRules.transferOptions(duo, 1).isEmpty())
    }

    @Test
    fun takeAndThrowInLimits() {
        // Durak: the take is at once; the taker loses the next attack.
        val s = DurakEngine.playDefense(DurakEngine.playAttack(game("6H 6D 6C 9S", "7H 10C", "QD KD"), 0, c("6H")), 1, c("7H"))
        // Only ranks already on the table, six and seven, can be thrown in.
        assertEquals(cards("6C 6D"), DurakRules.attackOptions(s, 0))
        val took = DurakEngine.take(DurakEngine.playAttack(s, 0, c("6D")), 1)
        // The taker keeps 10C and picks up all three table cards.
        assertEquals(cards("10C 6H 7H 6D").toSet(), took.hand(1))
        // The 3 cards picked up are counted for seat 1.
        assertEquals(3, took.cardsTaken[1])
        assertEquals(DurakMove.Take(1), took.lastMove)
        assertTrue(took.table.isEmpty())
        // The next attack skips the taker: seat 2 attacks seat 0.
        assertEquals(DurakPhase.ATTACK to (2 to 0), took.phase to (took.attackerIndex to took.defenderIndex))
        // No throw-in beyond the defender's hand.
        val bare = DurakEngine.playDefense(DurakEngine.playAttack(game("6H 6D", "7H", "QD KD"), 0, c("6H")), 1, c("7H"))
        // The defender has no cards left after beating, so nothing more may be thrown in.
        assertTrue(DurakRules.attackOptions(bare, 0).isEmpty())

        // Transfer game: a declared take lets everyone throw in up to six cards, then takes them all.
        val five = game("7C 7S 9H", "8D", "QD KD", variant = DurakVariant.TRANSFER)
            .copy(table = cards("6H 6D 6C 7H 7D").map { TablePair(it, attackBy = 0) }, phase = DurakPhase.DEFEND)
        val pending = DurakEngine.take(five, 1)
        // A declared take waits in TAKE_PENDING, with the attacker, seat 0, active.
        assertEquals(DurakPhase.TAKE_PENDING to 0, pending.phase to pending.activePlayerIndex)
        // Seat 0 may add its sevens, since 7H and 7D lie on the table, but not 9H.
        assertEquals(cards("7C 7S"), DurakRules.attackOptions(pending, 0))
        val six = DurakEngine.playAttack(pending, 0, c("7C"))
        // The sixth card reaches the limit, so no more throw-ins are offered.
        assertTrue(DurakRules.attackOptions(six, 0).isEmpty())
        // Once both other seats pass, the taker picks up everything on the table.
        val done = DurakEngine.pass(DurakEngine.pass(six, 0), 2)
        // Seat 1 held 8D and takes 6 cards, giving 7.
        assertEquals(7, done.player(1).cardCount)
        assertEquals(6, done.cardsTaken[1])
        assertEquals(DurakMove.Take(1), done.lastMove)
    }

    @Test
    fun refillOrderAndNextBout() {
        // After one attack and one defence every seat holds 5 cards, and the deck AC KC plus the
        // trump 7S gives exactly one refill each.
        val s = game("6H 9C 9D 10C 10D JC", "8H QC QD KH AH AD", "6C 6D JD JH 8C", deck = "AC KC")
        val beaten = DurakEngine.playDefense(DurakEngine.playAttack(s, 0, c("6H")), 1, c("8H"))
        // Seat 0 holds no six or eight, so it has nothing to throw in.
        assertTrue(DurakRules.attackOptions(beaten, 0).isEmpty())
        val closed = DurakEngine.pass(DurakEngine.pass(beaten, 0), 2)
        assertEquals(DurakMove.Beat(2), closed.lastMove)
        // With both seats passed, the bout closes and both table cards go to the discard.
        assertEquals(cards("6H 8H"), closed.discard)
        // Attacker first, then the defender, then the rest; the face-up trump comes last.
        assertTrue(c("AC") in closed.hand(0) && c("KC") in closed.hand(1) && c("7S") in closed.hand(2))
        assertEquals(listOf(6, 6, 6), closed.players.map { it.cardCount })
        assertTrue(closed.deck.isEmpty() && closed.trumpTaken)
        // The defender who beat everything attacks next.
        assertEquals(Triple(1, 2, 2), Triple(closed.attackerIndex, closed.defenderIndex, closed.boutNumber))
    }

    @Test
    fun gameEnds() {
        // Seat 0 plays its only card and seat 1 beats it; with no deck, seat 0 is out after
        // passing, and the game ends with no loser recorded.
        val out = DurakEngine.pass(DurakEngine.playDefense(DurakEngine.playAttack(game("6H", "7H 9C"), 0, c("6H")), 1, c("7H")), 0)
        assertTrue(out.isOver && !out.isHumanTurn)
        assertNull(out.loserId)
        assertEquals(1, out.boutNumber) // the bouts played
        // Seat 1 attacks seat 2, while seat 0 keeps its 9C out of the bout.
        val s = game("9C", "6H", "7H").copy(attackerIndex = 1, defenderIndex = 2)
        val beaten = DurakEngine.playDefense(DurakEngine.playAttack(s, 1, c("6H")), 2, c("7H"))
        // Attacker seat 1 passes, then seat 0 passes; both others are now out, so seat 0, still
        // holding 9C, is the loser.
        val fool = DurakEngine.pass(DurakEngine.pass(beaten, 1), 0)
        assertEquals(DurakPhase.GAME_OVER, fool.phase)
        assertEquals(0, fool.loserId)
    }
}
