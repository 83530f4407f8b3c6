package com.pelrofen.cards_game.twentyone.model

/** Where the current hand (or the whole game) is. */
enum class TwentyOnePhase { PLAYERS, HAND_OVER, GAME_OVER }
