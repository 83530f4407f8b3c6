/*
 * Defines the three moves a Believe player can make: play cards, believe, or challenge.
 */
package com.pelrofen.cards_game.believe.engine

import com.pelrofen.cards_game.core.model.Card

sealed interface BelieveAction {
    data class Play(val cards: List<Card>) : BelieveAction
    data object Believe : BelieveAction
    data object Challenge : BelieveAction
}
