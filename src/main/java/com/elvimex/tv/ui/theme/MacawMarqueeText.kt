/*
 * Draws a single line of TV text that can scroll sideways as a marquee. The string first goes
 * through localizeMacawText. Then equalizeArabicGlyphSize builds an AnnotatedString in which each
 * run of Arabic characters gets a larger font size. That result is remembered until the localized
 * text or the font size changes. The marquee flag picks both the scrolling modifier and the
 * overflow mode. Text appended after the caller's modifier.
 */
package com.elvimex.tv.ui.theme

import androidx.compose.foundation.basicMarquee
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Factor applied to the base size for Arabic runs, so 20.sp becomes 22.6sp.
 */
private const val ARABIC_VISUAL_SCALE = 1.13f

@Composable
fun MacawMarqueeText(
    text: String,
    marquee: Boolean,
    modifier: Modifier = Modifier,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    val localizedText = localizeMacawText(text)
    // Keyed on both inputs because the span sizes are derived from fontSize as well as from the
    // text.
    val styledText = remember(localizedText, fontSize) {
        equalizeArabicGlyphSize(localizedText, fontSize)
    }
    val marqueeModifier = if (marquee) {
        // With Int.MAX_VALUE iterations the scroll keeps repeating, waiting one second before the
        // first pass and 1.1 seconds between passes.
        Modifier.basicMarquee(
            iterations = Int.MAX_VALUE,
            initialDelayMillis = 1_000,
            repeatDelayMillis = 1_100,
            velocity = 28.dp
        )
    } else {
        // The plain Modifier adds nothing when chained, so non-marquee text keeps only the
        // caller's modifiers.
        Modifier
    }
    Text(
        text = styledText,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = if (marquee) TextOverflow.Clip else TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        modifier = modifier.then(marqueeModifier)
    )
}

// Arabic runs are scaled up so they look as large as the surrounding Latin text.
private fun equalizeArabicGlyphSize(text: String, baseSize: TextUnit): AnnotatedString {
    // Compose rejects arithmetic on an Unspecified TextUnit, so such sizes, and text with no
    // Arabic, come back as unstyled text.
    if (baseSize == TextUnit.Unspecified || text.none(::isArabicGlyph)) {
        return AnnotatedString(text)
    }

    return buildAnnotatedString {
        append(text)
        // Index where the current Arabic run began, or null while outside a run.
        var spanStart: Int? = null
        text.forEachIndexed { index, character ->
            if (isArabicGlyph(character)) {
                if (spanStart == null) {
                    spanStart = index
                }
            } else {
                // A non-Arabic character closes the open run with an exclusive end, so in "ab سلام
                // x" the run covers indices 3 until 7.
                spanStart?.let { start ->
                    addStyle(
                        style = SpanStyle(fontSize = baseSize * ARABIC_VISUAL_SCALE),
                        start = start,
                        end = index
                    )
                    spanStart = null
                }
            }
        }
        // Closes a run that reaches the end of the string, which the loop never sees a non-Arabic
        // character for.
        spanStart?.let { start ->
            addStyle(
                style = SpanStyle(fontSize = baseSize * ARABIC_VISUAL_SCALE),
                start = start,
                end = text.length
            )
        }
    }
}

private fun isArabicGlyph(character: Char): Boolean {
    // Each UTF-16 char is tested on its own, so a space between Arabic words falls outside these
    // ranges and splits them into separate runs.
    return character.code in 0x0600..0x06FF ||
        character.code in 0x0750..0x077F ||
        character.code in 0x08A0..0x08FF ||
        character.code in 0xFB50..0xFDFF ||
        character.code in 0xFE70..0xFEFF
}
