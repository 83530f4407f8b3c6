@file:JvmName("GameFeedbackKt")

package com.pelrofen.cards_game.core.game

/**
 * This when has no else, so a new GameOutcome will not compile until it is mapped here.
 */
fun GameOutcome.toFeedback(): GameFeedback = when (this) {
    GameOutcome.WIN -> GameFeedback.WIN
    GameOutcome.LOSE -> GameFeedback.LOSE
    // A draw has no winner — a neutral end-of-bout cue.
    GameOutcome.DRAW -> GameFeedback.BOUT_CLOSED
}
