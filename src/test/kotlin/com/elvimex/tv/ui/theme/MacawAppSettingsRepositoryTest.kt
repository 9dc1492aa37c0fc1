/*
 * Checks that app settings survive a restart: whatever one MacawAppSettingsRepository saves, a new
 * repository built on the same application context must load back as an equal value.
 */
package com.elvimex.tv.ui.theme

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MacawAppSettingsRepositoryTest {
    @Test
    fun savedSettingsAreReadBackAfterRestart() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val chosen = MacawAppSettings(
            language = MacawLanguage.SPANISH,
            theme = MacawThemeChoice.LIGHT,
            epgTimelineWidth = EpgTimelineWidth.THREE_HOURS,
            guideRowSize = GuideRowSize.LARGE,
            channelPreviewMode = ChannelPreviewMode.OFF,
        )
        MacawAppSettingsRepository(context).save(chosen)
        // Loading goes through a fresh repository object, so the assertion passes only if save
        // wrote every field to storage that load reads back; assertEquals compares through equals,
        // so each of the five fields set above has to round-trip.
        assertEquals(chosen, MacawAppSettingsRepository(context).load())
    }
}
