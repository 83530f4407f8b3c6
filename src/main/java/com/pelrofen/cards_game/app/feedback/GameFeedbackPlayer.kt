/*
 * Turns each GameFeedback event into an optional vibration and an optional sound, with vibrate and
 * beep chosen independently. Sound takes one of three paths: a deal series of delayed ticks posted
 * to a main-looper handler, a raw result clip in a single MediaPlayer, or a single ToneGenerator
 * tone. These paths share the handler, the dealSequence counter, the lazily built toneGenerator
 * and the current resultPlayer. Each path stops or cancels the others before it starts, so sounds
 * do not pile up.
 */
package com.pelrofen.cards_game.app.feedback

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.game.GameFeedback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.SharedFlow

/**
 * Короткие звуковые сигналы и вибрация в ответ на события партии.
 *
 * Короткие сигналы синтезированы [ToneGenerator], победа и поражение играются
 * файлами из `res/raw` через [MediaPlayer], вибрация идёт через стандартный [Vibrator].
 * Каждый канал включается флагами [play] — настройки звука и вибрации в партии.
 */
class GameFeedbackPlayer(private val context: Context) {

    /**
     * Result clips are created from the application context rather than the context passed in.
     */
    private val appContext: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every cancel bumps this counter, and so does every new deal series. A scheduled tick
     * compares it with the value it captured.
     */
    private var dealSequence = 0
    /**
     * Built on the first tone and reused after that. It becomes null again only through release.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * The clip currently held, or null. At most one result player exists at a time, and
     * stopResultSound or the completion listener clears it.
     */
    private var resultPlayer: MediaPlayer? = null

    /**
     * Vibration is handled before sound. The two flags are independent, so when both are false
     * nothing happens and no state changes.
     */
    fun play(feedback: GameFeedback, sound: Boolean, vibration: Boolean) {
        if (vibration) vibrate(feedback)
        if (sound) beep(feedback)
    }

    /**
     * Pending ticks are cancelled first. Otherwise a tick firing after release would find
     * toneGenerator null and build a new generator.
     */
    fun release() {
        cancelScheduledTones()
        stopResultSound()
        toneGenerator?.release()
        toneGenerator = null
    }

    private fun vibrate(feedback: GameFeedback) {
        // Серия раздачи идёт через звуковые тики, не через короткие вибрации.
        if (feedback == GameFeedback.DEAL) return
        val vibrator = vibrator() ?: return
        val durationMs = when (feedback) {
            GameFeedback.DEAL -> return
            GameFeedback.CARD_PLAYED -> 18L
            GameFeedback.CARD_BEATEN -> 24L
            GameFeedback.BOUT_CLOSED -> 20L
            GameFeedback.CARDS_TAKEN -> 45L
            GameFeedback.WIN -> 90L
            GameFeedback.LOSE -> 120L
        }
        // Devices below API 26 have no VibrationEffect, so they fall back to the deprecated
        // duration-only call.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs)
            }
        } catch (_: RuntimeException) {
            // Вибрация — лишь тактильный отзыв; при сбое пропускаем событие, не роняя игру.
        }
    }

    private fun vibrator(): Vibrator? {
        // Системные вызовы могут бросить RuntimeException; ловим каждый шаг,
        // чтобы сбой не ушёл выше к вызывающему коду.
        val sdk = try {
            Build.VERSION.SDK_INT
        } catch (_: RuntimeException) {
            return null
        }
        return try {
            // From API 31 the vibrator comes from VibratorManager. A failed cast or a missing
            // manager yields null, and vibrate then returns quietly.
            if (sdk >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Deal and result events take their own sound paths and return early. A deal stops any result
     * clip, and a result cancels pending ticks, so a clip and a tick series never overlap.
     */
    private fun beep(feedback: GameFeedback) {
        if (feedback == GameFeedback.DEAL) {
            stopResultSound()
            playDealTicks()
            return
        }
        if (feedback == GameFeedback.WIN) {
            cancelScheduledTones()
            playResultSound(R.raw.game_won)
            return
        }
        if (feedback == GameFeedback.LOSE) {
            cancelScheduledTones()
            playResultSound(R.raw.game_over)
            return
        }
        // A plain tone also silences a result clip that is still playing.
        stopResultSound()
        // Любой другой сигнал перебивает серию раздачи, если она ещё идёт.
        cancelScheduledTones()
        val tone = when (feedback) {
            GameFeedback.DEAL -> ToneGenerator.TONE_PROP_BEEP          // глухой «тик»
            GameFeedback.CARD_PLAYED -> ToneGenerator.TONE_DTMF_4
            GameFeedback.CARD_BEATEN -> ToneGenerator.TONE_PROP_ACK
            GameFeedback.BOUT_CLOSED -> ToneGenerator.TONE_PROP_BEEP2
            GameFeedback.CARDS_TAKEN -> ToneGenerator.TONE_PROP_NACK
            GameFeedback.WIN -> ToneGenerator.TONE_SUP_CONFIRM
            GameFeedback.LOSE -> ToneGenerator.TONE_SUP_ERROR
        }
        // Durations are in milliseconds and are passed straight to ToneGenerator.startTone.
        val durationMs = when (feedback) {
            GameFeedback.DEAL -> 50
            GameFeedback.CARD_PLAYED -> 50
            GameFeedback.CARD_BEATEN -> 50
            GameFeedback.BOUT_CLOSED -> 85
            GameFeedback.CARDS_TAKEN -> 140
            GameFeedback.WIN -> 220
            GameFeedback.LOSE -> 220
        }
        startTone(tone, durationMs)
    }

    /**
     * Серия тиков раздачи: [DEAL_TICKS] глухих ударов с шагом [DEAL_TICK_GAP_MS].
     * Каждый тик запускается через postDelayed одним и тем же тоном.
     * Номер серии [dealSequence] отменяет ещё не сыгранные тики, если серия
     * или любой другой сигнал пошли заново.
     */
    private fun playDealTicks() {
        // Cancelling first stops an older series still in flight, and the increment on the next
        // line then gives this series its own number. For example, if dealSequence was 3, the
        // cancel makes it 4 and this series captures 5; any later cancel makes it 6, and every
        // remaining tick of series 5 skips itself.
        cancelScheduledTones()
        val sequence = ++dealSequence
        // Ticks are posted at 0, 55, 110, 165 and 220 ms. Each lasts 28 ms, so there is a short
        // gap between them.
        for (index in 0 until DEAL_TICKS) {
            handler.postDelayed({
                // Тик стартует, только если серия не сбросилась за время задержки.
                if (sequence != dealSequence) return@postDelayed
                startTone(ToneGenerator.TONE_PROP_BEEP, DEAL_TICK_MS)
            }, index * DEAL_TICK_GAP_MS)
        }
    }

    /** Отменяет все запланированные тики раздачи и увеличивает номер серии. */
    private fun cancelScheduledTones() {
        dealSequence++
        handler.removeCallbacksAndMessages(null)
    }

    private fun startTone(tone: Int, durationMs: Int) {
        try {
            // The generator is built lazily at 60 percent volume on the music stream. If
            // construction throws, the field stays null and the next tone tries again.
            val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME_PERCENT)
                .also { toneGenerator = it }
            generator.startTone(tone, durationMs)
        } catch (_: RuntimeException) {
            // Не удалось создать/играть тон на этом устройстве — звук пропускаем.
        }
    }

    private fun playResultSound(resourceId: Int) {
        // Any clip already playing is stopped and released before the new one is created.
        stopResultSound()
        val player = try {
            // MediaPlayer.create returns null when the resource cannot be prepared. Both that case
            // and a thrown exception end the call without sound.
            MediaPlayer.create(appContext, resourceId)
        } catch (_: RuntimeException) {
            null
        } ?: return
        resultPlayer = player
        player.setVolume(RESULT_VOLUME, RESULT_VOLUME)
        player.setOnCompletionListener { completedPlayer ->
            completedPlayer.release()
            // The identity check stops a clip that finishes after being replaced from clearing the
            // reference to the newer player.
            if (resultPlayer === completedPlayer) resultPlayer = null
        }
        try {
            player.start()
        } catch (_: RuntimeException) {
            // A failed start goes through stopResultSound, so the player is both released and
            // removed from resultPlayer.
            stopResultSound()
        }
    }

    private fun stopResultSound() {
        val player = resultPlayer ?: return
        // The field is cleared before release, so the completion listener's identity check no
        // longer matches this player.
        resultPlayer = null
        try {
            if (player.isPlaying) player.stop()
        } catch (_: RuntimeException) {
            // Состояние плеера не позволяет остановку — дальше просто освобождаем плеер.
        }
        // Release runs even when stop failed, so the player is freed either way.
        player.release()
    }

    private companion object {
        const val VOLUME_PERCENT = 60
        /**
         * MediaPlayer volume runs from 0 to 1, and this value is applied to both the left and
         * right channels.
         */
        const val RESULT_VOLUME = 0.9f
        /** Сколько глухих тиков играется при раздаче карт. */
        const val DEAL_TICKS = 5
        /** Интервал между последовательными тиками раздачи, мс. */
        const val DEAL_TICK_GAP_MS = 55L
        /** Длительность одного тика раздачи, мс. */
        const val DEAL_TICK_MS = 28
    }
}

@Composable
fun rememberGameFeedbackPlayer(): GameFeedbackPlayer {
    val context = LocalContext.current
    val player = remember(context) { GameFeedbackPlayer(context) }
    // Release the player when it leaves composition or a new context replaces it.
    DisposableEffect(player) {
        onDispose(player::release)
    }
    return player
}

@Composable
fun GameFeedbackEffect(
    feedback: SharedFlow<GameFeedback>,
    soundEnabled: Boolean,
    vibrationEnabled: Boolean,
) {
    val player = rememberGameFeedbackPlayer()
    // Read through state so toggling sound or vibration applies to the next event without
    // restarting the collection below.
    val latestSoundEnabled by rememberUpdatedState(soundEnabled)
    val latestVibrationEnabled by rememberUpdatedState(vibrationEnabled)

    LaunchedEffect(feedback, player) {
        // Play the deal feedback once when the effect starts, then follow the flow.
        player.play(GameFeedback.DEAL, latestSoundEnabled, latestVibrationEnabled)
        // Suspends until the effect is cancelled.
        feedback.collect { event ->
            player.play(event, latestSoundEnabled, latestVibrationEnabled)
        }
    }
}
