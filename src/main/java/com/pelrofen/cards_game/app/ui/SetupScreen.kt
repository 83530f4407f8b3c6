/*
 * Renders a scrollable pre-game setup screen on the table felt where the player picks a
 * difficulty, a player count and a table layout, then starts the game. Difficulty and player count
 * live in local remembered state seeded from the initial values and leave the screen only through
 * onStart. Table layout is hoisted instead: the screen highlights the passed tableLayout and
 * reports taps through onTableLayoutChange, so it changes only when the caller passes a new value
 * back. Private helpers map Difficulty values and counts to string resources, and DifficultyRow
 * and SelectableChip draw selected and unselected states from tablePalette.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.game.Difficulty
import com.pelrofen.cards_game.core.ui.TableActionButton
import com.pelrofen.cards_game.core.ui.TableLayout
import com.pelrofen.cards_game.core.ui.tableFelt
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * Pre-game setup: picks the [Difficulty], the player count and the [tableLayout],
 * then starts the game. [showDifficulty] shows or hides the difficulty picker.
 */
@Composable
fun SetupScreen(
    title: String,
    showDifficulty: Boolean,
    initialDifficulty: Difficulty,
    initialPlayerCount: Int,
    playerCounts: List<Int>,
    tableLayout: TableLayout,
    onTableLayoutChange: (TableLayout) -> Unit,
    onStart: (Difficulty, Int) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    // remember has no key, so initialDifficulty is read only on first composition and later
    // changes to it are ignored while the screen stays composed. When showDifficulty is false this
    // value never changes and is still passed to onStart.
    var selection by remember { mutableStateOf(initialDifficulty) }
    // If initialPlayerCount is not in playerCounts, no chip shows as selected, yet onStart still
    // receives that value until a chip is tapped.
    var playerCount by remember { mutableStateOf(initialPlayerCount) }

    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .tableFelt()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.action_back),
                    tint = palette.onFelt,
                )
            }
            Text(
                text = title,
                color = palette.onFelt,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        if (showDifficulty) {
            Text(
                text = stringResource(R.string.difficulty_title),
                color = palette.onFeltMuted,
                fontSize = 13.sp,
            )
            // There is one row per Difficulty entry, in declaration order. A tap replaces
            // selection, so only the tapped row is highlighted.
            Difficulty.entries.forEach { option ->
                DifficultyRow(
                    difficulty = option,
                    selected = option == selection,
                    onSelect = { selection = option },
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.players_title),
            color = palette.onFeltMuted,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip gets weight(1f), so the chips split the row width equally. An empty
            // playerCounts leaves the row blank.
            playerCounts.forEach { count ->
                SelectableChip(
                    label = stringResource(playerCountLabel(count)),
                    selected = count == playerCount,
                    onClick = { playerCount = count },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.settings_table_layout),
            color = palette.onFeltMuted,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tap only calls onTableLayoutChange and changes no local state. The highlight
            // follows the tableLayout parameter.
            TableLayout.entries.forEach { option ->
                SelectableChip(
                    label = stringResource(option.titleRes),
                    selected = option == tableLayout,
                    onClick = { onTableLayoutChange(option) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The hint text follows the current tableLayout parameter, not the last tapped chip.
        Text(
            text = stringResource(tableLayout.hintRes),
            color = palette.onFeltMuted,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(8.dp))
        // The onClick lambda reads selection and playerCount when the button is tapped, so it
        // passes the latest choices.
        TableActionButton(
            text = stringResource(R.string.start_game),
            onClick = { onStart(selection, playerCount) },
            primary = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Labels treat count as total seats, so 2 maps to the one-opponent string and 3 to the
 * two-opponent string. Every other value, such as 4 but also 1 or 6, falls through to the
 * three-opponents string.
 */
private fun playerCountLabel(count: Int): Int = when (count) {
    2 -> R.string.players_one_opponent
    3 -> R.string.players_two_opponents
    else -> R.string.players_three_opponents
}

@Composable
private fun DifficultyRow(
    difficulty: Difficulty,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val palette = tablePalette
    // The same shape is used for clip and border, so the outline matches the clipped background.
    val shape = RoundedCornerShape(18.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                (if (selected) palette.accent else palette.feltDark)
                    .copy(alpha = if (selected) 0.18f else 0.45f),
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) palette.accent else palette.onFeltMuted.copy(alpha = 0.2f),
                shape = shape,
            )
            .clickable(onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The icon is a string resource drawn as 26sp text rather than an image.
        Text(text = stringResource(iconRes(difficulty)), fontSize = 26.sp)
        // weight(1f) gives the title and description column all the width left after the icon.
        Column(Modifier.weight(1f)) {
            Text(
                text = stringResource(titleRes(difficulty)),
                color = if (selected) palette.accent else palette.onFelt,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(descriptionRes(difficulty)),
                color = palette.onFeltMuted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun SelectableChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    val shape = RoundedCornerShape(12.dp)
    // The caller's modifier comes first so the weight from the Row applies. The clip comes before
    // background and clickable, so both follow the rounded shape. Padding comes last, so it lies
    // inside the tap area.
    Text(
        text = label,
        color = if (selected) palette.feltDark else palette.onFelt,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(shape)
            .background(if (selected) palette.accent else palette.feltDark.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
    )
}

/**
 * The when has no else branch, so adding a Difficulty entry stops compilation here, and in
 * titleRes and descriptionRes, until it is mapped.
 */
private fun iconRes(difficulty: Difficulty): Int = when (difficulty) {
    Difficulty.EASY -> R.string.difficulty_icon_easy
    Difficulty.MEDIUM -> R.string.difficulty_icon_medium
    Difficulty.HARD -> R.string.difficulty_icon_hard
}

private fun titleRes(difficulty: Difficulty): Int = when (difficulty) {
    Difficulty.EASY -> R.string.difficulty_easy
    Difficulty.MEDIUM -> R.string.difficulty_medium
    Difficulty.HARD -> R.string.difficulty_hard
}

private fun descriptionRes(difficulty: Difficulty): Int = when (difficulty) {
    Difficulty.EASY -> R.string.difficulty_easy_description
    Difficulty.MEDIUM -> R.string.difficulty_medium_description
    Difficulty.HARD -> R.string.difficulty_hard_description
}
