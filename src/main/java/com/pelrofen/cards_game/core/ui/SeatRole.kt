/*
 * Names the roles a seat can be marked with; NONE means none.
 */
package com.pelrofen.cards_game.core.ui

enum class SeatRole { NONE, ATTACKER, DEFENDER, PODKIDDER }
