// Stand-in for androidx.tv:tv-material, which no registry here serves: only the members that
// the app calls, each handing on to androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Hands the tv-material theme and text calls on to androidx.compose.material3, where ColorScheme
 * and Typography are compose material3's own types, unlike tv-material, which defines separate
 * classes.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme

typealias Typography = androidx.compose.material3.Typography

/**
 * Only seven colours can be set, and all are required, whereas tv-material gives every parameter a
 * default.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
)

fun lightColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
): ColorScheme = androidx.compose.material3.lightColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
)

@Composable
fun MaterialTheme(
    colorScheme: ColorScheme,
    typography: Typography,
    content: @Composable () -> Unit,
) = androidx.compose.material3.MaterialTheme(
    colorScheme = colorScheme,
    typography = typography,
    content = content,
)

@Composable
fun Surface(
    modifier: Modifier,
    shape: Shape,
    content: @Composable () -> Unit,
) = androidx.compose.material3.Surface(
    modifier = modifier,
    shape = shape,
    content = content,
)

@Composable
fun Text(
    text: AnnotatedString,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    textAlign: TextAlign?,
    lineHeight: TextUnit,
    overflow: TextOverflow,
    softWrap: Boolean,
    maxLines: Int,
    modifier: Modifier,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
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
)
