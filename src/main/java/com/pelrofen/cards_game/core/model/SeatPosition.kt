/*
 * Table seats, listed in the order seatLayoutFor hands them out.
 */
package com.pelrofen.cards_game.core.model

enum class SeatPosition { BOTTOM, LEFT, TOP, RIGHT }
