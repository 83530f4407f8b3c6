/*
 * Lists the five screen phases of a Hearts game, from passing to finished.
 */
package com.pelrofen.cards_game.hearts.ui

enum class HeartsStatus { PASSING, YOUR_TURN, WAITING, HAND_OVER, FINISHED }
