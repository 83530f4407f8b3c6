/*
 * Hosts the Compose UI. On creation it builds the settings and progress stores and collects their
 * state flows with lifecycle awareness. It picks a dark or light theme from the settings and
 * renders AppRoot inside that theme. Table layout and bot naming reach descendants as composition
 * locals. Settings edits, result recording and progress resets go back to the stores through
 * method references.
 */
package com.pelrofen.cards_game

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelrofen.cards_game.app.progress.ProgressStore
import com.pelrofen.cards_game.app.settings.SettingsStore
import com.pelrofen.cards_game.app.ui.AppRoot
import com.pelrofen.cards_game.core.ui.LocalBotNaming
import com.pelrofen.cards_game.core.ui.LocalTableLayout
import com.pelrofen.cards_game.core.ui.TableLayoutState
import com.pelrofen.cards_game.ui.theme.CardsGameTheme
import com.pelrofen.cards_game.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Unkeyed remember keeps one instance of each store across recompositions.
            val settingsStore = remember { SettingsStore(applicationContext) }
            val progressStore = remember { ProgressStore(applicationContext) }
            val settingsState = settingsStore.state.collectAsStateWithLifecycle()
            val progressState = progressStore.state.collectAsStateWithLifecycle()
            val darkTheme = when (settingsState.value.themeMode) {
                // SYSTEM follows the device's current dark-mode setting; the other modes force the
                // theme.
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            CardsGameTheme(darkTheme = darkTheme) {
                // Keyed on the whole settings value, so any settings change rebuilds this state.
                // The callback then copies the latest settings and replaces only tableLayout, so
                // other fields are kept.
                val tableLayoutState = remember(settingsState.value) {
                    TableLayoutState(settingsState.value.tableLayout) { layout ->
                        settingsStore.update(settingsState.value.copy(tableLayout = layout))
                    }
                }
                CompositionLocalProvider(LocalTableLayout provides tableLayoutState) {
                    CompositionLocalProvider(LocalBotNaming provides settingsState.value.botNaming) {
                        // Reading each state's value here makes AppRoot recompose whenever a store
                        // emits.
                        AppRoot(
                            settings = settingsState.value,
                            onSettingsChange = settingsStore::update,
                            progress = progressState.value,
                            onRecordResult = progressStore::record,
                            onResetProgress = progressStore::reset,
                        )
                    }
                }
            }
        }
    }
}
