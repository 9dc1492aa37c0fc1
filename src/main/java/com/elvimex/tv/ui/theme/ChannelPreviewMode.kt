package com.elvimex.tv.ui.theme

/** Controls when browsing a guide switches the playing channel. */
enum class ChannelPreviewMode(val storageValue: String) {
    ON_OK("on_ok"),
    AFTER_ONE_SECOND("after_one_second"),
    IMMEDIATELY("immediately"),
    OFF("off");

    companion object {
        /**
         * Null or unknown stored strings fall back to ON_OK; keep storageValue strings stable.
         */
        fun fromStorage(value: String?): ChannelPreviewMode =
            entries.firstOrNull { it.storageValue == value } ?: ON_OK
    }
}
