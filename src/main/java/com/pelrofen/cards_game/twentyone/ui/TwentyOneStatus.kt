/*
 * Lists the four screen states that the twenty-one game's view model can show.
 */
package com.pelrofen.cards_game.twentyone.ui

enum class TwentyOneStatus { YOUR_TURN, WAITING, HAND_OVER, FINISHED }
