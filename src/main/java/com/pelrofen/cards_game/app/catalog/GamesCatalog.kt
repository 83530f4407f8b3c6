/*
 * Holds the fixed list of game modules the app offers and finds one by its string id. RulesCatalog
 * keys its rules on the same id constants. Only Hearts and Thousand narrow the default player
 * counts, to four and three players respectively.
 */
package com.pelrofen.cards_game.app.catalog

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.hearts.engine.HeartsEngine
import com.pelrofen.cards_game.thousand.engine.ThousandRules

object GamesCatalog {
    const val DURAK = "durak"
    const val PODKIDNOY = "podkidnoy"
    const val GOAT = "goat"
    const val BELIEVE = "believe"
    const val TWENTY_ONE = "twentyone"
    const val HEARTS = "hearts"
    const val THOUSAND = "thousand"

    /**
     * The list keeps declaration order. Every entry keeps usesDifficulty at its default of true
     * and explicitly sets available to true.
     */
    val modules: List<GameModule> = listOf(
        GameModule(
            id = DURAK,
            titleRes = R.string.game_durak_title,
            descriptionRes = R.string.game_durak_description,
            available = true
        ),
        GameModule(
            id = PODKIDNOY,
            titleRes = R.string.game_podkidnoy_title,
            descriptionRes = R.string.game_podkidnoy_description,
            available = true
        ),
        GameModule(
            id = GOAT,
            titleRes = R.string.game_goat_title,
            descriptionRes = R.string.game_goat_description,
            available = true
        ),
        GameModule(
            id = BELIEVE,
            titleRes = R.string.game_believe_title,
            descriptionRes = R.string.game_believe_description,
            available = true
        ),
        GameModule(
            id = TWENTY_ONE,
            titleRes = R.string.game_twentyone_title,
            descriptionRes = R.string.game_twentyone_description,
            available = true
        ),
        GameModule(
            id = HEARTS,
            titleRes = R.string.game_hearts_title,
            descriptionRes = R.string.game_hearts_description,
            playerCounts = listOf(HeartsEngine.PLAYERS),
            available = true
        ),
        GameModule(
            id = THOUSAND,
            titleRes = R.string.game_thousand_title,
            descriptionRes = R.string.game_thousand_description,
            playerCounts = listOf(ThousandRules.PLAYERS),
            available = true
        )
    )

    /**
     * Returns the first module whose id matches. An unknown id throws NoSuchElementException, so
     * callers must pass one of the constants above.
     */
    fun module(id: String): GameModule {
        return modules.first { it.id == id }
    }
}
