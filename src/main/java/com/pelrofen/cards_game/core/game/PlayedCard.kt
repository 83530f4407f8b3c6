package com.pelrofen.cards_game.core.game

import com.pelrofen.cards_game.core.model.Card

/** A card on the table, tagged with who played it. */
data class PlayedCard(val playerId: Int, val card: Card)
