/*
 * Shows a full-screen splash: a cropped image over a solid background, with a brand overlay that
 * animates in. After a fixed 2200 ms it calls onFinished, and the done flag makes sure that
 * happens at most once.
 */
package it.selvitro.skipper.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.skipper.R
import kotlinx.coroutines.delay

@Composable
fun SkipperSplash(onFinished: () -> Unit) {
    // Held with remember so the flag survives recompositions and guards onFinished from running
    // twice.
    var done by remember { mutableStateOf(false) }

    Box(Modifier
        .fillMaxSize()
        .background(Color(0xFF0B1F3B))) {
        Image(
            painter = painterResource(R.drawable.splash_key_visual),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        SkipperBrandOverlay()
    }

    // Finish once after the splash delay
    LaunchedEffect(Unit) {
        // Timing starts at first composition. If the splash leaves composition before 2200 ms, the
        // coroutine is cancelled and onFinished never runs.
        delay(2200)
        if (!done) {
            done = true
            onFinished()
        }
    }
}

@Composable
private fun SkipperBrandOverlay() {
    var visible by remember { mutableStateOf(false) }
    // Because visible starts false, the enter animation plays. It begins at 300 ms and ends near
    // 950 ms (300 + 650).
    LaunchedEffect(Unit) { delay(300); visible = true }

    Column(Modifier.fillMaxSize()) {
        // The two weights split the height left over, placing the animated block about 13% down.
        Spacer(Modifier.weight(0.13f))
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.fillMaxWidth(),
            enter = fadeIn(tween(650)) + scaleIn(tween(650), initialScale = 0.94f),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SkipperBrandMark(iconSize = 64.dp, titleSize = 18.sp, titleColor = Color.White, shadow = true)
            }
        }

        Spacer(Modifier.weight(0.87f))
    }
}
