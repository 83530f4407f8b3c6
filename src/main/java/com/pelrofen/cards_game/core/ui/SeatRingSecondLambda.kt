package com.pelrofen.cards_game.core.ui

/** Функция от индекса места, всегда возвращающая `null`. */
internal object SeatRingSecondLambda : Function1<Int, Nothing?> {
    /**
     * Whatever index is passed, the Nothing? return type permits only null.
     */
    override fun invoke(index: Int): Nothing? = null
}
