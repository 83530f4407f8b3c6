package com.pelrofen.cards_game.twentyone.model

/** Where a player stands within the current hand. */
enum class HandStatus { PLAYING, STOOD, BUST }
