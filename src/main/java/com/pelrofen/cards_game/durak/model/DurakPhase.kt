/*
 * Lists the stages a Durak game can be in, including GAME_OVER.
 */
package com.pelrofen.cards_game.durak.model

enum class DurakPhase {
    ATTACK,
    DEFEND,
    PODKID,
    TAKE_PENDING,
    GAME_OVER,
}
