/*
 * Three possible end states of a finished game, as stored in GameResult.outcome.
 */
package com.pelrofen.cards_game.core.game

enum class GameOutcome { WIN, LOSE, DRAW }
