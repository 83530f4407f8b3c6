/*
 * Advances a game of Believe as a chain of immutable states. Each call checks phase and turn with
 * require before returning a copy. A round starts with playCards, which moves PLAY to RESPOND. The
 * responder then calls believe, which returns to PLAY at the next rank or ends the game, or calls
 * challenge, which enters REVEAL and must be followed by resolveReveal to hand over the pile.
 * Player ids serve both as ids and as list positions, which holds for states built by newGame.
 */
package com.pelrofen.cards_game.believe.engine

import com.pelrofen.cards_game.believe.model.BelieveMove
import com.pelrofen.cards_game.believe.model.BelievePhase
import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.CardDeck
import com.pelrofen.cards_game.core.model.Player
import com.pelrofen.cards_game.core.model.seatLayoutFor
import kotlin.random.Random

/** Pure Believe stepper: every function returns a brand-new [BelieveState]. */
object BelieveEngine {

    fun newGame(
        playerCount: Int,
        difficulty: Difficulty = Difficulty.MEDIUM,
        random: Random = Random.Default,
    ): BelieveState {
        val seats = seatLayoutFor(playerCount)
        val dealt = CardDeck.shuffled36(random)
        // Integer division leaves any remainder undealt; for example, 36 cards over 5 seats gives
        // 7 each and deals 35.
        val cardsPerPlayer = dealt.size / seats.size
        // Each player's id is its seat index, and toList copies the sublist view into a separate
        // hand list.
        val players = seats.mapIndexed { index, seat ->
            Player(
                index,
                seat,
                index == 0,
                dealt.subList(
                    index * cardsPerPlayer,
                    (index + 1) * cardsPerPlayer,
                ).toList(),
            )
        }
        // Fields not passed, such as phase, claimRank and pile, keep BelieveState's defaults.
        return BelieveState(players = players, turnIndex = 0, difficulty = difficulty)
    }

    /** Lay down one to three cards as the current claim rank. */
    fun playCards(state: BelieveState, playerId: Int, cards: List<Card>): BelieveState {
        require(state.phase == BelievePhase.PLAY) {
            "Cards cannot be played during ${state.phase}"
        }
        require(state.turnIndex == playerId) { "Player $playerId cannot move now" }
        require(cards.size in BelieveRules.MIN_CLAIM..BelieveRules.MAX_CLAIM) {
            "A claim covers one to three cards"
        }
        val player = state.player(playerId)
        require(cards.all { it in player.hand }) {
            "Player $playerId does not hold those cards"
        }

        // Subtracting the set removes every equal card from the hand. The played cards stay face
        // down in hiddenCards so challenge can check them, while lastMove records only the count
        // and rank. The turn passes to the next seat, who must respond.
        return state.copy(
            players = state.players.replacing(
                playerId,
                player.withHand(player.hand - cards.toSet()),
            ),
            pile = state.pile + cards,
            claimCount = cards.size,
            hiddenCards = cards,
            lastPlayerId = playerId,
            phase = BelievePhase.RESPOND,
            turnIndex = BelieveRules.nextPlayer(state, playerId),
            rounds = state.rounds + 1,
            lastMove = BelieveMove.Play(playerId, cards.size, state.claimRank),
        )
    }

    fun believe(state: BelieveState, playerId: Int): BelieveState {
        require(state.phase == BelievePhase.RESPOND) {
            "There is nothing to believe during ${state.phase}"
        }
        require(state.turnIndex == playerId) { "Player $playerId cannot respond now" }

        val lastId = state.lastPlayerId
        // A player who emptied their hand on a believed play wins.
        if (lastId != null && state.player(lastId).hand.isEmpty()) {
            // The rank is not advanced here, since play stops.
            return state.copy(
                lastMove = BelieveMove.Believe(playerId),
                phase = BelievePhase.GAME_OVER,
                winnerId = lastId,
            )
        }

        // The pile stays on the table and keeps growing, and the responder becomes the next to
        // play; nextRank wraps from the last rank back to the first.
        return state.copy(
            claimRank = BelieveRules.nextRank(state.claimRank),
            claimCount = 0,
            hiddenCards = emptyList(),
            phase = BelievePhase.PLAY,
            turnIndex = playerId,
            lastMove = BelieveMove.Believe(playerId),
        )
    }

    fun challenge(state: BelieveState, playerId: Int): BelieveState {
        require(state.phase == BelievePhase.RESPOND) {
            "There is nothing to challenge during ${state.phase}"
        }
        require(state.turnIndex == playerId) { "Player $playerId cannot respond now" }
        val lastId = state.lastPlayerId
            ?: throw IllegalArgumentException("Nobody has played yet")

        // For states built by playCards the size test always holds, so the outcome depends on
        // every hidden card matching claimRank.
        val truthful = state.hiddenCards.size == state.claimCount &&
            state.hiddenCards.all { it.rank == state.claimRank }

        // Only phase, revealed and lastMove change; pile and turn stay put until resolveReveal. A
        // truthful claim makes the challenger the taker, and a lie makes the last player the
        // taker.
        return state.copy(
            phase = BelievePhase.REVEAL,
            revealed = state.hiddenCards,
            lastMove = BelieveMove.Reveal(
                playerId = playerId,
                cards = state.hiddenCards,
                caught = !truthful,
                takerId = if (truthful) playerId else lastId,
            ),
        )
    }

    /**
     * Hands the pile to the taker named by the reveal and starts the next rank.
     *
     * A truthful last player who emptied their hand wins the game.
     */
    fun resolveReveal(state: BelieveState, random: Random = Random.Default): BelieveState {
        require(state.phase == BelievePhase.REVEAL) {
            "Nothing to resolve during ${state.phase}"
        }
        // lastMove must still be the reveal set by challenge, which holds when resolveReveal
        // directly follows it.
        val reveal = state.lastMove as? BelieveMove.Reveal
            ?: throw IllegalArgumentException("The reveal is missing")

        val lastId = state.lastPlayerId
        val taker = state.player(reveal.takerId)
        // The whole pile, including the revealed cards, goes to the taker in shuffled order.
        val players = state.players.replacing(
            taker.id,
            taker.withHand(taker.hand + state.pile.shuffled(random)),
        )

        // A win needs a truthful claim, which sends the pile to the challenger and leaves the last
        // player's empty hand untouched; players[lastId] relies on ids matching positions.
        val winnerId = if (!reveal.caught &&
            lastId != null &&
            players[lastId].hand.isEmpty()
        ) lastId else null
        // revealed is kept and lastMove stays the reveal. Play resumes at the next rank with the
        // seat after the taker.
        return state.copy(
            players = players,
            pile = emptyList(),
            claimRank = BelieveRules.nextRank(state.claimRank),
            claimCount = 0,
            hiddenCards = emptyList(),
            revealed = state.revealed,
            phase = if (winnerId != null) BelievePhase.GAME_OVER else BelievePhase.PLAY,
            turnIndex = BelieveRules.nextPlayer(state, taker.id),
            winnerId = winnerId,
        )
    }

    /**
     * Matches by id rather than position; an id with no match leaves the list unchanged.
     */
    private fun List<Player>.replacing(playerId: Int, player: Player): List<Player> =
        map { if (it.id == playerId) player else it }
}
