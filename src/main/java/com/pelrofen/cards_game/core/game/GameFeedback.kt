package com.pelrofen.cards_game.core.game

/**
 * WIN and LOSE come from GameOutcome.toFeedback, and a draw maps to BOUT_CLOSED.
 */
enum class GameFeedback { DEAL, CARD_PLAYED, CARD_BEATEN, CARDS_TAKEN, BOUT_CLOSED, WIN, LOSE }
