/*
 * Renders the player's progress screen as one vertically scrolling column. It holds a header with
 * a back button, a card with coins and rank progress, totals across all games, one statistics card
 * per game module, and a row for each entry in Achievements.all. Every section reads the same
 * PlayerProgress passed in, and nothing here changes it. The reset button only raises a local
 * flag. The dialog that flag shows calls onReset after lowering it, so clearing the data and
 * supplying a new progress is left to the caller.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.app.catalog.GameModule
import com.pelrofen.cards_game.app.catalog.GamesCatalog
import com.pelrofen.cards_game.app.progress.Achievement
import com.pelrofen.cards_game.app.progress.Achievements
import com.pelrofen.cards_game.app.progress.PlayerProgress
import com.pelrofen.cards_game.app.progress.Ranks
import com.pelrofen.cards_game.core.ui.tableFelt
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Экран прогресса: титул, статистика и достижения по всем играм, плюс сброс.
 */
@Composable
fun ProgressScreen(
    progress: PlayerProgress,
    modules: List<GameModule> = GamesCatalog.modules,
    onBack: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    // Whether the reset confirmation is shown. It is held with remember, so it belongs to this
    // composition only and starts false whenever the screen enters it.
    var confirmReset by remember { mutableStateOf(false) }

    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .tableFelt()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Шапка.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.action_back),
                    tint = palette.onFelt,
                )
            }
            Text(
                stringResource(R.string.progress_title),
                color = palette.onFelt,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Титул и валюта.
        TitleCard(progress)

        // Суммарная статистика по всем играм.
        Text(
            stringResource(
                R.string.progress_totals,
                progress.totalPlayed,
                progress.totalWins,
                progress.totalRounds,
            ),
            color = palette.onFeltMuted,
            fontSize = 12.sp,
        )

        // Статистика по играм.
        SectionTitle(stringResource(R.string.progress_statistics))
        // Cards follow the order of modules, which defaults to the catalog list. The totals line
        // above comes from PlayerProgress and is not recomputed from this list.
        modules.forEach { module ->
            GameStatsCard(module = module, progress = progress)
        }

        // Достижения.
        SectionTitle(
            stringResource(R.string.progress_achievements),
            trailing = stringResource(
                R.string.progress_achievements_count,
                progress.unlockedAt.size,
                Achievements.all.size,
            ),
        )
        // The header count compares the size of unlockedAt with the size of Achievements.all. Each
        // row separately checks whether unlockedAt contains its own id.
        Achievements.all.forEach { achievement ->
            AchievementRow(
                achievement = achievement,
                unlocked = achievement.id in progress.unlockedAt,
            )
        }

        // Сброс.
        TextButton(
            onClick = { confirmReset = true },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            // This only opens the dialog below; nothing is cleared until the user confirms there.
            Text(stringResource(R.string.progress_reset), color = palette.onFeltMuted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(12.dp))
    }

    // The dialog is placed outside the Column, so it is not part of the scrolled content. It is
    // composed only while confirmReset is true.
    if (confirmReset) {
        // Confirm lowers the flag before calling onReset, so the dialog closes even if the caller
        // keeps this screen shown. Dismissing by tapping outside or by cancel only lowers the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    onReset()
                }, content = ProgressScreenLabels.resetButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }, content = ProgressScreenLabels.cancelButtonLabel)
            },
            title = { Text(stringResource(R.string.progress_reset_confirm_title)) },
            text = { Text(stringResource(R.string.progress_reset_confirm_text)) },
        )
    }
}

/**
 * SpaceBetween pushes the optional muted note to the right edge. When trailing is null, only the
 * label is drawn.
 */
@Composable
private fun SectionTitle(text: String, trailing: String? = null) {
    val palette = tablePalette
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = palette.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (trailing != null) {
            Text(trailing, color = palette.onFeltMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun TitleCard(progress: PlayerProgress) {
    val palette = tablePalette
    val shape = RoundedCornerShape(16.dp)
    // rank and next come from Ranks for the same progress. A null next means there is no higher
    // rank, and the bottom of the card then shows the max-rank text instead of a bar.
    val rank = Ranks.current(progress)
    val next = Ranks.next(progress)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.feltDark.copy(alpha = 0.45f))
            .border(1.dp, palette.onFeltMuted.copy(alpha = 0.2f), shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.progress_coins), color = palette.onFeltMuted, fontSize = 13.sp)
            Text(
                stringResource(R.string.progress_reward, progress.coins),
                color = palette.accent,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(stringResource(R.string.progress_rank), color = palette.onFeltMuted, fontSize = 13.sp)
        Text(
            stringResource(rank.title),
            color = palette.onFelt,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (next == null) {
            Text(
                stringResource(R.string.progress_rank_max),
                color = palette.onFeltMuted,
                fontSize = 12.sp,
            )
        } else {
            // The bar fraction is the wins gained since the current rank divided by the wins
            // between the two ranks. For rank.wins 10, next.wins 25 and totalWins 14, span is 15,
            // done is 4, the fraction is about 0.27 and the text reports 11 wins left. span is
            // kept at least 1 so equal thresholds never divide by zero. done is clamped to 0..span
            // so the fraction stays in 0..1.
            val span = (next.wins - rank.wins).coerceAtLeast(1)
            val done = (progress.totalWins - rank.wins).coerceIn(0, span)
            ProgressBar(fraction = done.toFloat() / span.toFloat())
            Text(
                stringResource(R.string.progress_to_next_rank, stringResource(next.title), next.wins - progress.totalWins),
                color = palette.onFeltMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Stats are looked up by module.id and the title comes from the module's string resource. The rows
 * cover played, wins/losses/draws, win rate, rounds and coins, followed by an optional line
 * specific to the game.
 */
@Composable
private fun GameStatsCard(module: GameModule, progress: PlayerProgress) {
    val palette = tablePalette
    val shape = RoundedCornerShape(16.dp)
    val stats = progress.stats(module.id)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.feltDark.copy(alpha = 0.45f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            stringResource(module.titleRes),
            color = palette.onFelt,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        StatsRow(label = stringResource(R.string.progress_stat_played), value = "${stats.played}")
        // Three numbers share one value, separated by slashes, in the order wins, losses, draws.
        StatsRow(
            label = stringResource(R.string.progress_stat_wins),
            value = "${stats.wins} / ${stats.losses} / ${stats.draws}",
        )
        // winRate is passed as a format argument, so how it is rounded and shown depends on the
        // progress_win_rate_value string.
        StatsRow(
            label = stringResource(R.string.progress_stat_win_rate),
            value = stringResource(R.string.progress_win_rate_value, stats.winRate),
        )
        StatsRow(
            label = stringResource(R.string.progress_stat_rounds),
            value = "${stats.rounds}",
        )
        // Per-game coins use the same reward format as the total in the title card and the
        // achievement rewards.
        StatsRow(
            label = stringResource(R.string.progress_stat_coins),
            value = stringResource(R.string.progress_reward, stats.coins),
        )
        // Особый счётчик игры, если он у неё есть.
        extraLine(module.id, progress)?.let { line ->
            Text(line, color = palette.onFeltMuted, fontSize = 11.sp)
        }
    }
}

/** Строка с особым счётчиком для игры [gameId] или null, если его нет. */
@Composable
private fun extraLine(gameId: String, progress: PlayerProgress): String? {
    // This is a composable only because stringResource needs a composition. Ids are matched as
    // literal strings, and durak and podkidnoy share one cards-taken line. Any other id yields
    // null, and GameStatsCard then draws nothing.
    val stats = progress.stats(gameId)
    return when (gameId) {
        "goat" -> stringResource(R.string.progress_extra_goat, stats.counter("best_points"))
        "believe" -> stringResource(R.string.progress_extra_believe, stats.counter("lies_caught"))
        "twentyone" -> stringResource(R.string.progress_extra_twentyone, stats.counter("twenty_ones"))
        "hearts" -> stringResource(R.string.progress_extra_hearts, stats.counter("moons"))
        "durak", "podkidnoy" -> stringResource(R.string.progress_extra_durak, stats.counter("cards_taken"))
        else -> null
    }
}

@Composable
private fun StatsRow(label: String, value: String) {
    val palette = tablePalette
    // Label and value are pushed to opposite edges. Both arrive as already formatted strings.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = palette.onFeltMuted, fontSize = 12.sp)
        Text(value, color = palette.onFelt, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun AchievementRow(achievement: Achievement, unlocked: Boolean) {
    val palette = tablePalette
    val shape = RoundedCornerShape(14.dp)
    // The unlocked flag drives every visual difference in the row: a stronger background, an
    // accent border and tint, and the achievement's own icon instead of a lock.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.feltDark.copy(alpha = if (unlocked) 0.5f else 0.3f))
            .border(
                1.dp,
                if (unlocked) palette.accent else palette.onFeltMuted.copy(alpha = 0.15f),
                shape,
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Locked achievements always show the lock, so achievementIcon is consulted only for
        // unlocked ones. It gives some ids the same icon, for example Favorite for wins_25 and
        // moon. Ids it does not list fall back to the shopping cart.
        val icon = if (unlocked) achievementIcon(achievement.id) else Icons.Default.Lock
        val tint = if (unlocked) palette.accent else palette.onFeltMuted
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(26.dp))
        // weight(1f) lets the title and description take all width left between the icon and the
        // reward column.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                stringResource(achievement.title),
                color = if (unlocked) palette.onFelt else palette.onFeltMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(achievement.description),
                color = palette.onFeltMuted,
                fontSize = 11.sp,
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            // The reward is shown whether the achievement is locked or not; only its color
            // changes.
            Text(
                stringResource(R.string.progress_reward, achievement.reward),
                color = if (unlocked) palette.accent else palette.onFeltMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(if (unlocked) R.string.progress_unlocked else R.string.progress_locked),
                color = palette.onFeltMuted,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * The outer box is the track, and the inner box of the same height fills the given fraction of its
 * width.
 */
@Composable
private fun ProgressBar(fraction: Float) {
    val palette = tablePalette
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(shape)
            .background(palette.feltDark),
    ) {
        // The fraction is clamped again here, so values outside 0..1 from any caller still draw an
        // empty or full bar instead of failing.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(8.dp)
                .clip(shape)
                .background(palette.accent),
        )
    }
}

/** Подобрать иконку достижения по id. */
private fun achievementIcon(id: String): ImageVector = when (id) {
    "first_win" -> Icons.Default.Star
    "wins_10" -> Icons.Default.ThumbUp
    "wins_25" -> Icons.Default.Favorite
    "streak_5" -> Icons.Default.DateRange
    "moon" -> Icons.Default.Favorite
    "lies_caught_10" -> Icons.Default.Face
    "goat_points_60" -> Icons.Default.Info
    "dry_durak" -> Icons.Default.Check
    "exact_21" -> Icons.Default.Star
    "hard_win" -> Icons.Default.Build
    "all_games" -> Icons.Default.Info
    else -> Icons.Default.ShoppingCart
}
