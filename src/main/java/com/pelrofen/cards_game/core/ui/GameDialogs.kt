/*
 * Compose dialogs for the end of a game and the end of a round. GameOverHost keeps a remembered
 * shown flag that a LaunchedEffect keyed on the result switches on. The host then renders
 * GameOverDialog, which clears the flag before handing the result back to the caller.
 * GameOverDialog picks a message from the outcome and can add a winner line. RoundOverDialog lists
 * label and value pairs, and dismissing it counts the same as pressing its next button.
 */
package com.pelrofen.cards_game.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrofen.cards_game.R
import com.pelrofen.cards_game.core.game.GameOutcome
import com.pelrofen.cards_game.core.game.GameResult

@Composable
fun GameOverHost(
    gameTitle: String,
    result: GameResult?,
    winnerName: String?,
    onResults: (GameResult) -> Unit,
) {
    // The flag starts false and the effect sets it only after composition, so the dialog first
    // appears on the recomposition after a non-null result arrives.
    var shown by remember { mutableStateOf(false) }
    // Reopens whenever a new non-null result arrives.
    LaunchedEffect(result) {
        // The effect reruns only when result changes by equality, so passing an equal result again
        // after closing leaves the dialog hidden.
        if (result != null) shown = true
    }
    // Both checks are needed because shown can stay true after result goes back to null.
    if (!shown || result == null) return

    // Setting shown to false first makes the dialog close even if the caller keeps passing the
    // same result.
    GameOverDialog(
        gameTitle = gameTitle,
        outcome = result.outcome,
        winnerName = winnerName,
        onResults = {
            shown = false
            onResults(result)
        },
    )
}

@Composable
private fun GameOverDialog(
    gameTitle: String,
    outcome: GameOutcome,
    winnerName: String?,
    onResults: () -> Unit,
) {
    // Back presses and outside taps call the same handler as the Results button.
    AlertDialog(
        onDismissRequest = onResults,
        confirmButton = {
            TextButton(onClick = onResults) {
                Text(stringResource(R.string.results))
            }
        },
        title = { Text(text = gameTitle, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This when has no else branch, so any new GameOutcome value needs its own string
                // here before the code compiles.
                val messageId = when (outcome) {
                    GameOutcome.WIN -> R.string.dialog_you_won
                    GameOutcome.LOSE -> R.string.dialog_you_lost
                    GameOutcome.DRAW -> R.string.dialog_draw
                }
                Text(
                    text = stringResource(messageId),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // With a null name the winner line is left out; otherwise the name is formatted
                // into the dialog_winner string.
                if (winnerName != null) {
                    Text(
                        text = stringResource(R.string.dialog_winner, winnerName),
                        fontSize = 14.sp,
                    )
                }
            }
        },
    )
}

/**
 * Shown between rounds. Each pair in [rows] is a label and its value,
 * rendered side by side.
 */
@Composable
fun RoundOverDialog(
    headline: String,
    rows: List<Pair<String, String>>,
    onNext: () -> Unit,
) {
    // Dismissing the dialog advances to the next round just like the button.
    AlertDialog(
        onDismissRequest = onNext,
        confirmButton = {
            TextButton(onClick = onNext) { Text(stringResource(R.string.next_round)) }
        },
        title = { Text(stringResource(R.string.round_over)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = headline,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // An empty list shows only the headline, and SpaceBetween keeps each label at the
                // left edge and its value at the right.
                rows.forEach { (label, value) ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(text = label, fontSize = 13.sp)
                        Text(text = value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
    )
}
