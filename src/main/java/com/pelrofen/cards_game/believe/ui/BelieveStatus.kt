package com.pelrofen.cards_game.believe.ui

/**
 * Derived from game state by statusOf; FINISHED outranks REVEAL.
 */
enum class BelieveStatus {
    YOUR_PLAY, // бой свободен — кладите карты
    YOUR_RESPONSE, // против вас — Под вопросом или На веру
    WAITING, // ход соперника
    REVEAL, // проверка соперником
    FINISHED // конец раунда/партии
}
