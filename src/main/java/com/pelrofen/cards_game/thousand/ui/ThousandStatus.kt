package com.pelrofen.cards_game.thousand.ui

/**
 * Phase of play for the UI; ThousandUiState defaults to BIDDING.
 */
enum class ThousandStatus {
    BIDDING,     // auction
    DISCARD,     // declarer choosing talon cards to discard
    TRUMP,       // declarer choosing trump
    YOUR_TURN,
    WAITING,     // a bot seat is "thinking"
    HAND_OVER,
    FINISHED
}
