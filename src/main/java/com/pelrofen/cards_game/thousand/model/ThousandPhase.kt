/*
 * Stages from bidding through play, then hand and game end.
 */
package com.pelrofen.cards_game.thousand.model

enum class ThousandPhase { BIDDING, DISCARD, TRUMP, PLAY, HAND_OVER, GAME_OVER }
