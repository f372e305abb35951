/*
 * Checks that the ViewIds constants equal the generated R ids of the drawer, list and map views,
 * that the drawer id maps back to its entry name, and that the app name string is as expected.
 */
package com.jallalio.gpsfaker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest : KoinCleanup() {

    @Test
    fun pinnedIdsKeepTheirViewIdsValues() {
        assertEquals(ViewIds.drawerLayout, R.id.drawerLayout)
        assertEquals(ViewIds.recyclerView, R.id.recyclerView)
        assertEquals(ViewIds.map, R.id.map)
        val context = RuntimeEnvironment.getApplication()
        assertEquals("drawerLayout", context.resources.getResourceEntryName(ViewIds.drawerLayout))
        assertEquals("GPS Faker", context.getString(R.string.app_name))
    }
}
