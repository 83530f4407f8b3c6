package com.pelrofen.cards_game.twentyone.engine

import com.pelrofen.cards_game.twentyone.model.HandOutcome

object TwentyOneRules {
    const val TARGET = 21
    const val HANDS_PER_MATCH = 5

    /**
     * Hand outcomes from final hand totals. Over [TARGET] busts; the closest
     * total at or under it wins; ties between the top totals draw.
     */
    fun handOutcomes(totals: Map<Int, Int>): Map<Int, HandOutcome> {
        val bestUnderTarget = totals.values.filter { it <= TARGET }.maxOrNull()
        // Only totals at or under TARGET can equal the best, so busted seats never add to the
        // count.
        val bestCount = bestUnderTarget?.let { best ->
            totals.values.count { it == best }
        } ?: 0
        return totals.mapValues { (_, total) ->
            when {
                total > TARGET -> HandOutcome.BUST
                // If every seat busted, every seat gets BUST and nobody wins the hand.
                bestUnderTarget == null -> HandOutcome.BUST // everyone busted: nobody wins
                // For example, totals 20, 20 and 18 give DRAW, DRAW and LOSE.
                total == bestUnderTarget -> if (bestCount == 1) HandOutcome.WIN else HandOutcome.DRAW
                else -> HandOutcome.LOSE
            }
        }
    }
}
