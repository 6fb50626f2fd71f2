/*
 * Draws the Skipper brand in Compose: a square icon image with corners rounded in proportion to
 * its size, and a lockup that places that icon beside two stacked text lines. The subtitle's font
 * size and letter spacing come from the title size, so one parameter scales both lines, and an
 * optional shadow is built once and applied to both texts.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.skipper.R

/**
 * SelviTro Skipper mark icon: the Skipper icon resource ([R.drawable.skipper_mark])
 * on a tight rounded tile.
 */
@Composable
fun SkipperMarkIcon(size: Dp = 34.dp, modifier: Modifier = Modifier) {
  // The corner radius is 23% of the side, so the rounding looks the same at any size; at the
  // default 34.dp the radius is about 7.8.dp. The size is set before the clip, so the clip uses
  // the final bounds.
  Image(
      painter = painterResource(R.drawable.skipper_mark),
      contentDescription = null,
      modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.23f)),
  )
}

/**
 * Compact brand lockup: Skipper icon + "SelviTro" / "SKIPPER" wordmark stacked to the
 * right of the icon. Content description identifies the brand for screen readers.
 */
@Composable
fun SkipperBrandMark(
    iconSize: Dp = 34.dp,
    titleSize: TextUnit = 13.sp,
    titleColor: Color = BkColor.ink,
    subtitleColor: Color = SkipperColor.teal,
    shadow: Boolean = false,
    modifier: Modifier = Modifier,
) {
  // Null when shadow is false, which leaves both texts unshadowed; otherwise the same shadow is
  // shared by both lines.
  val textShadow =
      if (shadow)
          Shadow(
              color = Color.Black.copy(alpha = 0.35f),
              offset = Offset(0f, 2f),
              blurRadius = 10f,
          )
      else null
  // Merging descendants makes the row one accessibility node, so the two texts are not announced
  // separately.
  Row(
      modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "SelviTro Skipper" },
      horizontalArrangement = Arrangement.spacedBy(9.dp),
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Only the size is passed on; the lockup's modifier stays on the Row.
    SkipperMarkIcon(iconSize)
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
      Text(
          "SelviTro",
          style = TextStyle(
              color = titleColor,
              fontSize = titleSize,
              fontWeight = FontWeight.ExtraBold,
              letterSpacing = (-0.2).sp,
              shadow = textShadow,
          ),
      )
      // With the default 13.sp title, the subtitle is 9.1.sp with 3.9.sp letter spacing.
      Text(
          "SKIPPER",
          style = TextStyle(
              color = subtitleColor,
              fontSize = titleSize * 0.7f,
              fontWeight = FontWeight.Bold,
              letterSpacing = titleSize * 0.3f,
              shadow = textShadow,
          ),
      )
    }
  }
}
