package com.pelrofen.cards_game.core.game

/**
 * WIN and LOSE come from GameOutcome.toFeedback, and a draw maps to BOUT_CLOSED.
 */
enum class GameFeedback { DEAL, CARD_PLAYED, CARD_BEATEN, CARDS_TAKEN, BOUT_CLOSED, WIN, LOSE }

/**
 * This when has no else, so a new GameOutcome will not compile until it is mapped here.
 */
fun GameOutcome.toFeedback(): GameFeedback = when (this) {
    GameOutcome.WIN -> GameFeedback.WIN
    GameOutcome.LOSE -> GameFeedback.LOSE
    // A draw has no winner — a neutral end-of-bout cue.
    GameOutcome.DRAW -> GameFeedback.BOUT_CLOSED
}
