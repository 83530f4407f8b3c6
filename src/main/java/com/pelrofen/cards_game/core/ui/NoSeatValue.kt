package com.pelrofen.cards_game.core.ui

/** Функция от индекса места, всегда возвращающая `null`. */
internal object NoSeatValue : Function1<Int, Nothing?> {
    /**
     * Whatever index is passed, the Nothing? return type permits only null.
     */
    override fun invoke(index: Int): Nothing? = null
}
