/*
 * Checks game feedback in two ways under Robolectric. GameFeedbackTest plays a real Goat match
 * from MainActivity with stored sound and vibration settings, and GameFeedbackPlayerTest calls
 * GameFeedbackPlayer.play directly for each event and each switch. Both read results through
 * Robolectric shadows: tones played by ToneGenerator, the length the default vibrator recorded,
 * and the MediaPlayer clips that were created.
 */
package com.pelrofen.cards_game.app.feedback

import android.content.Context
import android.media.ToneGenerator
import android.os.Looper
import android.os.VibratorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelrofen.cards_game.AppRule
import com.pelrofen.cards_game.MainActivity
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.advance
import com.pelrofen.cards_game.clickableDescriptions
import com.pelrofen.cards_game.core.game.GameFeedback
import com.pelrofen.cards_game.presetSettings
import com.pelrofen.cards_game.startGame
import com.pelrofen.cards_game.tap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

/**
 * Each played tone becomes a (type, milliseconds) pair, so whole sequences compare directly
 * against dealTicks.
 */
private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration().toMillis() }

/**
 * Goes through VibratorManager's default vibrator. The tests expect 0 here until some event has
 * vibrated.
 */
private fun vibratedMs() = shadowOf(
    ApplicationProvider.getApplicationContext<Context>().getSystemService(VibratorManager::class.java)!!.defaultVibrator,
).milliseconds

/**
 * The deal sound as these tests expect it: five TONE_PROP_BEEP ticks of 28 ms each.
 */
private val dealTicks = List(5) { ToneGenerator.TONE_PROP_BEEP to 28L }

/** As the app joins it: a table's events reach the player, as sound and vibration settings allow. */
@RunWith(AndroidJUnit4::class)
class GameFeedbackTest {
    @get:Rule
    val rule: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun goatTableFollowsSoundAndVibrationSettings() {
        // bot_speed 2 is FAST. Sound is on and vibration is off, and presetSettings recreates the
        // activity so it reads these values.
        rule.presetSettings("bot_speed" to 2, sound = true)
        rule.startGame("Goat")
        // 500 ms is enough for all five deal ticks to play.
        rule.advance(500)
        assertEquals(dealTicks, tones())
        // Tapping the first playable card adds exactly one tone, so five ticks become six.
        rule.tap(rule.clickableDescriptions("Card ").first())
        assertEquals(6, tones().size)
        assertEquals(0L, vibratedMs())

        // Sound off, vibration on: the bots' cards now only vibrate.
        rule.presetSettings("bot_speed" to 2, vibration = true)
        // Six 500 ms steps give the bots time to play. The tone count stays at 6 because sound is
        // now off, while vibration is recorded.
        repeat(6) { rule.advance(500) }
        assertEquals(6, tones().size)
        assertTrue(vibratedMs() > 0)
    }
}

/** GameFeedbackPlayer's choices per event and per switch. */
@RunWith(AndroidJUnit4::class)
class GameFeedbackPlayerTest {
    private val player = GameFeedbackPlayer(ApplicationProvider.getApplicationContext())

    /**
     * Deal ticks are scheduled on the main looper, so they only sound once it runs for 300 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    @Test
    fun soundPlaysTicksOneToneAnEventAndTheResultClips() {
        player.play(GameFeedback.DEAL, sound = true, vibration = false)
        idle()
        assertEquals(dealTicks, tones())

        // A later event cancels the ticks still pending; each plain event has its own tone.
        ShadowToneGenerator.reset()
        // DEAL is not idled before the four plain events. Its pending ticks are cancelled, so only
        // four tones remain, each of a different type.
        player.play(GameFeedback.DEAL, sound = true, vibration = false)
        val plain = listOf(GameFeedback.CARD_PLAYED, GameFeedback.CARD_BEATEN, GameFeedback.BOUT_CLOSED, GameFeedback.CARDS_TAKEN)
        plain.forEach { player.play(it, sound = true, vibration = false) }
        idle()
        assertEquals(4, tones().map { it.first }.distinct().size)
        assertEquals(4, tones().size)

        val clips = mutableListOf<ShadowMediaPlayer>()
        // Every clip reports a duration of 800 ms and no preparation delay, so the WIN clip is
        // still playing when LOSE starts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> clips += shadow }
        player.play(GameFeedback.WIN, sound = true, vibration = false)
        player.play(GameFeedback.LOSE, sound = true, vibration = false)
        // WIN and LOSE play clips and no tones. Starting LOSE ends the WIN clip, which is in state
        // END, while the LOSE clip is in STARTED.
        assertEquals(listOf(R.raw.game_won, R.raw.game_over), clips.map { it.sourceResId })
        assertEquals(ShadowMediaPlayer.State.END, clips[0].state)
        assertEquals(ShadowMediaPlayer.State.STARTED, clips[1].state)
        assertEquals(4, tones().size)
        assertEquals(0L, vibratedMs())
    }

    @Test
    fun vibrationGoesAloneAndBothOffDoNothing() {
        // Counts created MediaPlayers, to prove that sound = false never creates a clip.
        var clips = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> clips++ }
        GameFeedback.entries.forEach { player.play(it, sound = false, vibration = false) }
        idle()
        assertEquals(0L, vibratedMs())

        // DEAL has no vibration of its own. Every other event vibrates, and the vibrator is reset
        // before each one so each length is measured alone.
        player.play(GameFeedback.DEAL, sound = false, vibration = true)
        assertEquals(0L, vibratedMs())
        val lengths = (GameFeedback.entries - GameFeedback.DEAL).map {
            ShadowVibrator.reset()
            player.play(it, sound = false, vibration = true)
            vibratedMs()
        }
        assertTrue(lengths.toString(), lengths.all { it > 0 })
        idle()
        assertEquals(emptyList<Pair<Int, Long>>(), tones())
        assertEquals(0, clips)
    }
}
