package com.pelrofen.cards_game.core.ui

/** Функция от индекса места, всегда возвращающая `null`. */
internal object NoVisibleHand : Function1<Int, Nothing?> {
    /**
     * The index is ignored; the Nothing? result type allows only null.
     */
    override fun invoke(index: Int): Nothing? = null
}
