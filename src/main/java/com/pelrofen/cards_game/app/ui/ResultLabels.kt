/*
 * Maps a game id to the string resource for the rounds and cards counters on the results screen.
 */
package com.pelrofen.cards_game.app.ui

import androidx.annotation.StringRes
import com.pelrofen.cards_game.R

/**
 * Подписи счётчиков итогового экрана — они различаются в зависимости от игры.
 */
object ResultLabels {
    /**
     * hearts, twentyone and thousand share the deals label. Any id not listed here, including an
     * unknown one, falls back to the bouts label.
     */
    @StringRes
    fun rounds(gameId: String): Int = when (gameId) {
        "hearts" -> R.string.results_rounds_deals
        "twentyone" -> R.string.results_rounds_deals
        "thousand" -> R.string.results_rounds_deals
        "believe" -> R.string.results_rounds_turns
        "goat" -> R.string.results_rounds_tricks
        else -> R.string.results_rounds_bouts
    }

    /**
     * thousand and goat share the points label. Unlisted ids get the cards-taken label.
     */
    @StringRes
    fun cards(gameId: String): Int = when (gameId) {
        "hearts" -> R.string.results_cards_penalty
        "twentyone" -> R.string.results_cards_wins
        "thousand" -> R.string.results_cards_points
        "believe" -> R.string.results_cards_left
        "goat" -> R.string.results_cards_points
        else -> R.string.results_cards_taken
    }
}
