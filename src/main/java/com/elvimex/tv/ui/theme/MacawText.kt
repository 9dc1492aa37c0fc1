/*
 * Wraps the TV Material Text so each string shown through it first passes through
 * localizeMacawText. All styling parameters reach Text unchanged, and callers pass plain strings
 * while the wrapper builds the AnnotatedString itself.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.tv.material3.Text

/**
 * Text of the app: the app's own English texts are shown in the chosen language, any other text
 * as it is.
 */
@Composable
fun MacawText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE
) {
    // The localize call is not remembered, so it runs again on each recomposition. Its result
    // becomes an AnnotatedString with no spans, so all styling comes from the arguments, which
    // pass through unchanged.
    Text(
        text = AnnotatedString(localizeMacawText(text)),
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        modifier = modifier
    )
}
