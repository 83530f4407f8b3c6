/*
 * Builds the scrolling main menu: a header with the logo, title and settings button, then a
 * progress card, then one row per game module. MainMenuScreen keeps no state of its own. It passes
 * each callback down, so ProgressCard reports taps through onOpenProgress and GameModuleRow
 * reports them through onOpenGame and onOpenRules. Each row reads module.available to decide
 * whether it reacts to taps and which trailing controls it shows. Rank data is worked out from the
 * given PlayerProgress through Ranks on every recomposition.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.app.catalog.GameModule
import com.pelrofen.cards_game.app.progress.PlayerProgress
import com.pelrofen.cards_game.app.progress.Ranks
import com.pelrofen.cards_game.core.ui.InfoPill
import com.pelrofen.cards_game.core.ui.tableFelt
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Главный экран приложения — набор [modules][GameModule] + сверху кнопка
 * настроек. Пункты доступны и недоступны — недоступные отображены
 * с бейджем «Скоро».
 */
@Composable
fun MainMenuScreen(
    modules: List<GameModule>,
    progress: PlayerProgress,
    onOpenGame: (GameModule) -> Unit,
    onOpenRules: (GameModule) -> Unit,
    onOpenProgress: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    // Padding comes after verticalScroll, so it pads the scrolled content and moves with it. The
    // spacedBy gap of 12dp goes between every child, including the Spacer below.
    Column(
        modifier = modifier
            .fillMaxSize()
            .tableFelt()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // SpaceBetween pushes the logo and title group to the start and the settings button to the
        // end of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Логотип перед заголовком меню.
                Image(
                    painter = painterResource(R.drawable.app_logo),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
                // Title and subtitle are stacked to the right of the 56dp logo.
                Column {
                    Text(
                        stringResource(R.string.menu_title),
                        color = palette.onFelt,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.menu_subtitle),
                        color = palette.onFeltMuted,
                        fontSize = 13.sp,
                    )
                }
            }
            // The tap goes straight to onOpenSettings with no local handling.
            IconButton(onClick = onOpenSettings) {
                Icon(
                    Icons.Default.Settings,
                    contentDescription = stringResource(R.string.menu_settings),
                    tint = palette.accent,
                )
            }
        }

        // This Spacer sits between two 12dp column gaps, so the header and the progress card end
        // up 28dp apart (12 + 4 + 12).
        Spacer(Modifier.height(4.dp))

        ProgressCard(progress = progress, onClick = onOpenProgress)

        // Rows are composed eagerly in list order inside the scrolling Column. An empty list
        // leaves only the header and the progress card.
        modules.forEach { module ->
            GameModuleRow(
                module = module,
                onOpenGame = onOpenGame,
                onOpenRules = onOpenRules,
            )
        }
    }
}

/** Карточка монет и ранга вверху меню. Тап по ней открывает экран прогресса. */
@Composable
private fun ProgressCard(progress: PlayerProgress, onClick: () -> Unit) {
    val palette = tablePalette
    val shape = RoundedCornerShape(18.dp)
    // Rank and next rank are both derived from the same progress value. The next rank is nullable,
    // and the code below treats null as having no further rank to show.
    val rank = Ranks.current(progress)
    val next = Ranks.next(progress)
    // The clip comes before background and clickable, so both the tint and the touch area follow
    // the 18dp rounded shape. Padding comes after clickable, so the whole padded card responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.accent.copy(alpha = 0.16f))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f gives the text column all the spare width, which keeps the coin count
        // pinned to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(R.string.menu_progress),
                color = palette.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(rank.title),
                color = palette.onFelt,
                fontSize = 12.sp,
            )
            // When there is no next rank, the remaining-wins line is left out and the card shows
            // only the title and the current rank.
            if (next != null) {
                // Remaining wins is next.wins minus totalWins, clamped at zero. For example, a
                // next rank at 10 wins with 7 total wins shows 3, while 12 total wins shows 0
                // instead of -2.
                Text(
                    stringResource(
                        R.string.progress_to_next_rank,
                        stringResource(next.title),
                        (next.wins - progress.totalWins).coerceAtLeast(0),
                    ),
                    color = palette.onFeltMuted,
                    fontSize = 11.sp,
                )
            }
        }
        // The coin balance is formatted through the progress_reward string resource.
        Text(
            stringResource(R.string.progress_reward, progress.coins),
            color = palette.onFelt,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws one module as a rounded card with its title and description, whose tap and trailing
 * controls depend on module.available.
 */
@Composable
private fun GameModuleRow(
    module: GameModule,
    onOpenGame: (GameModule) -> Unit,
    onOpenRules: (GameModule) -> Unit,
) {
    val palette = tablePalette
    val available = module.available
    val shape = RoundedCornerShape(18.dp)
    // The clickable is disabled for unavailable modules, so the row still draws but taps never
    // reach onOpenGame.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.feltDark.copy(alpha = 0.45f))
            .clickable(enabled = available) { onOpenGame(module) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column takes the spare width, leaving the trailing controls at their
        // natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(module.titleRes),
                color = palette.onFelt,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(module.descriptionRes),
                color = palette.onFeltMuted,
                fontSize = 12.sp,
            )
        }
        // The rules IconButton takes its own taps, so pressing it calls onOpenRules with this
        // module instead of triggering the row's onOpenGame.
        if (available) {
            // Кнопка правил показывается только у доступных игр.
            IconButton(onClick = { onOpenRules(module) }) {
                Icon(
                    Icons.Default.Info,
                    contentDescription = stringResource(R.string.action_rules),
                    tint = palette.onFeltMuted,
                )
            }
            // The play icon has no content description because the row itself carries the
            // open-game action.
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = palette.accent,
            )
        } else {
            // Unavailable modules show only this badge in place of the rules button and the play
            // icon.
            InfoPill(stringResource(R.string.badge_soon))
        }
    }
}
