/*
 * Outcomes of bidding, the contract, marriages and tricks, each tied to a player id; the sealed
 * interface lets a when over them cover every case.
 */
package com.pelrofen.cards_game.thousand.model

import com.pelrofen.cards_game.core.model.Suit

sealed interface ThousandEvent {
    data class Bid(val playerId: Int, val value: Int) : ThousandEvent
    data class Pass(val playerId: Int) : ThousandEvent
    data class Contract(val playerId: Int, val bid: Int) : ThousandEvent
    data class Marriage(val playerId: Int, val suit: Suit, val bonus: Int) : ThousandEvent
    data class Trick(val winnerId: Int, val points: Int) : ThousandEvent
}
