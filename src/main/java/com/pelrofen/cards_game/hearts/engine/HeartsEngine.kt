/*
 * Runs a four-seat Hearts match as a state machine in which every action takes a HeartsState and
 * returns a copied one. newGame deals hand one, choosePass gathers each seat's three cards until
 * all have chosen, then swaps them and starts play, and playCard adds cards to the trick, resolves
 * full tricks and scores the hand after the ninth. Callers must follow the phases PASSING, PLAY,
 * HAND_OVER and finally GAME_OVER, because each public action rejects a wrong phase with require.
 * Randomness enters only through the Random passed on to deal.
 */
package com.pelrofen.cards_game.hearts.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.PlayedCard
import com.pelrofen.cards_game.core.game.TrickRules
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Rank
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.hearts.model.HeartsPhase
import com.pelrofen.cards_game.hearts.model.HeartsState
import com.pelrofen.cards_game.hearts.model.PassDirection
import kotlin.random.Random

/**
 * The Hearts game-state machine.
 *
 * Each action returns a brand-new immutable state, and all randomness is injected.
 */
object HeartsEngine {

    /** Seats at the table. */
    const val PLAYERS = 4

    /**
     * Used by choosePass both for the list size and for the distinct-card count.
     */
    private const val PASS_COUNT = 3

    // ---- setup ---------------------------------------------------------------

    fun newGame(difficulty: Difficulty = Difficulty.MEDIUM, random: Random = Random.Default): HeartsState {
        // Seat ids equal list positions, which deal, nextIndex and passTarget rely on when they
        // index seats by number or wrap them modulo the player count.
        val seats = seatLayoutFor(PLAYERS).mapIndexed { i, pos ->
            Player(id = i, seat = pos, isHuman = i == 0)
        }
        val empty = HeartsState(players = seats, difficulty = difficulty)
        // The first hand of a match always passes to the left.
        return deal(empty, handNumber = 1, direction = PassDirection.LEFT, random = random)
    }

    // ---- actions -------------------------------------------------------------

    /**
     * [playerId] locks in the three cards to pass. When every seat has chosen,
     * the cards change hands and the opening trick begins. Rejected during a
     * [PassDirection.NONE] hand.
     */
    fun choosePass(state: HeartsState, playerId: Int, cards: List<Card>): HeartsState {
        require(state.phase == HeartsPhase.PASSING) { "Cards are not passed during ${state.phase}" }
        require(state.direction != PassDirection.NONE) { "This hand passes no cards" }
        // The set check rejects repeats: a list of the same card twice plus one other has size 3
        // but only 2 distinct cards.
        require(cards.size == PASS_COUNT && cards.toSet().size == PASS_COUNT) {
            "Pass exactly three cards"
        }
        val hand = state.player(playerId).hand
        for (card in cards) {
            require(card in hand) { "Player $playerId does not hold those cards" }
        }

        // Adding a pair for a seat that already chose replaces its earlier choice, so a seat can
        // change its pass without raising the count.
        val selections = state.passSelections + (playerId to cards)
        if (selections.size < state.players.size) {
            return state.copy(passSelections = selections)
        }
        // Play starts only after the exchange, so the leader search in startPlay sees the hands
        // after passing.
        return startPlay(exchange(state.copy(passSelections = selections)))
    }

    /**
     * @param playerId must be the current seat and [card] a legal card. A trick
     * of four cards is resolved automatically; the winner leads the next one,
     * and the ninth trick closes the hand and scores it.
     */
    fun playCard(state: HeartsState, playerId: Int, card: Card): HeartsState {
        require(state.phase == HeartsPhase.PLAY) { "Cards are not played during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot move now" }
        val player = state.player(playerId)
        require(card in player.hand) { "Player $playerId does not hold $card" }
        // Legality depends on the led suit, hearts broken and the trick number, all read from the
        // state before this card is added.
        require(card in HeartsRules.legalCards(state, playerId)) { "$card cannot be played now" }

        val trick = state.trick + PlayedCard(playerId, card)
        val players = state.players.map {
            if (it.id == playerId) it.withHand(player.hand - card) else it
        }
        // Any heart breaks hearts, including one discarded onto another suit's trick.
        val heartsBroken = state.heartsBroken || card.suit == Suit.HEARTS

        if (trick.size < state.players.size) {
            return state.copy(
                players = players,
                trick = trick,
                turnIndex = nextIndex(state, playerId),
                heartsBroken = heartsBroken,
            )
        }

        // requireNotNull throws if TrickRules returns no winner for a full trick.
        val winner = requireNotNull(TrickRules.winner(trick, null)) { "The trick has no winner" }
        // For example, a trick holding the Q♠, two hearts and a club is worth 13 + 1 + 1 + 0 = 15
        // points.
        val trickPoints = trick.sumOf { HeartsRules.points(it.card) }
        val swept = trick.map { it.card }
        val nextTrickNumber = state.trickNumber + 1

        // Setting turnIndex to the winner makes that seat lead the next trick, and its hand points
        // and trick count are added to.
        val afterTrick = state.copy(
            players = players,
            trick = emptyList(),
            discard = state.discard + swept,
            turnIndex = winner,
            heartsBroken = heartsBroken,
            trickNumber = nextTrickNumber,
            handPoints = state.handPoints + (winner to (state.handPointsOf(winner) + trickPoints)),
            handTricks = state.handTricks + (winner to ((state.handTricks[winner] ?: 0) + 1)),
            lastWinnerId = winner,
            lastTrickPoints = trickPoints,
        )

        // Example: nextTrickNumber = 10 > 9 scores the hand; nextTrickNumber = 9 keeps playing.
        return if (nextTrickNumber > HeartsRules.TRICKS_PER_HAND) scoreHand(afterTrick) else afterTrick
    }

    /**
     * Closes a [HeartsPhase.HAND_OVER] hand and deals the next, or ends the
     * match after the fifth.
     */
    fun nextHand(state: HeartsState, random: Random = Random.Default): HeartsState {
        require(state.phase == HeartsPhase.HAND_OVER) { "No hand to close during ${state.phase}" }
        // Finishing hand 4 deals hand 5, while finishing hand 5 (5 >= 5) ends the match.
        return if (state.handNumber >= HeartsRules.HANDS_PER_MATCH) {
            state.copy(phase = HeartsPhase.GAME_OVER)
        } else {
            deal(
                state,
                handNumber = state.handNumber + 1,
                direction = state.direction.next(),
                random = random,
            )
        }
    }

    // ---- internals -----------------------------------------------------------

    private fun scoreHand(state: HeartsState): HeartsState {
        // Collects each seat's raw points for the hand, then passes them through the moon rule.
        val points = state.players.associate { it.id to state.handPointsOf(it.id) }
        val handScores = HeartsRules.handScores(points)
        // If one seat took all 22 points, it adds 0 to its total and every other seat adds 22.
        val scores = state.players.associate { it.id to state.total(it.id) + (handScores[it.id] ?: 0) }
        return state.copy(
            phase = HeartsPhase.HAND_OVER,
            totals = scores,
            lastHandPoints = handScores,
        )
    }

    /** Swaps the locked-in cards between seats according to the pass direction. */
    private fun exchange(state: HeartsState): HeartsState {
        val selections = state.passSelections
        // Passed cards are removed before the received cards are added, so incoming cards are
        // never filtered out.
        val hands = state.players.associate { player ->
            player.id to player.hand.filter { it !in (selections[player.id] ?: emptyList()) }.toMutableList()
        }.toMutableMap()

        for (player in state.players) {
            val recipient = passTarget(state.direction, player.id, state.players.size)
            // getValue throws if a seat has no selection, so this runs only once every seat has
            // chosen.
            hands.getValue(recipient).addAll(selections.getValue(player.id))
        }

        // Hands are re-sorted by suit order, then by rank pip, because received cards were
        // appended at the end.
        val players = state.players.map { player ->
            player.withHand(hands.getValue(player.id)
                .sortedWith(compareBy({ it.suit.ordinal }, { it.rank.pip })))
        }
        return state.copy(players = players, passSelections = emptyMap())
    }

    /** Deals nine cards to each seat from a freshly shuffled 36-card deck and resets the hand. */
    private fun deal(base: HeartsState, handNumber: Int, direction: PassDirection, random: Random): HeartsState {
        // Seat i takes deck positions i*9 up to (i+1)*9, so seat 2 gets positions 18 to 26 of the
        // 36.
        val deck = CardDeck.shuffled36(random)
        val players = base.players.mapIndexed { i, p ->
            p.withHand(deck.subList(i * 9, (i + 1) * 9).toList())
        }
        val passing = direction != PassDirection.NONE
        // Every per-hand field is reset, while totals carry over from the base state.
        val fresh = base.copy(
            players = players,
            handNumber = handNumber,
            phase = if (passing) HeartsPhase.PASSING else HeartsPhase.PLAY,
            direction = direction,
            passSelections = emptyMap(),
            trick = emptyList(),
            discard = emptyList(),
            heartsBroken = false,
            trickNumber = 1,
            handPoints = emptyMap(),
            handTricks = emptyMap(),
            lastHandPoints = emptyMap(),
            lastWinnerId = null,
            lastTrickPoints = 0,
        )
        // A hand with no passing goes straight to play, so nextHand can move from HAND_OVER
        // directly to PLAY.
        return if (passing) fresh else startPlay(fresh)
    }

    private fun startPlay(state: HeartsState): HeartsState {
        // The seat holding the 6♣ leads the first trick, and seat 0 leads if no hand holds it.
        val leader = state.players.firstOrNull { p ->
            p.hand.any { it.rank == Rank.SIX && it.suit == Suit.CLUBS }
        }?.id ?: 0
        return state.copy(phase = HeartsPhase.PLAY, turnIndex = leader, trickNumber = 1)
    }

    /**
     * Turn order wraps, so seat 3 is followed by seat 0.
     */
    private fun nextIndex(state: HeartsState, from: Int): Int = (from + 1) % state.players.size

    /** Where a seat sends its cards for the current direction. */
    private fun passTarget(direction: PassDirection, from: Int, players: Int): Int = when (direction) {
        PassDirection.LEFT -> (from + 1) % players
        // Adding the player count before the modulo keeps the result non-negative: seat 0 passes
        // right to (0 - 1 + 4) % 4 = 3.
        PassDirection.RIGHT -> (from - 1 + players) % players
        PassDirection.ACROSS -> (from + 2) % players
        // choosePass rejects NONE hands, so exchange does not receive this case from that path.
        PassDirection.NONE -> from
    }
}
