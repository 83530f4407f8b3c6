package com.pelrofen.cards_game.durak.model

/**
 * Rule variant: whether the defender may transfer and whether every seat
 * may throw in.
 */
enum class DurakVariant(
    val transferAllowed: Boolean,
    val throwInFromAllSeats: Boolean,
) {
    CLASSIC(transferAllowed = false, throwInFromAllSeats = false),
    PODKIDNOY(transferAllowed = false, throwInFromAllSeats = true),
    /**
     * The only variant allowing transfer; it also allows throw-ins from every seat.
     */
    TRANSFER(transferAllowed = true, throwInFromAllSeats = true),
}
