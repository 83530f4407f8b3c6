package com.pelrofen.cards_game.twentyone.model

/** Result of one hand for a player. */
enum class HandOutcome { WIN, LOSE, DRAW, BUST }
