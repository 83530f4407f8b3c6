package com.pelrofen.cards_game

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): Robolectric stands in for the device and runs the real
 * MainActivity. It taps in turn each text or content description of -Dtaps (comma-separated), and
 * after the start and each tap prints the screen's visible texts and saves target/screen-N.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val taps = System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        show(0, "start")
        taps.forEachIndexed { index, tap ->
            // An exact text or description first, else the first text that contains it.
            val exact = rule.onAllNodes(hasText(tap) or hasContentDescription(tap), useUnmergedTree = true)
            val node = if (exact.fetchSemanticsNodes().isNotEmpty()) exact.onFirst()
            else rule.onAllNodes(hasText(tap, substring = true) or hasContentDescription(tap, substring = true), useUnmergedTree = true).onFirst()
            runCatching { node.performScrollTo() }
            node.performClick()
            rule.advance(WAIT_MS)
            show(index + 1, "tap \"$tap\"")
        }
    }

    private fun show(step: Int, what: String) {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        // A dialog or a popup menu is a root of its own, after the activity's.
        val roots = rule.onAllNodes(isRoot(), useUnmergedTree = true)
        roots.fetchSemanticsNodes().forEach(::collect)
        val png = File("target/screen-$step.png")
        png.outputStream().use {
            roots[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("== $what: ${png.path}\n" + texts.joinToString("\n") { "  $it" })
    }

    private companion object {
        const val WAIT_MS = 3_000L
    }
}
