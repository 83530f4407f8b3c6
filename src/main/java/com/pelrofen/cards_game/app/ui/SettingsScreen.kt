/*
 * Renders the settings screen as a stateless form. Every displayed value is read from the passed
 * AppSettings, and each edit calls onChange with a copy that differs in one field. The caller must
 * store that copy and recompose before the change shows on screen. SettingsScreen stacks a back
 * header, two SwitchRow toggles and four rows of OptionChip choices built from the entries of
 * ThemeMode, TableLayout, BotNaming and BotSpeed. themeLabel and botSpeedLabel turn enum values
 * into string resource ids, and every piece takes its colors from tablePalette.
 */
package com.pelrofen.cards_game.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.app.settings.AppSettings
import com.pelrofen.cards_game.core.game.BotSpeed
import com.pelrofen.cards_game.core.ui.BotNaming
import com.pelrofen.cards_game.core.ui.TableLayout
import com.pelrofen.cards_game.core.ui.botNamesPreview
import com.pelrofen.cards_game.core.ui.tableFelt
import com.pelrofen.cards_game.ui.theme.ThemeMode
import com.pelrofen.cards_game.ui.theme.tablePalette

/**
 * The modifier applies only to the outer Column, and onBack goes straight to the header's
 * IconButton without touching settings.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onChange: (AppSettings) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette

    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls away
    // with it; the 14 dp spacing separates every direct child of this Column, including each
    // caption from its chip row.
    Column(
        modifier
            .fillMaxSize()
            .tableFelt()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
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
                stringResource(R.string.settings_title),
                color = palette.onFelt,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        SwitchRow(
            title = stringResource(R.string.settings_sound),
            description = stringResource(R.string.settings_sound_description),
            checked = settings.sound,
            onCheckedChange = { onChange(settings.copy(sound = it)) },
        )

        SwitchRow(
            title = stringResource(R.string.settings_vibration),
            description = stringResource(R.string.settings_vibration_description),
            checked = settings.vibration,
            onCheckedChange = { onChange(settings.copy(vibration = it)) },
        )

        Text(
            stringResource(R.string.settings_theme),
            color = palette.onFeltMuted,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per ThemeMode entry, each with weight(1f), so three entries split the row
            // width into equal thirds after the two 10 dp gaps. A chip is selected when it equals
            // settings.themeMode, so exactly one is highlighted.
            ThemeMode.entries.forEach { mode ->
                OptionChip(
                    label = stringResource(themeLabel(mode)),
                    selected = settings.themeMode == mode,
                    onClick = { onChange(settings.copy(themeMode = mode)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Text(
            stringResource(R.string.settings_table_hint),
            color = palette.onFeltMuted,
            fontSize = 12.sp,
        )
        Text(
            stringResource(R.string.settings_table_layout),
            color = palette.onFeltMuted,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Labels come from each layout's own titleRes, while the hint below follows the
            // currently stored tableLayout and changes only after the caller applies a new choice.
            TableLayout.entries.forEach { layout ->
                OptionChip(
                    label = stringResource(layout.titleRes),
                    selected = settings.tableLayout == layout,
                    onClick = { onChange(settings.copy(tableLayout = layout)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            stringResource(settings.tableLayout.hintRes),
            color = palette.onFeltMuted,
            fontSize = 12.sp,
        )

        Text(
            stringResource(R.string.settings_bot_names),
            color = palette.onFeltMuted,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BotNaming.entries.forEach { naming ->
                OptionChip(
                    label = stringResource(naming.titleRes),
                    selected = settings.botNaming == naming,
                    onClick = { onChange(settings.copy(botNaming = naming)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The preview is recomputed from settings.botNaming on each composition, so it follows the
        // chosen option once the caller stores it.
        Text(
            botNamesPreview(settings.botNaming),
            color = palette.onFeltMuted,
            fontSize = 12.sp,
        )

        Text(
            stringResource(R.string.settings_bot_speed),
            color = palette.onFeltMuted,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Same pattern as the theme row, with labels mapped through botSpeedLabel rather than
            // a resource on the enum.
            BotSpeed.entries.forEach { speed ->
                OptionChip(
                    label = stringResource(botSpeedLabel(speed)),
                    selected = settings.botSpeed == speed,
                    onClick = { onChange(settings.copy(botSpeed = speed)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Only the Switch reacts to taps; the title and description are not clickable. weight(1f) on the
 * text column keeps the switch at the right edge and lets a long description wrap instead of
 * pushing the switch out of the row.
 */
@Composable
private fun SwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val palette = tablePalette
    // clip comes before background so the rounded corners also cut the translucent fill; padding
    // comes last so it lies inside the tinted area.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.feltDark.copy(alpha = 0.4f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = palette.onFelt,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(description, color = palette.onFeltMuted, fontSize = 11.sp)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun OptionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = tablePalette
    val shape = RoundedCornerShape(12.dp)
    // The chip is a single Text whose modifier order matters. clip before background and clickable
    // keeps both the fill and the press ripple inside the rounded shape. Padding comes after
    // clickable, so the 10 dp vertical margin is part of the touch area. Horizontal padding is
    // zero because the width comes from the caller's weight and the text is centered.
    Text(
        text = label,
        modifier = modifier
            .clip(shape)
            .background(
                if (selected) palette.accent else palette.feltDark.copy(alpha = 0.5f),
            )
            .border(1.dp, palette.onFeltMuted.copy(alpha = 0.25f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 10.dp),
        color = if (selected) palette.feltDark else palette.onFelt,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
    )
}

/**
 * The when is exhaustive over ThemeMode with no else, so adding an enum entry stops compilation
 * until it gets a label here.
 */
private fun themeLabel(mode: ThemeMode): Int = when (mode) {
    ThemeMode.SYSTEM -> R.string.settings_theme_system
    ThemeMode.LIGHT -> R.string.settings_theme_light
    ThemeMode.DARK -> R.string.settings_theme_dark
}

/**
 * Also exhaustive, so each new BotSpeed entry needs its own string resource mapped here before the
 * chip row can build.
 */
private fun botSpeedLabel(speed: BotSpeed): Int = when (speed) {
    BotSpeed.SLOW -> R.string.bot_speed_slow
    BotSpeed.NORMAL -> R.string.bot_speed_normal
    BotSpeed.FAST -> R.string.bot_speed_fast
}
