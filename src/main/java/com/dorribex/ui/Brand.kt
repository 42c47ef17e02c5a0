package com.dorribex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorribex.R
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

// ---- Grid & scanline atmospheric overlays ----------------------------------

/** Faint cyan grid behind the UI — the Tron floor. */
fun Modifier.tronGrid(
    color: Color = Pb.cyan,
    cell: Dp = 46.dp,
    alpha: Float = 0.05f,
): Modifier = drawBehind {
    // Lines fall on every multiple of step from 0, including the far edge when it lands exactly.
    // At 46dp and density 2, step is 92px, so a 400px-wide area gets lines at 0, 92, 184, 276 and
    // 368.
    val step = cell.toPx()
    val tint = color.copy(alpha = alpha)
    var x = 0f
    while (x <= size.width) {
        drawLine(tint, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f); x += step
    }
    var y = 0f
    while (y <= size.height) {
        drawLine(tint, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f); y += step
    }
}

/** Subtle CRT scanlines. Keep `alpha` low — this is atmosphere, not a filter. */
fun Modifier.scanlines(alpha: Float = 0.06f): Modifier = drawWithContent {
    // Content is drawn first so the scanlines sit over it rather than behind it.
    drawContent()
    var y = 0f
    // This draws one 1.5px dark line every 3px, so about half of each 3px band is dimmed by alpha.
    while (y < size.height) {
        drawLine(Color.Black.copy(alpha = alpha), Offset(0f, y), Offset(size.width, y), strokeWidth = 1.5f)
        y += 3f
    }
}

/** Cheap neon bloom: thin layered strokes stepping outward. */
fun Modifier.neonEdge(color: Color, radiusPx: Float = 0f): Modifier = drawBehind {
    val steps = 3
    // Rings go from outermost to innermost. With i = 3 the ring has alpha 0.30 and sits 4.5px out;
    // with i = 1 it has alpha 0.10 and sits 1.5px out. The pad lets each ring extend past the
    // bounds, into space the layout does not reserve.
    for (i in steps downTo 1) {
        val a = 0.10f * i
        val pad = i * 1.5f
        drawRect(
            color = color.copy(alpha = a),
            topLeft = Offset(-pad, -pad),
            size = Size(size.width + pad * 2, size.height + pad * 2),
            style = Stroke(width = 2f),
        )
    }
}

/** The PARTYBOT 5000 wordmark with a glow halo. */
@Composable
fun PbWordmark(
    sizeSp: Int = 26,
    color: Color = Pb.cyan,
    modifier: Modifier = Modifier,
) {
    // Render twice: a blurred copy underneath for the glow, a crisp one on top.
    Box(modifier) {
        // Box stacks children in call order, so this blurred copy must come first to end up under
        // the crisp text.
        Text(
            "PARTYBOT 5000",
            color = color,
            style = PbType.display(sizeSp, FontWeight.Normal),
            modifier = Modifier.blur(11.dp),
        )
        // This crisp copy uses the same style and size as the blurred one so the halo lines up
        // with the letters.
        Text("PARTYBOT 5000", color = color, style = PbType.display(sizeSp, FontWeight.Normal))
    }
}

/**
 * The PartyBot mark.
 *
 * Drawn with `ColorFilter.tint` so it takes any color. `glow` adds a blurred
 * tinted copy underneath.
 */
@Composable
fun PbLogo(
    size: Dp = 64.dp,
    color: Color = Pb.cyan,
    glow: Boolean = true,
) {
    Box(
        contentAlignment = Alignment.Center,
    ) {
        // The glow copy has the same size as the main image, so the centered Box keeps the two
        // aligned.
        if (glow) {
            // Blurred tinted copy underneath for the glow.
            Image(
                painter = painterResource(R.drawable.pb_symbol),
                contentDescription = null,
                colorFilter = ColorFilter.tint(color),
                modifier = Modifier.size(size).blur(14.dp),
            )
        }
        // Only this image has a contentDescription, so accessibility services announce the mark
        // once and skip the decorative glow.
        Image(
            painter = painterResource(R.drawable.pb_symbol),
            contentDescription = "PartyBot",
            colorFilter = ColorFilter.tint(color),
            modifier = Modifier.size(size),
        )
    }
}

/** Logo over the wordmark. */
@Composable
fun PbBrandLockup(
    logoSize: Dp = 72.dp,
    wordSp: Int = 22,
    color: Color = Pb.cyan,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PbLogo(size = logoSize, color = color)
        Spacer(Modifier.size(10.dp))
        PbWordmark(sizeSp = wordSp, color = color)
    }
}
