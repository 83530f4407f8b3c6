package com.pelrofen.cards_game.believe.model

import com.pelrofen.cards_game.core.model.Card
import com.pelrofen.cards_game.core.model.Rank

/** A move made by a player. */
sealed interface BelieveMove {
    /**
     * Every move variant carries the acting player's id, so callers can read who moved without
     * matching on the variant.
     */
    val playerId: Int

    /** Player to act places [count] cards claiming they are [claim]. */
    data class Play(override val playerId: Int, val count: Int, val claim: Rank) : BelieveMove

    /** A believe call by [playerId]. */
    data class Believe(override val playerId: Int) : BelieveMove

    /** The revealed [cards], whether the claim was [caught], and who takes them ([takerId]). */
    data class Reveal(
        override val playerId: Int,
        val cards: List<Card>,
        val caught: Boolean,
        val takerId: Int,
    ) : BelieveMove
}
