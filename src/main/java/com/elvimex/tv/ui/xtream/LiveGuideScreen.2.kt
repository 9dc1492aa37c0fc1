package com.elvimex.tv.ui.xtream

import androidx.compose.runtime.MutableState
import com.elvimex.tv.data.library.LibraryItemType
import com.elvimex.tv.data.library.LibraryPreferencesRepository
import com.elvimex.tv.data.library.LibraryPreferencesSnapshot
import com.elvimex.tv.data.library.LivePlaybackSnapshot
import com.elvimex.tv.data.xtream.XtreamChannel
import com.elvimex.tv.data.xtream.XtreamClient
import com.elvimex.tv.data.xtream.XtreamProgram
import com.elvimex.tv.data.xtream.XtreamSession
import com.elvimex.tv.playback.LivePlaybackFailure
import kotlin.NoWhenBranchMatchedException

fun liveGuideScreenLambda1Lambda0() {
}

fun liveGuideScreenLambda3Lambda2() {
}

fun liveGuideScreenLambda5Lambda4() {
}

fun liveGuideScreenLambda7Lambda6() {
}

fun liveGuideScreenLambda9Lambda8() {
}

fun liveGuideScreenLambda11Lambda10() {
}

fun liveGuideScreenLambda13Lambda12() {
}

fun liveGuideScreenLambda15Lambda14(value: Int?) {
}

fun liveGuideScreenLambda19Lambda18(client: XtreamClient, session: XtreamSession, it: XtreamChannel): String {
    // The stream URL is built from the session credentials for each channel separately.
    return client.liveStreamUrl(session.credentials, it)
}

private fun liveGuideScreenLambda25(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda26(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun liveGuideScreenLambda29Lambda28(it: XtreamChannel): String {
    return it.categoryId
}

private fun liveGuideScreenLambda31(state: MutableState<LivePlaybackSnapshot>): LivePlaybackSnapshot {
    return state.value
}

private fun liveGuideScreenLambda38(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda39(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda46(state: MutableState<LibraryPreferencesSnapshot>): LibraryPreferencesSnapshot {
    return state.value
}

fun liveGuideScreenLambda49(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda52(state: MutableState<XtreamChannel>): XtreamChannel {
    return state.value
}

fun liveGuideScreenLambda55(state: MutableState<XtreamChannel>): XtreamChannel {
    return state.value
}

private fun liveGuideScreenLambda58(state: MutableState<XtreamSession>): XtreamSession {
    return state.value
}

private fun liveGuideScreenLambda61(state: MutableState<XtreamProgram>): XtreamProgram {
    return state.value
}

private fun liveGuideScreenLambda64(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda65(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda67(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda68(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda70(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda71(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda73(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda74(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda76(state: MutableState<Int?>): Int? {
    return state.value
}

private fun liveGuideScreenLambda79(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda80(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda82(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda85(state: MutableState<List<XtreamChannel>>): List<XtreamChannel> {
    return state.value
}

private fun liveGuideScreenLambda88(state: MutableState<CatchupPlayback?>): CatchupPlayback? {
    return state.value
}

private fun liveGuideScreenLambda91(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda92(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda94(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda95(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda97(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda98(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda100(state: MutableState<String?>): String? {
    return state.value
}

fun liveGuideScreenLambda105Lambda103(state: MutableState<Boolean>, value: Boolean) {
    liveGuideScreenLambda98(state, value)
}

// Maps a playback failure to the message shown to the user, or clears it when playback recovers.
fun liveGuideScreenLambda105Lambda104(
    catchupState: MutableState<CatchupPlayback?>,
    errorMessageState: MutableState<String?>,
    failure: LivePlaybackFailure
) {
    val message: String?
    if (failure == LivePlaybackFailure.None) {
        message = null
    } else {
        // Only None and Error are handled. Any other failure subtype throws
        // NoWhenBranchMatchedException instead of setting a message.
        if (failure !is LivePlaybackFailure.Error) {
            throw NoWhenBranchMatchedException()
        }
        // The wording depends on whether catch-up playback is active (its state is non-null) or a
        // live channel is playing.
        message = if (liveGuideScreenLambda88(catchupState) != null) {
            playbackFailureMessage("This catch-up program", failure.technicalCode)
        } else {
            playbackFailureMessage("This channel", failure.technicalCode)
        }
    }
    // A null message clears any error shown earlier, which is what happens when the failure is
    // None.
    liveGuideScreenLambda101(errorMessageState, message)
}

private fun liveGuideScreenLambda107(state: MutableState<String>): String {
    return state.value
}

fun liveGuideScreenLambda110(state: MutableState<Int>): Int {
    return state.value
}

fun liveGuideScreenLambda111(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda113(state: MutableState<Int>): Int {
    return state.value
}

fun liveGuideScreenLambda114(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun liveGuideScreenLambda116(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun liveGuideScreenLambda117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda119(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun liveGuideScreenLambda120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda122(state: MutableState<String>): String {
    return state.value
}

fun liveGuideScreenLambda125(state: MutableState<Int?>): Int? {
    return state.value
}

private fun liveGuideScreenLambda128(state: MutableState<List<XtreamChannel>>): List<XtreamChannel> {
    return state.value
}

private fun liveGuideScreenLambda131(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda132(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda134(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda135(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda137(state: MutableState<PendingChannelMove>): PendingChannelMove {
    return state.value
}

private fun liveGuideScreenLambda163(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda164(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda166(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun liveGuideScreenLambda169(state: MutableState<CategoryEditMode>): CategoryEditMode {
    return state.value
}

private fun liveGuideScreenLambda172(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda175(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun liveGuideScreenLambda178(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

fun liveGuideScreenLambda181(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda184(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda187(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda188(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda190(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda191(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda193(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda194(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda196(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda197(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda199(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda202(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda203(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun liveGuideScreenLambda205(state: MutableState<String>): String {
    return state.value
}

private fun liveGuideScreenLambda208(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun liveGuideScreenLambda209(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun liveGuideScreenLambda241Lambda240(it: XtreamChannel): String {
    return it.categoryId
}

private fun liveGuideScreenLambda262(state: MutableState<Int>): Int {
    return state.value
}

private fun liveGuideScreenLambda263(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun liveGuideScreenLambda266(state: MutableState<GuideFocusCommand>): GuideFocusCommand {
    return state.value
}

private fun liveGuideScreenLambda269(state: MutableState<GuideFocusTarget>): GuideFocusTarget {
    return state.value
}

private fun liveGuideScreenLambda272(state: MutableState<GuideFocusTarget>): GuideFocusTarget {
    return state.value
}

// Bumps the request counter so that every queued focus command is distinct, even for the same target.
private fun liveGuideScreenEnqueueFocus(
    counterState: MutableState<Int>,
    commandState: MutableState<GuideFocusCommand>,
    target: GuideFocusTarget
) {
    // The counter is increased before the command is built, so each command carries a new number.
    // For example, a counter of 4 gives a command numbered 5. Two requests for the same target
    // therefore still differ.
    liveGuideScreenLambda263(counterState, liveGuideScreenLambda262(counterState) + 1)
    // The counter is read again after the increment, so the command's number equals the counter's
    // new value.
    liveGuideScreenLambda267(commandState, GuideFocusCommand(liveGuideScreenLambda262(counterState), target))
}

// Special category ids select all, favorite or recently watched channels; any other id filters by category.
private fun liveGuideScreenChannelsForCategory(
    allChannels: List<XtreamChannel>,
    recentChannels: List<XtreamChannel>,
    sourceChannels: List<XtreamChannel>,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    lockedCategoryIds: Set<String>,
    categoryAccessState: MutableState<String>,
    categoryId: String
): List<XtreamChannel> {
    // Each hash is only a quick pre-check; the string comparison after it decides the match. An id
    // that matches none of the special ids falls through to the category filter below.
    val hashCode = categoryId.hashCode()
    if (hashCode != 1469470191) {
        if (hashCode != 1798734346) {
            // Recently watched channels are returned as given, without the category lock check
            // used for ordinary categories.
            if (hashCode == 2145787284 && categoryId == "__recently_watched_live__") {
                return recentChannels
            }
        } else if (categoryId == "__all_live__") {
            return allChannels
        }
    } else if (categoryId == "__favorite_live__") {
        // Favorites are drawn from allChannels rather than sourceChannels. Membership is tested by
        // the channel id's string form, the same form setFavorite stores.
        val collection = ArrayList<XtreamChannel>()
        for (channel in allChannels) {
            if (liveGuideScreenLambda46(preferencesState).favoriteIds.contains(channel.id.toString())) {
                collection.add(channel)
            }
        }
        return collection
    }
    // Ordinary categories keep only channels whose categoryId matches exactly and that pass the
    // access check for the current unlock state. An unknown id gives an empty list.
    val collection = ArrayList<XtreamChannel>()
    for (channel in sourceChannels) {
        if (channel.categoryId == categoryId
                && canAccessCategoryContent(channel.categoryId, categoryId, lockedCategoryIds,
                liveGuideScreenLambda181(categoryAccessState))) {
            collection.add(channel)
        }
    }
    return collection
}

// When a channel is unfavorited inside the favorites category, focus moves to a neighbouring favorite,
// or back to the category when none is left.
private fun liveGuideScreenSetChannelFavorite(
    lockedCategoryIds: Set<String>,
    visibleChannels: List<XtreamChannel>,
    repository: LibraryPreferencesRepository,
    profileId: String,
    preferencesState: MutableState<LibraryPreferencesSnapshot>,
    categoryState: MutableState<String>,
    focusCounterState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand>,
    channel: XtreamChannel,
    favorite: Boolean
) {
    // Channels in a locked category cannot change favorite state. The call returns before the
    // repository is touched, and no focus command is queued.
    if (lockedCategoryIds.contains(channel.categoryId)) {
        return
    }
    // The snapshot returned by the repository replaces the stored one, so the emptiness check
    // below sees the updated favorites.
    liveGuideScreenLambda47(
        preferencesState,
        repository.setFavorite(profileId, LibraryItemType.CHANNEL, channel.id.toString(), favorite)
    )
    // Focus only moves away when a channel is removed while the favorites category is shown. In
    // every other case focus returns to the same channel's favorite target.
    if (liveGuideScreenLambda49(categoryState) == "__favorite_live__" && !favorite) {
        // With no favorites left, the favorites category would be empty, so the guide switches to
        // all channels and focuses that category.
        if (liveGuideScreenLambda46(preferencesState).favoriteIds.isEmpty()) {
            liveGuideScreenLambda50(categoryState, "__all_live__")
            liveGuideScreenEnqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Category("__all_live__"))
            return
        }
        // Finds the removed channel's position in visibleChannels as passed in. If it is absent,
        // index becomes -1, so the lookup below lands on index 0, the first visible channel.
        val iterator = visibleChannels.iterator()
        var index = 0
        while (true) {
            if (!iterator.hasNext()) {
                index = -1
                break
            }
            if (iterator.next().id == channel.id) {
                break
            }
            index++
        }
        // The next channel is preferred and the previous one is the fallback. For example, with
        // [A, B, C], removing B gives C (index 2), and removing C gives B (getOrNull(3) is null,
        // so index 1 is used).
        var neighbor = visibleChannels.getOrNull(index + 1)
        if (neighbor != null) {
            // A next entry with the same id as the removed channel is not used; the previous entry
            // is tried instead.
            if (neighbor.id == channel.id) {
                neighbor = null
            }
            if (neighbor == null) {
                index--
                neighbor = visibleChannels.getOrNull(index)
            }
        } else {
            index--
            neighbor = visibleChannels.getOrNull(index)
        }
        // Focus goes to the neighbour's favorite target. Only when neither side exists does it
        // fall back to the favorites category header.
        if (neighbor != null) {
            liveGuideScreenEnqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Favorite(neighbor.id))
            return
        }
        liveGuideScreenEnqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Category("__favorite_live__"))
        return
    }
    liveGuideScreenEnqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Favorite(channel.id))
}

private fun liveGuideScreenBeginChannelReordering(
    channels: List<XtreamChannel>,
    orderDraftState: MutableState<List<XtreamChannel>>,
    reorderChangedState: MutableState<Boolean>,
    reorderingChannelState: MutableState<Int?>,
    focusCounterState: MutableState<Int>,
    focusCommandState: MutableState<GuideFocusCommand>,
    channel: XtreamChannel
) {
    // The draft starts as the channel list passed in, and the changed flag is reset. Together
    // these mean a reorder left without any move has nothing to apply.
    liveGuideScreenLambda129(orderDraftState, channels)
    liveGuideScreenLambda135(reorderChangedState, false)
    // The reordering channel is stored by id, and focus is sent to that channel's reorder target.
    liveGuideScreenLambda126(reorderingChannelState, channel.id)
    liveGuideScreenEnqueueFocus(focusCounterState, focusCommandState, GuideFocusTarget.Reorder(channel.id))
}
