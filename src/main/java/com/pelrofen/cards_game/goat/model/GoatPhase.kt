package com.pelrofen.cards_game.goat.model

/** Фазы игры «Коза». */
enum class GoatPhase { PLAY, TRICK_OVER, GAME_OVER }
