/*
 * Starts the desktop app: it sets up the shared app graph with a desktop session store, then opens
 * one window showing `Application()`, sized by `initialWindowSize`.
 */
package it.selvitro.skipper.desktop

import androidx.activity.compose.BackDispatcher
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import it.selvitro.skipper.SkipperAppGraph
import it.selvitro.skipper.data.DesktopSessionStore
import it.selvitro.skipper.push.SkipperCharterLink
import java.awt.GraphicsEnvironment

/**
 * Desktop entry point:
 *
 *  - initialises the singleton graph with the default `DesktopSessionStore`;
 *  - opens a single window sized by [initialWindowSize];
 *  - a charter link given as the first argument opens that request's confirmation first.
 */
fun main(args: Array<String>) {
    val charterLink = args.firstOrNull()?.let(SkipperCharterLink::parse)
    // This runs before `application` so that the graph is ready before any composable reads from
    // it. It passes a reference to the store's factory, not a built store.
    SkipperAppGraph.init(DesktopSessionStore::default)

    application {
        // `rememberWindowState` keeps this state across recompositions, so the size is only used
        // for the first layout.
        val windowState = rememberWindowState(
            size = initialWindowSize(),
        )

        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Skipper",
            // Escape is the desktop's back: it goes to the newest enabled BackHandler.
            onPreviewKeyEvent = { it.type == KeyEventType.KeyDown && it.key == Key.Escape && BackDispatcher.back() },
        ) {
            Application(charterLink)
        }
    }
}

/**
 * Returns the initial window [DpSize]: 600 dp wide, with the height taken
 * from the usable screen area and capped at 920 dp.
 */
internal fun initialWindowSize(): DpSize {
    // `maximumWindowBounds` gives the usable screen area without taskbars or docks. Its size is in
    // AWT units, which are used here directly as dp.
    val screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .maximumWindowBounds
    // For example, a usable height of 1040 becomes 920, while a height of 800 stays 800.
    val cappedHeight = screenBounds.height.toFloat().coerceAtMost(920.0f)
    return DpSize(600.dp, cappedHeight.dp)
}
