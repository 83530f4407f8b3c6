/*
 * Tests SettingsStore against Robolectric SharedPreferences named cards_game_settings. Each field
 * is written through update and read back by a new store. Out-of-range integers are stored under
 * every enum and count key to check how reading falls back.
 */
package com.pelrofen.cards_game.app.settings

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.core.game.BotSpeed
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.ui.BotNaming
import com.pelrofen.cards_game.core.ui.TableLayout
import com.pelrofen.cards_game.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun updatePersistsEveryField() {
        val store = SettingsStore(context)
        // A store with nothing saved exposes AppSettings defaults.
        assertEquals(AppSettings(), store.state.value)
        val changed = AppSettings(
            sound = false, vibration = false, themeMode = ThemeMode.DARK, difficulty = Difficulty.HARD,
            playerCount = 3, tableLayout = TableLayout.COMPACT, botNaming = BotNaming.FAIRY_TALE, botSpeed = BotSpeed.FAST,
        )
        store.update(changed)
        assertEquals(changed, store.state.value)
        // A second store on the same context stands for a restart and must read every changed
        // field back.
        assertEquals(changed, SettingsStore(context).state.value)
    }

    @Test
    fun outOfRangeStoredValuesFallBack() {
        // With 99 stored, difficulty and players clamp to their top values, HARD and 4. With -1
        // they clamp to EASY and 2. Theme, layout, naming and speed fall back to their defaults in
        // both cases.
        listOf(
            99 to AppSettings(difficulty = Difficulty.HARD, playerCount = 4),
            -1 to AppSettings(difficulty = Difficulty.EASY, playerCount = 2),
        ).forEach { (stored, expected) ->
            val edit = context.getSharedPreferences("cards_game_settings", Context.MODE_PRIVATE).edit()
            listOf("theme", "difficulty", "players", "table_layout", "bot_naming", "bot_speed")
                .forEach { edit.putInt(it, stored) }
            edit.commit()
            assertEquals("stored $stored", expected, SettingsStore(context).state.value)
        }
    }
}
