/*
 * Groups the string resource ids for one game's rules text, along with a flag for showing bots.
 */
package com.pelrofen.cards_game.app.catalog

data class GameRules(
    val intro: Int,
    val goal: Int,
    val howToPlay: Int,
    val showsBots: Boolean = true
)
