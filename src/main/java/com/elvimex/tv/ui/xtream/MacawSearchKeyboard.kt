/*
 * Draws a D-pad-driven on-screen search keyboard and its language picker dialog. The caller owns
 * the query string and the layout: every key press computes a new value and hands it back through
 * the callbacks rather than editing local text. keyboardRows turns the layout into three character
 * rows plus a shared control row, and MacawSearchKeyboard renders each key as a KeyboardButton.
 * When focusFirstKey is set, focus moves to the first key and select keys are swallowed for a
 * short window. Pressing up on the top row or down on the bottom row goes to onUp/onDown instead
 * of moving focus within the keyboard.
 */
package com.elvimex.tv.ui.xtream

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.elvimex.tv.R
import com.elvimex.tv.ui.theme.MacawAmber
import com.elvimex.tv.ui.theme.MacawBorder
import com.elvimex.tv.ui.theme.MacawFocusContent
import com.elvimex.tv.ui.theme.MacawMuted
import com.elvimex.tv.ui.theme.MacawPanel
import com.elvimex.tv.ui.theme.MacawPanelStrong
import com.elvimex.tv.ui.theme.MacawPaper
import com.elvimex.tv.ui.theme.MacawText

import kotlinx.coroutines.delay

/**
 * Length of the window after the first key gets focus during which center/Enter presses are
 * consumed instead of typed.
 */
private const val KEYBOARD_OPEN_SELECT_GUARD_MS = 250L

/**
 * Keys are rebuilt per layout; the query is never stored here, so each Character press emits query
 * plus that character and relies on the caller to pass the new query back in.
 */
@Composable
fun MacawSearchKeyboard(
    layout: SearchKeyboardLayout,
    query: String,
    onLayoutChange: (SearchKeyboardLayout) -> Unit,
    onQueryChange: (String) -> Unit,
    onVoice: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    focusFirstKey: Boolean,
    resetKey: Int = 0,
    compact: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Not keyed on layout, so the dialog stays open or closed across recompositions until a
    // selection or dismissal clears it.
    var showLanguagePicker by remember { mutableStateOf(false) }
    // Keyed on layout and focusFirstKey, so the state starts disabled whenever focus is to be
    // forced. That blocks select keys even in the frame before the effect below runs; without
    // focusFirstKey, input is enabled at once.
    var selectInputEnabled by remember(layout, focusFirstKey) { mutableStateOf(!focusFirstKey) }
    // Rows are rebuilt only when the layout changes, not on every query edit.
    val rows = remember(layout) { keyboardRows(layout) }
    // A fresh requester per layout, matching the first key that the new rows compose.
    val firstKeyRequester = remember(layout) { FocusRequester() }
    // Restarts whenever layout, focusFirstKey or resetKey changes, so bumping resetKey refocuses
    // the first key and re-arms the guard even when the other two keys stay the same.
    LaunchedEffect(layout, focusFirstKey, resetKey) {
        if (focusFirstKey) {
            // Ignore select keys briefly after focusing the first key so the opening press is not typed.
            selectInputEnabled = false
            // runCatching keeps an exception from the focus request from escaping the effect, so
            // the delay and the re-enable below still run.
            runCatching { firstKeyRequester.requestFocus() }
            delay(KEYBOARD_OPEN_SELECT_GUARD_MS)
            selectInputEnabled = true
        }
    }
    // onPreviewKeyEvent on the column sees key events before any key does. While the guard is
    // active it returns true for center/Enter, consuming both the down and up events so no
    // clickable fires.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onPreviewKeyEvent { event ->
                !selectInputEnabled && isKeyboardSelectKey(event.key)
            }
            .background(MacawPanelStrong, RoundedCornerShape(12.dp))
            .border(1.dp, MacawBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = if (compact) 8.dp else 10.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // rowIndex is compared with 0 and rows.lastIndex below to decide which rows hand vertical
        // presses to the caller.
        rows.forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top
            ) {
                row.forEachIndexed { keyIndex, key ->
                    KeyboardButton(
                        key = key,
                        layout = layout,
                        modifier = Modifier
                            .then(
                                if (rowIndex == 0 && keyIndex == 0) {
                                    // Only the top-left key receives the requester, so it is the
                                    // key focused when the keyboard opens.
                                    Modifier.focusRequester(firstKeyRequester)
                                } else {
                                    Modifier
                                }
                            )
                            .then(if (compact) Modifier.weight(compactWeight(key)) else Modifier),
                        onClick = {
                            when (key) {
                                is KeyboardKey.Character -> onQueryChange(query + key.value)
                                // Opens the picker instead of switching layout directly; the
                                // choice arrives through LanguagePickerDialog.
                                KeyboardKey.Language -> showLanguagePicker = true
                                // Toggles between SYMBOLS and ENGLISH only. From FRENCH, one press
                                // gives SYMBOLS and a second gives ENGLISH, not FRENCH.
                                KeyboardKey.Symbols -> onLayoutChange(
                                    if (layout == SearchKeyboardLayout.SYMBOLS) SearchKeyboardLayout.ENGLISH else SearchKeyboardLayout.SYMBOLS
                                )
                                KeyboardKey.Space -> onQueryChange(query + " ")
                                // dropLast(1) on an empty query returns an empty string, so
                                // backspace at empty sends "" again rather than failing.
                                KeyboardKey.Backspace -> onQueryChange(query.dropLast(1))
                                KeyboardKey.Clear -> onQueryChange("")
                                KeyboardKey.Voice -> onVoice()
                            }
                        },
                        onUp = if (rowIndex == 0) onUp else null,
                        onDown = if (rowIndex == rows.lastIndex) onDown else null,
                        compact = compact
                    )
                }
            }
        }
    }
    // The dialog closes itself before reporting the choice, so a new layout never arrives with the
    // picker still shown.
    if (showLanguagePicker) {
        LanguagePickerDialog(
            layout = layout,
            onLayoutSelected = {
                showLanguagePicker = false
                onLayoutChange(it)
            },
            onDismiss = { showLanguagePicker = false }
        )
    }
}

/**
 * These are the keys treated as "select" by the open guard; other keys, including arrows, pass
 * through during the window.
 */
private fun isKeyboardSelectKey(key: Key): Boolean {
    return key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter
}

@Composable
private fun KeyboardButton(
    key: KeyboardKey,
    layout: SearchKeyboardLayout,
    modifier: Modifier,
    onClick: () -> Unit,
    onUp: (() -> Unit)?,
    onDown: (() -> Unit)?,
    compact: Boolean
) {
    // Set by onFocusChanged and drives the amber fill, border and text colour of this key.
    var focused by remember { mutableStateOf(false) }
    // Fixed widths apply only in non-compact mode; in compact mode the caller's weight modifier
    // sizes the key instead. Example non-compact control row: 60+60+150+82+60+60 = 472 dp plus
    // five 6 dp gaps = 502 dp.
    val keyWidth = when (key) {
        KeyboardKey.Space -> if (compact) 122.dp else 150.dp
        KeyboardKey.Clear -> if (compact) 72.dp else 82.dp
        KeyboardKey.Language,
        KeyboardKey.Symbols,
        KeyboardKey.Backspace,
        KeyboardKey.Voice -> if (compact) 54.dp else 60.dp
        is KeyboardKey.Character -> if (compact) 40.dp else 44.dp
    }
    Box(
        modifier = modifier
            .then(if (compact) Modifier else Modifier.width(keyWidth))
            .height(if (compact) 32.dp else 38.dp)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                when {
                    // Only KeyDown is handled. With onUp null (any row but the first) the event
                    // returns false, so normal focus search moves to the row above.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && onUp != null -> {
                        onUp()
                        true
                    }
                    // Same rule for the bottom row: only the control row gets onDown, the others
                    // let focus move down within the keyboard.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && onDown != null -> {
                        onDown()
                        true
                    }
                    else -> false
                }
            }
            .clickable(onClick = onClick)
            .background(if (focused) MacawAmber else MacawPanel, RoundedCornerShape(7.dp))
            .border(1.dp, if (focused) MacawAmber else MacawBorder, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Character keys show their own text; the other keys show fixed labels or icons, and all
        // text switches to the focus colour when focused.
        when (key) {
            is KeyboardKey.Character -> MacawText(key.value, color = if (focused) MacawFocusContent else MacawPaper, fontSize = 15.sp)
            KeyboardKey.Language -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(id = R.drawable.ic_settings_language),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(3.dp))
                // Shows the current layout's short name next to the globe icon so the active
                // language is visible without opening the picker.
                MacawText(layout.shortName, color = if (focused) MacawFocusContent else MacawPaper, fontSize = 10.sp)
            }
            // The label names the layout the press will switch to, not the current one.
            KeyboardKey.Symbols -> MacawText(if (layout == SearchKeyboardLayout.SYMBOLS) "ABC" else "123", color = if (focused) MacawFocusContent else MacawPaper, fontSize = 10.sp)
            KeyboardKey.Space -> MacawText("SPACE", color = if (focused) MacawFocusContent else MacawPaper, fontSize = 10.sp)
            KeyboardKey.Backspace -> MacawText("⌫", color = if (focused) MacawFocusContent else MacawPaper, fontSize = 18.sp)
            KeyboardKey.Clear -> MacawText("CLEAR", color = if (focused) MacawFocusContent else MacawPaper, fontSize = 10.sp)
            KeyboardKey.Voice -> Image(
                painter = painterResource(id = R.drawable.ic_mic),
                contentDescription = "Voice search",
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/**
 * Compact rows share width in proportion to these weights. English control row: 1+1+2.35+1.35+1+1
 * = 7.7, so Space gets 2.35/7.7, about 31% of the width left after spacing.
 */
private fun compactWeight(key: KeyboardKey): Float {
    return when (key) {
        KeyboardKey.Space -> 2.35f
        KeyboardKey.Clear -> 1.35f
        KeyboardKey.Language,
        KeyboardKey.Symbols,
        KeyboardKey.Backspace,
        KeyboardKey.Voice -> 1f
        is KeyboardKey.Character -> 1f
    }
}

@Composable
private fun LanguagePickerDialog(
    layout: SearchKeyboardLayout,
    onLayoutSelected: (SearchKeyboardLayout) -> Unit,
    onDismiss: () -> Unit
) {
    // SYMBOLS is not offered. When the layout is SYMBOLS, no option is marked selected and the
    // requester stays unattached.
    val languages = remember {
        listOf(
            SearchKeyboardLayout.ENGLISH to "English",
            SearchKeyboardLayout.ARABIC to "العربية",
            SearchKeyboardLayout.FRENCH to "Français",
            SearchKeyboardLayout.SPANISH to "Español"
        )
    }
    // Attached only to the option matching the current layout, so focus opens on the active
    // language.
    val selectedOptionRequester = remember(layout) { FocusRequester() }
    // Turning off the platform default width lets the Box fill the whole screen and draw the
    // dimmed backdrop behind the panel.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.72f)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(430.dp)
                    .background(MacawPanelStrong, RoundedCornerShape(14.dp))
                    .border(2.dp, MacawBorder, RoundedCornerShape(14.dp))
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                MacawText("CHOOSE KEYBOARD LANGUAGE", color = MacawPaper, fontSize = 18.sp)
                MacawText("Select the language you want to type in.", color = MacawMuted, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                // Each option reports its layout through onLayoutSelected; selecting the current
                // one still closes the dialog and calls onLayoutChange with the same value.
                languages.forEach { (option, label) ->
                    LanguageOption(
                        label = label,
                        selected = option == layout,
                        modifier = if (option == layout) Modifier.focusRequester(selectedOptionRequester) else Modifier,
                        onClick = { onLayoutSelected(option) }
                    )
                }
            }
        }
    }
    // Runs after the dialog content is composed. runCatching covers the SYMBOLS case, where no
    // option holds the requester.
    LaunchedEffect(layout) {
        runCatching { selectedOptionRequester.requestFocus() }
    }
}

@Composable
private fun LanguageOption(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Focus state is local to each option, so moving between options recolours only the two rows
    // involved.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .background(if (focused) MacawAmber else MacawPanel, RoundedCornerShape(8.dp))
            .border(1.dp, if (focused) MacawAmber else MacawBorder, RoundedCornerShape(8.dp))
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MacawText(label, color = if (focused) MacawFocusContent else MacawPaper, fontSize = 16.sp)
        // The weighted spacer pushes the SELECTED tag to the row's trailing edge.
        Spacer(Modifier.weight(1f))
        if (selected) {
            MacawText("SELECTED", color = if (focused) MacawFocusContent else MacawAmber, fontSize = 10.sp)
        }
    }
}

/**
 * Every layout yields three character rows followed by the same six-key control row, so
 * rows.lastIndex is always 3 and the control row is the one that calls onDown.
 */
private fun keyboardRows(layout: SearchKeyboardLayout): List<List<KeyboardKey>> {
    val characterRows = when (layout) {
        SearchKeyboardLayout.ENGLISH -> listOf(
            "QWERTYUIOP".toList().map { it.toString() },
            "ASDFGHJKL".toList().map { it.toString() },
            "ZXCVBNM".toList().map { it.toString() }
        )
        SearchKeyboardLayout.FRENCH -> listOf(
            "AZERTYUIOP".toList().map { it.toString() },
            "QSDFGHJKLM".toList().map { it.toString() },
            listOf("W", "X", "C", "V", "B", "N", "É", "È", "À", "Ç")
        )
        SearchKeyboardLayout.SPANISH -> listOf(
            "QWERTYUIOP".toList().map { it.toString() },
            "ASDFGHJKLÑ".toList().map { it.toString() },
            listOf("Z", "X", "C", "V", "B", "N", "M", "Á", "É", "Í", "Ó", "Ú")
        )
        // Each Arabic row holds eleven keys, one more than the widest English row.
        SearchKeyboardLayout.ARABIC -> listOf(
            listOf("ض", "ص", "ث", "ق", "ف", "غ", "ع", "ه", "خ", "ح", "ج"),
            listOf("ش", "س", "ي", "ب", "ل", "ا", "ت", "ن", "م", "ك", "ط"),
            listOf("ئ", "ء", "ؤ", "ر", "ى", "ة", "و", "ز", "ظ", "د", "ذ")
        )
        // The third symbol row has nine keys; the backslash-escaped entry types a double quote.
        SearchKeyboardLayout.SYMBOLS -> listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            listOf("-", "_", ".", ",", ":", ";", "!", "?", "@", "#"),
            listOf("(", ")", "[", "]", "+", "=", "&", "'", "\"")
        )
    }
    // KeyboardKey::Character wraps each string, and the control row is appended after the
    // character rows so it is always last.
    return characterRows.map { row -> row.map(KeyboardKey::Character) } + listOf(
        listOf(KeyboardKey.Language, KeyboardKey.Symbols, KeyboardKey.Space, KeyboardKey.Clear, KeyboardKey.Backspace, KeyboardKey.Voice)
    )
}
