/*
 * Holds every user preference as one immutable value; fields left out take the defaults shown, and
 * since all fields are val, changing a setting means building a new instance, for example with
 * copy.
 */
package com.pelrofen.cards_game.app.settings

import com.pelrofen.cards_game.core.game.BotSpeed
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.ui.BotNaming
import com.pelrofen.cards_game.core.ui.TableLayout
import com.pelrofen.cards_game.ui.theme.ThemeMode

data class AppSettings(
    val sound: Boolean = true,
    val vibration: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val difficulty: Difficulty = Difficulty.MEDIUM,
    val playerCount: Int = 2,
    val tableLayout: TableLayout = TableLayout.AROUND,
    val botNaming: BotNaming = BotNaming.NUMBERS,
    val botSpeed: BotSpeed = BotSpeed.NORMAL,
)
