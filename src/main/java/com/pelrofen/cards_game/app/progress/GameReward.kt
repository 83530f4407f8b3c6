/*
 * Carries earned coins, unlocked ids and a rank-up flag, all defaulting empty.
 */
package com.pelrofen.cards_game.app.progress

data class GameReward(
    val coins: Int = 0,
    val unlocked: List<String> = emptyList(),
    val rankUp: Boolean = false
)
