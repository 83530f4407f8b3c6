/*
 * Resolves player display names from string resources. The bot naming scheme comes from a
 * composition local that defaults to NUMBERS. playerName gives humans a fixed string and sends
 * bots to botName. botName formats the raw id for NUMBERS and looks up a three-entry list for the
 * other schemes. botNamesPreview joins the first three names of a scheme into one string.
 */
package com.pelrofen.cards_game.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.stringResource
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.model.Player

enum class BotNaming {
    NUMBERS,
    SHORT_NAMES,
    FAIRY_TALE;

    val titleRes: Int
        get() = when (this) {
            NUMBERS -> R.string.bot_names_numbers
            SHORT_NAMES -> R.string.bot_names_short
            FAIRY_TALE -> R.string.bot_names_fairy
        }
}

/**
 * Length of each name list; higher ids reuse the last name.
 */
private const val BOT_NAMES = 3

/**
 * Because it is static, changing the provided value recomposes the whole subtree under the
 * provider.
 */
val LocalBotNaming = staticCompositionLocalOf { BotNaming.NUMBERS }

private val SHORT_NAMES = listOf(
    R.string.bot_short_1, R.string.bot_short_2, R.string.bot_short_3,
)

private val FAIRY_NAMES = listOf(
    R.string.bot_fairy_1, R.string.bot_fairy_2, R.string.bot_fairy_3,
)

@Composable
fun botName(id: Int, naming: BotNaming = LocalBotNaming.current): String {
    // Id 1 maps to index 0, id 5 clamps to 2 and id 0 to 0, so list lookups stay in bounds.
    val index = (id - 1).coerceIn(0, BOT_NAMES - 1)
    return when (naming) {
        BotNaming.NUMBERS -> stringResource(R.string.player_bot, id)
        BotNaming.SHORT_NAMES -> stringResource(SHORT_NAMES[index])
        BotNaming.FAIRY_TALE -> stringResource(FAIRY_NAMES[index])
    }
}

@Composable
fun playerName(player: Player): String = if (player.isHuman) {
    stringResource(R.string.player_you)
} else {
    botName(player.id)
}

@Composable
fun botNamesPreview(naming: BotNaming): String = stringResource(
    R.string.bot_names_preview,
    botName(1, naming),
    botName(2, naming),
    botName(3, naming),
)
