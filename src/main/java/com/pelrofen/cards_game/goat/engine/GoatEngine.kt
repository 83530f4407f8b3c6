package com.pelrofen.cards_game.goat.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.goat.model.GoatPhase
import com.pelrofen.cards_game.goat.model.GoatState
import com.pelrofen.cards_game.goat.model.TrickCard
import kotlin.random.Random

/**
 * Pure engine of the Goat card game for four players.
 * Each public function returns a new state and does not modify the arguments.
 */
object GoatEngine {

    const val PLAYERS = 4

    /**
     * A new game. The 36-card deck is shuffled and dealt nine cards to each player;
     * the trump suit is the suit of a randomly chosen card of the deck. Seat 0 is the human.
     */
    fun newGame(
        random: Random = Random.Default,
        difficulty: Difficulty = Difficulty.MEDIUM,
    ): GoatState {
        // The trump suit is drawn after shuffling, so the same seed gives the same deal and the
        // same trump.
        val deck = CardDeck.shuffled36(random)
        val trumpSuit = deck[random.nextInt(deck.size)].suit
        val handSize = GoatRules.HAND_SIZE

        // Each seat gets a consecutive slice of HAND_SIZE cards. 4 × 9 = 36 uses the whole deck.
        // toList keeps each hand from viewing the deck list.
        val players = seatLayoutFor(PLAYERS).mapIndexed { index, seat ->
            Player(index, seat, isHuman = index == 0, hand = deck.subList(index * handSize, (index + 1) * handSize).toList())
        }
        return GoatState(players, trumpSuit, difficulty = difficulty)
    }

    /** A player's move: check the follow-up, give the card to the trick, pass the turn to the next one. */
    fun playCard(state: GoatState, playerId: Int, card: Card): GoatState {
        require(state.phase == GoatPhase.PLAY) { "Cards cannot be played during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot move now" }
        require(card in GoatRules.legalCards(state, playerId)) {
            "Player $playerId has to follow the suit or play anything he holds"
        }

        val player = state.player(playerId)

        val newTrick = state.trick + TrickCard(playerId, card)
        val newPlayers = state.players.map { if (it.id == playerId) player.withHand(player.hand - card) else it }
        // The fourth card ends the trick. The turn is not passed, and play waits for nextTrick.
        val phase = if (newTrick.size == state.players.size) GoatPhase.TRICK_OVER else GoatPhase.PLAY

        return state.copy(
            players = newPlayers,
            trick = newTrick,
            turnIndex = if (phase == GoatPhase.PLAY) nextIndex(state, playerId) else playerId,
            lastTrickWinner = if (phase == GoatPhase.TRICK_OVER) GoatRules.trickWinner(state.copy(trick = newTrick)) else null,
            phase = phase,
        )
    }

    /**
     * Collects the completed trick: its winner takes the points and leads the next trick.
     * When all hands are played out, the game is over.
     */
    fun nextTrick(state: GoatState): GoatState {
        require(state.trick.size == state.players.size) { "The trick is not complete yet" }
        // Falls back to recomputing when the state arrives without a stored winner.
        val winner = state.lastTrickWinner ?: GoatRules.trickWinner(state)
        requireNotNull(winner) { "The trick has no winner" }

        val trickPoints = state.trick.sumOf { GoatRules.points(it.card) }
        val newState = state.copy(
            trick = emptyList(),
            leaderIndex = winner,
            turnIndex = winner,
            points = state.points + (winner to (state.points[winner] ?: 0) + trickPoints),
            tricksTaken = state.tricksTaken + (winner to (state.tricksTaken[winner] ?: 0) + 1),
            discard = state.discard + state.trick.map { it.card },
            trickNumber = state.trickNumber + 1,
            lastTrickWinner = null,
            lastWinnerId = winner,
            lastTrickPoints = trickPoints,
            phase = GoatPhase.PLAY,
        )
        // All hands are played out — the game is over
        return if (newState.players.all { it.hand.isEmpty() }) finish(newState) else newState
    }

    private fun finish(state: GoatState): GoatState {
        val minPoints = state.players.minOf { state.pointsOf(it.id) }
        // A tie for the lowest total leaves no loser. Totals 40, 40, 20, 20 give null, while 50,
        // 30, 25, 15 make the 15-point player the loser.
        val losers = state.players.filter { state.pointsOf(it.id) == minPoints }.map { it.id }
        return state.copy(
            phase = GoatPhase.GAME_OVER,
            goatId = losers.singleOrNull(), // draw — no loser
        )
    }

    /** Sum of the points taken by all players. */
    fun totalPoints(state: GoatState): Int = state.players.sumOf { state.pointsOf(it.id) }

    /**
     * Seats wrap, so seat 3 is followed by seat 0.
     */
    private fun nextIndex(state: GoatState, from: Int): Int = (from + 1) % state.players.size
}
