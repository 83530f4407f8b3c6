package com.pelrofen.cards_game

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import android.content.Context
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The compose rule of MainActivity, as every app test uses it. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Saves settings as the settings screen would (SettingsStore's keys, e.g. "bot_speed" to 2 = FAST)
 * and recreates the activity, which reads them again.
 */
fun AppRule.presetSettings(vararg ints: Pair<String, Int>, sound: Boolean = false, vibration: Boolean = false) {
    val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("cards_game_settings", Context.MODE_PRIVATE).edit()
    prefs.putBoolean("sound", sound).putBoolean("vibration", vibration)
    ints.forEach { (key, value) -> prefs.putInt(key, value) }
    prefs.commit()
    activityRule.scenario.recreate()
    waitForIdle()
}

private fun labelled(label: String, substring: Boolean): SemanticsMatcher =
    hasText(label, substring = substring) or hasContentDescription(label, substring = substring)

/** True when some node shows [label] as text or content description. */
fun AppRule.shows(label: String, substring: Boolean = false): Boolean =
    onAllNodes(labelled(label, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Taps the first node showing [label], scrolling to it first, then lets the screen settle. */
fun AppRule.tap(label: String, substring: Boolean = false) {
    val node = onAllNodes(labelled(label, substring), useUnmergedTree = true).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Lets [ms] of app time pass: bots move on their delay, animations run. */
fun AppRule.advance(ms: Long) {
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    waitForIdle()
}

/** Content descriptions of the clickable nodes whose description starts with [prefix] (e.g. playable cards). */
fun AppRule.clickableDescriptions(prefix: String): List<String> =
    onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
        .filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        .filter { it.startsWith(prefix) }

/** From the menu: taps the game's title, picks [players] ("1 opponent", ...) if given, and starts it. */
fun AppRule.startGame(title: String, players: String? = null) {
    tap(title)
    players?.let { tap(it) }
    tap("Start game")
}
