/*
 * Three bot speed presets, each holding a delay in milliseconds.
 */
package com.pelrofen.cards_game.core.game

enum class BotSpeed(val delayMs: Long) {
    SLOW(2800), NORMAL(1800), FAST(1000)
}
