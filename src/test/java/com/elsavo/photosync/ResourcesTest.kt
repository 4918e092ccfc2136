package com.elsavo.photosync

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun appResourcesAreLinkedWithTheLibraries() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("PhotoSync", app.getString(R.string.app_name))
        // a library resource, through the library's own R class
        assertEquals(app.getString(androidx.appcompat.R.string.abc_action_mode_done), app.getString(R.string.abc_action_mode_done))
    }
}
