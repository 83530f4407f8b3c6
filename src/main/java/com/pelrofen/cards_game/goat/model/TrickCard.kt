package com.pelrofen.cards_game.goat.model

import com.pelrofen.cards_game.core.model.Card

/** Карта в текущем взятке «Козы»: id игрока + сама карта. */
data class TrickCard(val playerId: Int, val card: Card)
