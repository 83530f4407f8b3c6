package com.pelrofen.cards_game.twentyone.engine

import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.seatLayoutFor
import com.pelrofen.cards_game.twentyone.model.HandOutcome
import com.pelrofen.cards_game.twentyone.model.HandStatus
import com.pelrofen.cards_game.twentyone.model.TwentyOneMove
import com.pelrofen.cards_game.twentyone.model.TwentyOnePhase
import com.pelrofen.cards_game.twentyone.model.TwentyOneState
import com.pelrofen.cards_game.twentyone.model.handTotal
import com.pelrofen.cards_game.twentyone.model.isBust
import kotlin.random.Random

/**
 * Twenty-One rules.
 *
 * One seat is the human; the rest are bots. A hand deals two cards to each
 * seat; the seat whose turn it is then hits (taking one card at a time from
 * the shared deck) or stands. The match ends after 5 hands.
 */
object TwentyOneEngine {

    fun newGame(
        playerCount: Int,
        difficulty: Difficulty = Difficulty.MEDIUM,
        random: Random = Random.Default,
    ): TwentyOneState {
        // Seat 0 is the human seat, and deal() also gives seat 0 the first turn.
        val players = seatLayoutFor(playerCount).mapIndexed { index, position ->
            Player(index, position, index == 0)
        }
        // This base state has an empty deck and no hands; deal() fills in both.
        val base = TwentyOneState(players = players, deck = emptyList(), difficulty = difficulty)
        return deal(base, handNumber = 1, random = random)
    }

    // --- Player moves --------------------------------------------------------

    /** Draws one card for [playerId]; a total past 21 busts the seat.
     *  A human bust ends the game; on an empty deck the seat stands instead. */
    fun hit(state: TwentyOneState, playerId: Int): TwentyOneState {
        require(state.phase == TwentyOnePhase.PLAYERS) { "Cards are not drawn during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot act now" }
        require(state.statusOf(playerId) == HandStatus.PLAYING) { "Player $playerId is already done" }
        // On an empty deck the hit becomes a stand, so the turn still moves on and the hand can
        // finish.
        if (state.deck.isEmpty()) return stand(state, playerId)

        val drawn = state.deck.first()
        val newHand = state.player(playerId).hand + drawn
        val busted = newHand.isBust()
        val next = state.copy(
            players = state.players.map { if (it.id == playerId) it.withHand(newHand) else it },
            deck = state.deck.drop(1),
            statuses = state.statuses + (playerId to
                if (busted) HandStatus.BUST else HandStatus.PLAYING),
            lastMove = TwentyOneMove.Hit(playerId, drawn, busted),
        )
        return when {
            // A human bust ends the whole match at once and counts as one loss. The hand is never
            // scored, so results stays empty.
            busted && playerId == state.humanIndex -> next.copy(
                phase = TwentyOnePhase.GAME_OVER,
                humanLosses = state.humanLosses + 1,
            )
            // A busted bot is no longer PLAYING, so the turn passes to the next seat still
            // playing, or the hand gets scored.
            busted -> advanceTurn(next)
            else -> next
        }
    }

    /** Seat stands on its total. */
    fun stand(state: TwentyOneState, playerId: Int): TwentyOneState {
        require(state.phase == TwentyOnePhase.PLAYERS) { "Players cannot stand during ${state.phase}" }
        require(state.turnIndex == playerId) { "Player $playerId cannot act now" }
        require(state.statusOf(playerId) == HandStatus.PLAYING) { "Player $playerId is already done" }

        return advanceTurn(
            state.copy(
                statuses = state.statuses + (playerId to HandStatus.STOOD),
                lastMove = TwentyOneMove.Stand(playerId),
            )
        )
    }

    /**
     * After [TwentyOnePhase.HAND_OVER]: deals the next hand, or ends the match
     * after [TwentyOneRules.HANDS_PER_MATCH] hands.
     */
    fun nextHand(state: TwentyOneState, random: Random = Random.Default): TwentyOneState {
        require(state.phase == TwentyOnePhase.HAND_OVER) { "No hand to close during ${state.phase}" }
        // Once hand HANDS_PER_MATCH has been played, the match ends and no new cards are dealt.
        if (state.handNumber >= TwentyOneRules.HANDS_PER_MATCH) {
            return state.copy(phase = TwentyOnePhase.GAME_OVER)
        }
        return deal(state, handNumber = state.handNumber + 1, random = random)
    }

    // --- Internals -----------------------------------------------------------

    private fun deal(base: TwentyOneState, handNumber: Int, random: Random): TwentyOneState {
        val deck = CardDeck.shuffled36(random)
        var index = 0
        // Each call takes the next card and moves index on by one. With 3 seats, six cards are
        // dealt, and the deck keeps everything from the seventh card on.
        fun draw() = deck[index++]

        val players = base.players.map { player ->
            player.withHand(listOf(draw(), draw()))
        }
        return base.copy(
            players = players,
            deck = deck.drop(index),
            turnIndex = 0,
            phase = TwentyOnePhase.PLAYERS,
            handNumber = handNumber,
            statuses = players.associate { it.id to HandStatus.PLAYING },
            results = emptyMap(),
            lastMove = null,
        )
    }

    /** All seats done → settle the hand and tally the match. */
    private fun scoreHand(state: TwentyOneState): TwentyOneState {
        val totals = state.players.associate { it.id to it.hand.handTotal() }
        val outcomes = TwentyOneRules.handOutcomes(totals)
        // If the human seat has no outcome, it counts as a LOSE.
        val humanOutcome = outcomes[state.humanIndex] ?: HandOutcome.LOSE

        val updatedWins = state.handWins.toMutableMap()
        // Only a sole WIN adds to handWins, because tied top totals come back as DRAW.
        outcomes.filterValues { it == HandOutcome.WIN }.keys.forEach { winner ->
            updatedWins[winner] = (updatedWins[winner] ?: 0) + 1
        }

        return state.copy(
            phase = TwentyOnePhase.HAND_OVER,
            results = outcomes,
            handWins = updatedWins,
            humanWins = state.humanWins + (if (humanOutcome == HandOutcome.WIN) 1 else 0),
            humanLosses = state.humanLosses +
                (if (humanOutcome == HandOutcome.LOSE || humanOutcome == HandOutcome.BUST) 1 else 0),
            humanDraws = state.humanDraws + (if (humanOutcome == HandOutcome.DRAW) 1 else 0),
            lastMove = TwentyOneMove.HandFinished,
        )
    }

    private fun advanceTurn(state: TwentyOneState): TwentyOneState {
        // When no seat is PLAYING, the hand is scored right away.
        val next = nextPlaying(state, from = state.turnIndex) ?: return scoreHand(state)
        return state.copy(turnIndex = next)
    }

    private fun nextPlaying(state: TwentyOneState, from: Int): Int? {
        // The offsets run 1..size, so every other seat is checked in order and the current seat
        // comes last. With 3 seats and from = 2, the order is 0, 1, 2.
        for (offset in 1..state.players.size) {
            val candidate = (from + offset) % state.players.size
            if (state.statusOf(candidate) == HandStatus.PLAYING) return candidate
        }
        return null
    }
}
