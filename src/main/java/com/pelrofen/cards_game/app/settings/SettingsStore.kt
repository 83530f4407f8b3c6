/*
 * Saves the app settings to a private SharedPreferences file and keeps the latest value in a
 * StateFlow for observers. Construction loads the stored values once to seed the flow, and each
 * update writes every field before publishing the new value. Enums are stored by ordinal and read
 * back with fallbacks, so missing or out-of-range numbers become defaults.
 */
package com.pelrofen.cards_game.app.settings

import android.content.Context

import com.pelrofen.cards_game.core.game.BotSpeed
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.ui.BotNaming
import com.pelrofen.cards_game.core.ui.TableLayout
import com.pelrofen.cards_game.ui.theme.ThemeMode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persists [AppSettings] in SharedPreferences and exposes a reactive [state] flow. */
class SettingsStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Must stay below prefs, because property initializers run in order and read() needs prefs
     * already assigned.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    fun update(settings: AppSettings) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so reordering entries of any stored enum would remap saved choices.
        prefs.edit()
            .putBoolean(KEY_SOUND, settings.sound)
            .putBoolean(KEY_VIBRATION, settings.vibration)
            .putInt(KEY_THEME, settings.themeMode.ordinal)
            .putInt(KEY_DIFFICULTY, settings.difficulty.ordinal)
            .putInt(KEY_PLAYERS, settings.playerCount)
            .putInt(KEY_TABLE_LAYOUT, settings.tableLayout.ordinal)
            .putInt(KEY_BOT_NAMING, settings.botNaming.ordinal)
            .putInt(KEY_BOT_SPEED, settings.botSpeed.ordinal)
            .apply()
        // StateFlow emits nothing when the new settings equal the current ones, since AppSettings
        // compares by value.
        _state.value = settings
    }

    /**
     * The player count is clamped, so a stored 7 reads as 4 and a stored 0 as 2.
     */
    private fun read() = AppSettings(
        sound = prefs.getBoolean(KEY_SOUND, true),
        vibration = prefs.getBoolean(KEY_VIBRATION, true),
        themeMode = ThemeMode.entries.getOrElse(prefs.getInt(KEY_THEME, 0)) { ThemeMode.SYSTEM },
        difficulty = Difficulty.fromOrdinal(prefs.getInt(KEY_DIFFICULTY, Difficulty.MEDIUM.ordinal)),
        playerCount = prefs.getInt(KEY_PLAYERS, 2).coerceIn(2, 4),
        tableLayout = TableLayout.entries.getOrElse(prefs.getInt(KEY_TABLE_LAYOUT, 0)) { TableLayout.AROUND },
        botNaming = BotNaming.entries.getOrElse(prefs.getInt(KEY_BOT_NAMING, 0)) { BotNaming.NUMBERS },
        botSpeed = BotSpeed.entries.getOrElse(prefs.getInt(KEY_BOT_SPEED, BotSpeed.NORMAL.ordinal)) { BotSpeed.NORMAL },
    )

    private companion object {
        const val PREFERENCES = "cards_game_settings"
        const val KEY_SOUND = "sound"
        const val KEY_VIBRATION = "vibration"
        const val KEY_THEME = "theme"
        const val KEY_DIFFICULTY = "difficulty"
        const val KEY_PLAYERS = "players"
        const val KEY_TABLE_LAYOUT = "table_layout"
        const val KEY_BOT_NAMING = "bot_naming"
        const val KEY_BOT_SPEED = "bot_speed"
    }
}
