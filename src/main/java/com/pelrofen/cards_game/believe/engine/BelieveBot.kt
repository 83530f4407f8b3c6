package com.pelrofen.cards_game.believe.engine

import com.pelrofen.cards_game.believe.model.BelievePhase
import com.pelrofen.cards_game.believe.model.BelieveState
import com.pelrofen.cards_game.core.game.Difficulty
import kotlin.random.Random

/**
 * Believe opponent.
 *
 * Two skills separate the difficulties. **Playing**: an easy bot lays
 * single cards, a hard one lays more matching cards at once and may bluff
 * with two cards while many cards are still unseen.
 *
 * **Challenging**: an easy bot trusts almost every claim, a hard one counts.
 */
object BelieveBot {

    fun decide(state: BelieveState, playerId: Int, random: Random): BelieveAction =
        when (state.phase) {
            BelievePhase.PLAY -> choosePlay(state, playerId)
            BelievePhase.RESPOND -> chooseResponse(state, playerId, random)
            // No decision exists in these phases; Believe is returned only to keep the result
            // non-null.
            BelievePhase.REVEAL, BelievePhase.GAME_OVER -> BelieveAction.Believe
        }

    private fun choosePlay(state: BelieveState, playerId: Int): BelieveAction {
        val hand = state.player(playerId).hand
        // An empty Play fails the one-to-three size check in playCards.
        if (hand.isEmpty()) return BelieveAction.Play(emptyList())
        val honest = hand.filter { it.rank == state.claimRank }
        val size = when (state.difficulty) {
            Difficulty.EASY -> 1
            Difficulty.MEDIUM -> 2
            Difficulty.HARD -> 3
        }

        // A truthful play is never a lie.
        if (honest.isNotEmpty()) return BelieveAction.Play(honest.take(size.coerceAtMost(honest.size)))

        // Bluffing: only the hard bot risks two cards, and only while many cards are unseen.
        val bluff = when (state.difficulty) {
            // Over 8 unseen cards (9 or more) allows a two-card bluff; at 8 or fewer only one card
            // is risked.
            Difficulty.HARD -> if (state.unseenFor(playerId) > 8) 2 else 1
            Difficulty.EASY, Difficulty.MEDIUM -> 1
        }
        // No card in the hand matches the claim rank here, so these are the first cards of a lie.
        return BelieveAction.Play(hand.take(bluff.coerceAtMost(hand.size)))
    }

    private fun chooseResponse(
        state: BelieveState,
        playerId: Int,
        random: Random,
    ): BelieveAction {
        // A claim of zero cards has nothing to doubt.
        if (state.claimCount == 0) return BelieveAction.Believe

        val hand = state.player(playerId).hand
        val held = hand.count { it.rank == state.claimRank }

        // The claim cannot be true if more cards are claimed than remain outside this hand.
        val impossible = held + state.claimCount > BelieveRules.RANK_CARDS
        val honestChance = BelieveRules.honestChance(state, playerId, state.claimRank, state.claimCount)

        val callChance = when (state.difficulty) {
            Difficulty.EASY -> 0.05
            Difficulty.MEDIUM -> 0.22
            Difficulty.HARD -> 0.34
        }
        val previousCount = state.lastPlayerId?.let { state.player(it).cardCount } ?: 0
        // Each card this hand holds over the last player lowers the bar; 5 more cards subtract
        // 0.25.
        val opponentRush = ((state.player(playerId).cardCount - previousCount).coerceAtLeast(0) / 20.0)
        // A larger pile lowers the bar further; a 5-card pile subtracts 0.2.
        val needsProof = callChance - state.pile.size / 25.0 - opponentRush
        // The 0.02 floor still calls very unlikely claims when the subtractions push needsProof
        // below zero.
        val wouldTryToCall = impossible || honestChance < needsProof.coerceAtLeast(0.02)

        // A challenge needs a minimum pile; harder bots accept a smaller one.
        val pileBigEnough = state.pile.size >= when (state.difficulty) {
            Difficulty.EASY -> 4
            Difficulty.MEDIUM -> 3
            Difficulty.HARD -> 2
        }

        // Don't challenge when already well behind the last player,
        // or when taking the pile would leave this hand well behind.
        val myCount = state.player(playerId).cardCount
        val farBehind = myCount - previousCount >= 3
        val pileWouldBury = myCount + state.pile.size - previousCount >= 3

        // In roughly 8% of responses a challenge may come without counting, but only below even
        // odds.
        val spite = random.nextFloat() < 0.08f

        return if (
            !farBehind &&
            !pileWouldBury &&
            ((wouldTryToCall && pileBigEnough) ||
                (spite && pileBigEnough && honestChance < 0.5))
        ) {
            BelieveAction.Challenge
        } else {
            BelieveAction.Believe
        }
    }
}
