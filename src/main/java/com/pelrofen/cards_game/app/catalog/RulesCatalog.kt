/*
 * Maps a game id to the string resources that make up that game's rules text.
 */
package com.pelrofen.cards_game.app.catalog

import com.pelrofen.cards_game.R

object RulesCatalog {
    /**
     * Ids are matched against the GamesCatalog constants. Goat has no branch of its own and falls
     * to the else case, so any id that matches no branch, including an unknown one, gets Goat's
     * rules rather than an error. Every result keeps showsBots at its default of true.
     */
    fun rules(gameId: String): GameRules {
        return when (gameId) {
            GamesCatalog.HEARTS -> GameRules(
                intro = R.string.rules_hearts_intro,
                goal = R.string.rules_hearts_goal,
                howToPlay = R.string.rules_hearts_how
            )
            GamesCatalog.BELIEVE -> GameRules(
                intro = R.string.rules_believe_intro,
                goal = R.string.rules_believe_goal,
                howToPlay = R.string.rules_believe_how
            )
            GamesCatalog.DURAK -> GameRules(
                intro = R.string.rules_durak_intro,
                goal = R.string.rules_durak_goal,
                howToPlay = R.string.rules_durak_how
            )
            GamesCatalog.TWENTY_ONE -> GameRules(
                intro = R.string.rules_twentyone_intro,
                goal = R.string.rules_twentyone_goal,
                howToPlay = R.string.rules_twentyone_how
            )
            // Podkidnoy reuses the Durak goal string but keeps its own intro and how-to-play
            // texts.
            GamesCatalog.PODKIDNOY -> GameRules(
                intro = R.string.rules_podkidnoy_intro,
                goal = R.string.rules_durak_goal,
                howToPlay = R.string.rules_podkidnoy_how
            )
            GamesCatalog.THOUSAND -> GameRules(
                intro = R.string.rules_thousand_intro,
                goal = R.string.rules_thousand_goal,
                howToPlay = R.string.rules_thousand_how
            )
            else -> GameRules(
                intro = R.string.rules_goat_intro,
                goal = R.string.rules_goat_goal,
                howToPlay = R.string.rules_goat_how
            )
        }
    }
}
