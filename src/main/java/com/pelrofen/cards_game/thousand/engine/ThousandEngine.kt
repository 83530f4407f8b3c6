/*
 * Runs a game of Thousand as a state machine: each public call checks the phase and whose turn it
 * is, then returns a new ThousandState built with copy. A hand moves from deal into BIDDING
 * (placeBid and passBid, settled by continueBidding), then DISCARD (bury), TRUMP (chooseTrump) and
 * PLAY (playCard until the last trick calls scoreHand), ending in HAND_OVER. From there nextHand
 * either deals again with the next dealer or ends in GAME_OVER. Callers must pass each returned
 * state into the next call, and the Random is used only when a deal happens.
 */
package com.pelrofen.cards_game.thousand.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.game.PlayedCard
import com.pelrofen.cards_game.core.game.TrickRules
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.Suit
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.thousand.model.ThousandEvent
import com.pelrofen.cards_game.thousand.model.ThousandPhase
import com.pelrofen.cards_game.thousand.model.ThousandState
import kotlin.random.Random

object ThousandEngine {

    fun newGame(
        difficulty: Difficulty = Difficulty.MEDIUM,
        random: Random = Random.Default,
    ): ThousandState {
        // Player ids equal seat indexes, which turnIndex arithmetic such as nextIndex and
        // nextBidder relies on; only seat 0 is human.
        val players = seatLayoutFor(ThousandRules.PLAYERS).mapIndexed { index, position ->
            Player(id = index, seat = position, isHuman = index == 0)
        }
        // The first hand uses dealer 0, so bidding opens with seat 1.
        return deal(
            ThousandState(
                players = players,
                difficulty = difficulty,
            ),
            handNumber = 1,
            dealerIndex = 0,
            random = random,
        )
    }

    // Bidding
    fun placeBid(
        state: ThousandState,
        playerId: Int,
        value: Int,
        random: Random = Random.Default,
    ): ThousandState {
        require(state.phase == ThousandPhase.BIDDING) { "No auction during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot bid now" }
        require(playerId !in state.passed) { "Player $playerId has already passed" }
        // No free choice of amount: only the exact next step from ThousandRules.nextBid is
        // accepted, so raising means offering that value.
        require(value == ThousandRules.nextBid(state.currentBid)) {
            "Expected a bid of ${ThousandRules.nextBid(state.currentBid)}"
        }
        // A second bid by the same player overwrites their entry in bids, and they become
        // highestBidder at once.
        val after = state.copy(
            bids = state.bids + (playerId to value),
            currentBid = value,
            highestBidder = playerId,
            lastEvent = ThousandEvent.Bid(playerId, value),
        )
        return continueBidding(after, random)
    }

    fun passBid(state: ThousandState, playerId: Int, random: Random = Random.Default): ThousandState {
        require(state.phase == ThousandPhase.BIDDING) { "No auction during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot pass now" }
        // passed is a set, so a repeated pass adds nothing; a passed player stays out until the
        // next deal.
        val after = state.copy(
            passed = state.passed + playerId,
            lastEvent = ThousandEvent.Pass(playerId),
        )
        return continueBidding(after, random)
    }

    // The winner buries three cards and names the trump
    fun bury(state: ThousandState, playerId: Int, cards: List<Card>): ThousandState {
        require(state.phase == ThousandPhase.DISCARD) { "Nothing to bury during ${state.phase}" }
        require(state.contractor == playerId) { "Player $playerId is not the contractor" }
        // The set check rejects duplicates: listing one card twice plus another gives a set of
        // size 2, not 3.
        require(cards.size == 3 && cards.toSet().size == cards.size) { "Bury exactly three cards" }

        val hand = state.player(playerId).hand
        require(hand.containsAll(cards)) { "Player $playerId does not hold those cards" }

        val players = state.players.map {
            // Subtracting a set removes all three cards; the contractor's hand already holds the
            // kitty from beginContract.
            if (it.id == playerId) it.withHand(hand - cards.toSet()) else it
        }
        return state.copy(players = players, phase = ThousandPhase.TRUMP, buried = cards)
    }

    fun chooseTrump(state: ThousandState, playerId: Int, suit: Suit): ThousandState {
        require(state.phase == ThousandPhase.TRUMP) { "The trump is already set" }
        require(state.contractor == playerId) { "Player $playerId is not the contractor" }
        // The contractor leads the first trick, and the trick counter restarts at 1.
        return state.copy(phase = ThousandPhase.PLAY, trump = suit, turnIndex = playerId, trickNumber = 1)
    }

    // Play
    fun playCard(state: ThousandState, playerId: Int, card: Card): ThousandState {
        require(state.phase == ThousandPhase.PLAY) { "Cards are not played during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot move now" }

        val player = state.player(playerId)
        require(card in player.hand) { "Player $playerId does not hold $card" }
        require(card in legalCards(state, playerId)) { "$card cannot be played now" }

        // Declaring a marriage is a side effect of playing the second card of the pair
        val priorCards = state.playedCards[playerId].orEmpty()
        // The marriage check looks at every card this player has played earlier in the hand, so
        // the pair can be completed across tricks.
        val marriage = ThousandRules.completedMarriage(priorCards, card)

        val trick = state.trick + PlayedCard(playerId, card)
        val players = state.players.map {
            if (it.id == playerId) it.withHand(player.hand - card) else it
        }
        val playedCards = state.playedCards + (playerId to priorCards + card)
        // Marriage bonuses add up per player; a first marriage starts from 0.
        val bonus = if (marriage != null) {
            state.marriageBonus +
                (playerId to (state.marriageBonus[playerId] ?: 0) + ThousandRules.marriageValue(marriage))
        } else {
            state.marriageBonus
        }

        val withCard = state.copy(
            players = players,
            trick = trick,
            turnIndex = if (trick.size < state.players.size) nextIndex(state, playerId) else playerId,
            playedCards = playedCards,
            marriageBonus = bonus,
            lastEvent = marriage?.let {
                ThousandEvent.Marriage(playerId, it, ThousandRules.marriageValue(it))
            },
        )

        // An unfinished trick returns here; only a full trick, one card per player, is scored.
        if (trick.size < state.players.size) return withCard

        // The trump is non-null here because PLAY is only reached through chooseTrump.
        val winner = requireNotNull(TrickRules.winner(trick, state.trump)) { "The trick has no winner" }
        val points = trick.sumOf { ThousandRules.points(it.card) }

        // discard pools the cards of every trick taken, whoever won them; per-player totals live
        // only in cardPoints.
        val taken = state.discard + trick.map { it.card }
        // The check below reads the old trickNumber, so scoring starts right after trick number
        // TRICKS is taken, using the advanced state.
        val afterTrick = withCard.copy(
            trick = emptyList(),
            trickNumber = state.trickNumber + 1,
            turnIndex = winner,
            cardPoints = state.cardPoints + (winner to (state.cardPoints[winner] ?: 0) + points),
            discard = taken,
            lastEvent = ThousandEvent.Trick(winner, points),
        )
        // Last trick taken, the hand is scored
        return if (state.trickNumber >= ThousandRules.TRICKS) scoreHand(afterTrick) else afterTrick
    }

    fun legalCards(state: ThousandState, playerId: Int): List<Card> =
        TrickRules.legalCards(state.player(playerId).hand, state.ledSuit)

    fun nextHand(
        state: ThousandState,
        random: Random = Random.Default,
    ): ThousandState {
        require(state.phase == ThousandPhase.HAND_OVER) { "No hand to close during ${state.phase}" }
        // Scores are checked only between hands, so a player who reaches TARGET still ends the
        // game after scoreHand, as does reaching MAX_HANDS.
        val finished = state.scores.values.any { it >= ThousandRules.TARGET } || state.handNumber >= ThousandRules.MAX_HANDS
        if (finished) return state.copy(phase = ThousandPhase.GAME_OVER)
        return deal(
            state,
            handNumber = state.handNumber + 1,
            dealerIndex = (state.dealerIndex + 1) % state.players.size,
            random = random,
        )
    }

    // Internal steps
    private fun scoreHand(state: ThousandState): ThousandState {
        val contractor = requireNotNull(state.contractor) { "The hand has no contractor" }
        val pointsOf = state.players.associate { it.id to state.pointsOf(it.id) }
        // The contract's value is the final currentBid, the last bid accepted in the auction.
        val deltas = ThousandRules.handScores(pointsOf, contractor, state.currentBid)
        // A player missing from deltas keeps their score unchanged.
        val scores = state.players.associate { it.id to (state.score(it.id) + (deltas[it.id] ?: 0)) }
        return state.copy(phase = ThousandPhase.HAND_OVER, lastHandScores = deltas, scores = scores)
    }

    private fun continueBidding(state: ThousandState, random: Random): ThousandState {
        // The highest bidder stays active as long as they have not passed.
        val active = state.players.map { it.id }.filter { it !in state.passed }
        val winner = state.highestBidder

        // Everyone passed: the same hand is dealt again
        if (active.isEmpty()) return deal(state, state.handNumber, state.dealerIndex, random)
        // Only the highest bidder is left in the auction
        if (winner != null && active.size == 1 && active.first() == winner) {
            return beginContract(state)
        }
        return state.copy(turnIndex = nextBidder(state))
    }

    private fun beginContract(state: ThousandState): ThousandState {
        // Callers reach this only after checking highestBidder is non-null.
        val winnerId = requireNotNull(state.highestBidder)
        val player = state.player(winnerId)
        val players = state.players.map {
            // The winner takes the kitty into their hand and the kitty is emptied, so bury must
            // later remove three cards.
            if (it.id == winnerId) it.withHand(player.hand + state.kitty) else it
        }
        return state.copy(
            players = players,
            kitty = emptyList(),
            phase = ThousandPhase.DISCARD,
            contractor = winnerId,
            turnIndex = winnerId,
            lastEvent = ThousandEvent.Contract(winnerId, state.currentBid),
        )
    }

    private fun deal(
        current: ThousandState,
        handNumber: Int,
        dealerIndex: Int,
        random: Random,
    ): ThousandState {
        // Players get consecutive HAND_SIZE slices of the 24-card deck in seat order, and the
        // kitty is the fixed slice 21 until 24.
        val deck = CardDeck.shuffled24(random)
        val players = current.players.mapIndexed { index, player ->
            player.withHand(deck.subList(index * ThousandRules.HAND_SIZE, (index + 1) * ThousandRules.HAND_SIZE).toList())
        }
        return current.copy(
            players = players,
            kitty = deck.subList(21, 24),
            handNumber = handNumber,
            dealerIndex = dealerIndex,
            phase = ThousandPhase.BIDDING,
            turnIndex = (dealerIndex + 1) % current.players.size,
            bids = emptyMap(),
            passed = emptySet(),
            currentBid = 0,
            highestBidder = null,
            contractor = null,
            trump = null,
            trick = emptyList(),
            trickNumber = 1,
            cardPoints = emptyMap(),
            marriageBonus = emptyMap(),
            playedCards = emptyMap(),
            discard = emptyList(),
            buried = emptyList(),
            lastHandScores = emptyMap(),
            lastEvent = null,
        )
    }

    /**
     * Walks seats forward from the current turn, skipping passed players and the top bidder; for
     * example, with turn 0, seat 1 passed and seat 0 the top bidder, seat 2 is returned. If no
     * seat qualifies, the turn stays put.
     */
    private fun nextBidder(state: ThousandState): Int {
        var index = state.turnIndex
        repeat(state.players.size) {
            index = (index + 1) % state.players.size
            if (index !in state.passed && index != state.highestBidder) return index
        }
        return state.turnIndex
    }

    /**
     * Moves one seat forward with wrap-around, using only the player count.
     */
    private fun nextIndex(state: ThousandState, from: Int): Int =
        (from + 1) % state.players.size
}
