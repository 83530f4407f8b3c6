/*
 * Fixed card dimensions and text sizes for each display context, from full hand cards down to
 * MICRO, with width about 0.68–0.71 of height throughout.
 */
package com.pelrofen.cards_game.core.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

enum class CardSize(
    val width: Dp,
    val height: Dp,
    val corner: Dp,
    val rankSize: TextUnit,
    val suitSize: TextUnit,
) {
    HAND(62.dp, 90.dp, 9.dp, 21.sp, 27.sp),
    TABLE(52.dp, 76.dp, 8.dp, 17.sp, 22.sp),
    TINY(34.dp, 50.dp, 6.dp, 12.sp, 15.sp),
    /**
     * Compact variants fall between the regular sizes and TINY; for example, HAND_COMPACT is 46×68
     * dp against HAND's 62×90.
     */
    HAND_COMPACT(46.dp, 68.dp, 8.dp, 17.sp, 21.sp),
    TABLE_COMPACT(44.dp, 64.dp, 7.dp, 15.sp, 19.sp),
    MICRO(24.dp, 34.dp, 4.dp, 9.sp, 12.sp),
}
