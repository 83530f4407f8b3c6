/*
 * Runs a game of Durak as a sequence of immutable DurakState values. Each public action validates
 * the phase, the acting player and the card against DurakRules, returns a changed copy of the
 * state, and stamps it with the move through withMove. A bout moves from ATTACK into DEFEND, and
 * then into PODKID or TAKE_PENDING while others throw in. pass, or a plain take, ends the bout.
 * Ending a bout goes through finishBout, which refills hands from the deck and either ends the
 * game or picks the next attacker and defender.
 */
package com.pelrofen.cards_game.durak.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.durak.model.DurakMove
import com.pelrofen.cards_game.durak.model.DurakPhase
import com.pelrofen.cards_game.durak.model.DurakState
import com.pelrofen.cards_game.durak.model.DurakVariant
import com.pelrofen.cards_game.durak.model.TablePair
import kotlin.random.Random

/** The deterministic Durak game engine: every action is a pure `DurakState` transformation. */
object DurakEngine {

    fun newGame(
        playerCount: Int,
        difficulty: Difficulty,
        random: Random = Random.Default,
        variant: DurakVariant = DurakVariant.CLASSIC,
    ): DurakState {
        // Player ids are their seat indices, so id and list position agree everywhere an id is
        // used as an index below.
        val seats = seatLayoutFor(playerCount)
        val deck = CardDeck.shuffled36(random)
        val players = seats.mapIndexed { index, seat ->
            Player(id = index, seat = seat, isHuman = index == 0, hand = deck.subList(index * DurakRules.HAND_SIZE, index * DurakRules.HAND_SIZE + DurakRules.HAND_SIZE).toList())
        }
        // Hands are dealt as consecutive HAND_SIZE slices: with 3 seats, player 1 gets cards
        // HAND_SIZE until 2*HAND_SIZE, and the undealt stock starts at 3*HAND_SIZE.
        val cursor = seats.size * DurakRules.HAND_SIZE
        // The last card is the face-up trump, so the stock below stops one short of the end and
        // the trump is handed out separately by refill.
        val trump = deck.last()
        val attacker = firstAttacker(players, trump.suit)
        return DurakState(
            players = players,
            deck = deck.subList(cursor, deck.size - 1).toList(),
            trumpCard = trump,
            variant = variant,
            attackerIndex = attacker,
            defenderIndex = nextWithCards(players, attacker),
            phase = DurakPhase.ATTACK,
            difficulty = difficulty,
        )
    }

    /** The player holding the lowest trump opens the first attack. */
    private fun firstAttacker(players: List<Player>, trump: Suit): Int =
        players
            .mapNotNull { p -> p.hand.filter { it.suit == trump }.minOfOrNull { it.rank.pip }?.let { p.id to it } }
            .minByOrNull { it.second }?.first ?: 0

    fun playAttack(state: DurakState, playerId: Int, card: Card): DurakState {
        require(
            state.phase == DurakPhase.ATTACK || state.phase == DurakPhase.PODKID ||
                state.phase == DurakPhase.TAKE_PENDING,
        ) { "Attack is not allowed during ${state.phase}" }
        // Besides the attacker, anyone DurakRules lets throw in may add cards, which is how PODKID
        // and TAKE_PENDING throw-ins also enter through this method.
        require(state.attackerIndex == playerId || DurakRules.canThrowIn(state, playerId)) {
            "Player $playerId cannot play a card now"
        }
        require(card in DurakRules.attackOptions(state, playerId)) { "$card cannot be played now" }
        val player = state.player(playerId)
        // During TAKE_PENDING the phase stays put and the thrower becomes podkidderIndex, so the
        // defender is not asked to beat the card; otherwise the new card must be beaten and the
        // podkidder is cleared.
        val newState = state.copy(
            players = state.players.replacing(playerId, player.withHand(player.hand - card)),
            table = state.table + TablePair(card, null, playerId),
            podkidderIndex = if (state.phase == DurakPhase.TAKE_PENDING) playerId else null,
            phase = if (state.phase == DurakPhase.TAKE_PENDING) DurakPhase.TAKE_PENDING else DurakPhase.DEFEND,
        )
        return newState.withMove(DurakMove.Attack(playerId, card))
    }

    fun playDefense(state: DurakState, playerId: Int, card: Card): DurakState {
        require(state.phase == DurakPhase.DEFEND) { "There is nothing to beat during ${state.phase}" }
        require(state.defenderIndex == playerId) { "Player $playerId is not the defender" }
        val target = requireNotNull(DurakRules.firstUnbeaten(state)) { "No unbeaten card on the table" }
        require(DurakRules.canBeat(target, card, state.trumpSuit)) { "$card does not beat $target" }
        val player = state.player(playerId)
        require(card in player.hand) { "Player $playerId does not hold $card" }

        // Fills the first pair that still lacks a defence; allBeaten then decides whether the bout
        // goes to throw-ins or waits for the next defence.
        val pairIndex = state.table.indexOfFirst { !it.isBeaten }
        val table = state.table.toMutableList().also {
            it[pairIndex] = it[pairIndex].copy(defense = card, defenseBy = playerId)
        }
        val allBeaten = table.all { it.isBeaten }
        val newState = state.copy(
            players = state.players.replacing(playerId, player.withHand(player.hand - card)),
            table = table,
            phase = if (allBeaten) DurakPhase.PODKID else DurakPhase.DEFEND,
            podkidderIndex = if (allBeaten) DurakRules.podkidOrder(state).firstOrNull() else null,
        )
        return newState.withMove(DurakMove.Defend(playerId, card))
    }

    fun pass(state: DurakState, playerId: Int): DurakState {
        require(state.phase == DurakPhase.PODKID || state.phase == DurakPhase.TAKE_PENDING) {
            "The bout can only be closed after a full defence or a declared take"
        }
        require(DurakRules.canThrowIn(state, playerId)) { "Player $playerId cannot throw in now" }
        val order = DurakRules.podkidOrder(state)
        // The turn that just ended belongs to the current podkidder, or failing that to the first
        // in order, or to the caller as a last resort.
        val ended = state.podkidderIndex ?: order.firstOrNull() ?: playerId
        // If ended is not in order, indexOf gives -1 and the first in order is next; e.g. order
        // [2, 3] with ended 2 gives 3, while ended 3 gives null and closes the bout.
        val next = order.getOrNull(order.indexOf(ended) + 1)
        return if (next != null) {
            state.copy(podkidderIndex = next).withMove(DurakMove.Pass(playerId))
        } else if (state.phase == DurakPhase.TAKE_PENDING) {
            // Once every thrower has passed after a declared take, the defender picks up the
            // table, and the move is recorded as the defender's Take rather than the caller's
            // Pass.
            completeTake(state).withMove(DurakMove.Take(state.defenderIndex))
        } else {
            closeBout(state).withMove(DurakMove.Beat(playerId))
        }
    }

    /**
     * A beaten bout sends all table cards to the discard pile and the defender keeps the right to
     * attack next.
     */
    private fun closeBout(state: DurakState): DurakState =
        finishBout(
            state.copy(discard = state.discard + state.tableCards, table = emptyList(), podkidderIndex = null),
            defenderTook = false,
        )

    /** Transfer the attack: pass the defence one seat on with a same-rank card. */
    fun transfer(state: DurakState, playerId: Int, card: Card): DurakState {
        require(state.variant.transferAllowed) { "Transferring is not allowed in ${state.variant}" }
        require(state.phase == DurakPhase.DEFEND) { "The attack can only be transferred while defending" }
        require(state.defenderIndex == playerId) { "Player $playerId is not the defender" }
        require(card in DurakRules.transferOptions(state, playerId)) { "$card cannot transfer the attack" }
        val nextDefender = requireNotNull(DurakRules.transferTarget(state)) { "Nobody to transfer the attack to" }
        val player = state.player(playerId)
        // The phase stays DEFEND and attackerIndex is unchanged; the passed card sits unbeaten
        // beside the others, so the new defender must beat all of them.
        val newState = state.copy(
            players = state.players.replacing(playerId, player.withHand(player.hand - card)),
            table = state.table + TablePair(card, null, playerId),
            defenderIndex = nextDefender,
        )
        return newState.withMove(DurakMove.Transfer(playerId, card))
    }

    fun take(state: DurakState, playerId: Int): DurakState {
        require(state.phase == DurakPhase.DEFEND) { "There is nothing to take during ${state.phase}" }
        require(state.defenderIndex == playerId) { "Player $playerId is not the defender" }
        // With transfers allowed the take is only declared, leaving room for throw-ins until pass
        // completes it; otherwise the cards are picked up at once.
        return if (state.variant.transferAllowed) {
            // Declare the take but keep the throw-ins open before it happens.
            val newState = state.copy(
                phase = DurakPhase.TAKE_PENDING,
                podkidderIndex = DurakRules.podkidOrder(state).firstOrNull(),
            )
            newState.withMove(DurakMove.TakePending(playerId))
        } else {
            completeTake(state).withMove(DurakMove.Take(playerId))
        }
    }

    private fun completeTake(state: DurakState): DurakState {
        val defenderId = state.defenderIndex
        val cards = state.tableCards
        val defender = state.player(defenderId)
        val players = state.players.replacing(defenderId, defender.withHand(defender.hand + cards))
        val newState = state.copy(
            players = players,
            table = emptyList(),
            podkidderIndex = null,
            cardsTaken = state.cardsTaken + (defenderId to ((state.cardsTaken[defenderId] ?: 0) + cards.size)),
        )
        return finishBout(newState, defenderTook = true)
    }

    /** Draw up to six (attacker first, then defender, then the rest), then pick the next bout. */
    private fun finishBout(state: DurakState, defenderTook: Boolean): DurakState {
        // Hands are refilled before any end check, so a player counts as out only when both their
        // hand and the stock are empty.
        val refilled = refill(state)
        val withCards = refilled.players.filter { it.hand.isNotEmpty() }
        // Only a next bout counts up: a finished game keeps its last bout's number, the bouts played.
        val nextBoutNumber = refilled.boutNumber + 1
        // An empty human hand ends the game first, with no loserId.
        if (refilled.players[refilled.humanIndex].hand.isEmpty()) {
            return refilled.copy(phase = DurakPhase.GAME_OVER, loserId = null)
        }
        // Otherwise the game ends once at most one player holds cards. loserId is set to that
        // player, or null when none do.
        if (withCards.size <= 1) {
            return refilled.copy(
                phase = DurakPhase.GAME_OVER,
                loserId = withCards.firstOrNull()?.id,
            )
        }
        val newAttacker = when {
            // After a take the defender is skipped and the next seated player with cards attacks;
            // after a beaten bout the defender attacks unless their hand is empty.
            defenderTook -> nextWithCards(refilled.players, refilled.defenderIndex) // defender loses their attack
            refilled.player(refilled.defenderIndex).hand.isNotEmpty() -> refilled.defenderIndex
            else -> nextWithCards(refilled.players, refilled.defenderIndex)
        }
        return refilled.copy(
            attackerIndex = newAttacker,
            defenderIndex = nextWithCards(refilled.players, newAttacker),
            phase = DurakPhase.ATTACK,
            podkidderIndex = null,
            boutNumber = nextBoutNumber,
        )
    }

    private fun refill(state: DurakState): DurakState {
        val order = buildList {
            // Draw order is attacker, defender, then the others in seat order, so a short stock
            // runs out on the players at the end of this list.
            add(state.attackerIndex); add(state.defenderIndex)
            addAll(state.players.map { it.id }.filter { it != state.attackerIndex && it != state.defenderIndex })
        }
        val hands = state.players.associate { it.id to it.hand.toMutableList() }
        var cursor = 0
        var trumpTaken = state.trumpTaken
        for (id in order) {
            val hand = hands.getValue(id)
            // Each hand draws from the stock until it reaches HAND_SIZE or the stock is exhausted.
            while (hand.size < DurakRules.HAND_SIZE && cursor < state.deck.size) hand += state.deck[cursor++]
            // The face-up trump goes, once only, to the first player who still needs a card after
            // the stock is gone; e.g. 2 cards left and an attacker 3 short gives the attacker both
            // plus the trump.
            if (!trumpTaken && hand.size < DurakRules.HAND_SIZE && cursor >= state.deck.size) {
                hand += state.trumpCard
                trumpTaken = true
            }
        }
        val players = state.players.map { it.withHand(hands.getValue(it.id).toList()) }
        // Drops exactly the cards drawn, so the stock left over matches what was handed out.
        return state.copy(players = players, deck = state.deck.drop(cursor), trumpTaken = trumpTaken)
    }

    private fun nextWithCards(players: List<Player>, from: Int): Int {
        // Walks seats clockwise with wrap-around; the last step reaches from itself, and from is
        // also returned when no seat holds cards.
        for (step in 1..players.size) {
            val cand = (from + step) % players.size
            if (players[cand].hand.isNotEmpty()) return cand
        }
        return from
    }

    private fun List<Player>.replacing(id: Int, player: Player): List<Player> =
        map { if (it.id == id) player else it }

    private fun DurakState.withMove(move: DurakMove): DurakState =
        copy(lastMove = move, moveNumber = moveNumber + 1)
}
