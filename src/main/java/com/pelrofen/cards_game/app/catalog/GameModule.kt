/*
 * Describes one catalog entry: its id, title and description resources, whether difficulty
 * applies, allowed player counts and availability.
 */
package com.pelrofen.cards_game.app.catalog

data class GameModule(
    val id: String,
    val titleRes: Int,
    val descriptionRes: Int,
    val usesDifficulty: Boolean = true,
    val playerCounts: List<Int> = listOf(2, 3, 4),
    val available: Boolean = false
)
