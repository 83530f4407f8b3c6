package com.pelrofen.cards_game.durak.engine

import com.pelrofen.cards_game.core.model.Card

/** Решения бота: что сделать, когда подошла его очередь. */
sealed interface BotAction {
    /** Атака (в том числе подкидывание). */
    data class Attack(val card: Card) : BotAction

    /** Отбиться картой [card]. */
    data class Defend(val card: Card) : BotAction

    /** Перевод атаки. */
    data class Transfer(val card: Card) : BotAction

    /** Взять карты со стола. */
    data object Take : BotAction

    /** Бито. */
    data object Beat : BotAction
}
