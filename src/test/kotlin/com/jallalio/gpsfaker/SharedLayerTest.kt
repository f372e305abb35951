/*
 * Tests of shared building blocks. They cover UseCase threading, VipProduct objects keeping their
 * identity after passing through an Intent, and ResourceProvider reading a map style's raw JSON.
 */
package com.jallalio.gpsfaker

import android.os.Looper
import app.resources.ResourceProvider
import app.usecase.UseCase
import com.jallalio.gpsfaker.f.route.VipProduct
import com.jallalio.gpsfaker.f.route.throughIntent
import com.jallalio.gpsfaker.utils.ui.PreferenceMapStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedLayerTest : KoinCleanup() {

    @Test
    fun useCaseRunsExecuteOffTheMainThreadAndDeliversOnIt() {
        var worker: Thread? = null
        var delivered: Int? = null
        var deliveredOnMain = false
        // execute records the thread it runs on; invoking the use case with a callback runs
        // execute and hands the result to that callback.
        val doubler = object : UseCase<Int, Int>() {
            override suspend fun execute(params: Int): Int = (params * 2).also { worker = Thread.currentThread() }
        }
        doubler(21) {
            delivered = it
            deliveredOnMain = Looper.myLooper() == Looper.getMainLooper()
        }
        // The result is delivered by a post to the main looper, so the looper is drained until the
        // callback has run.
        TestHost.idle(until = { delivered != null })
        assertEquals(42, delivered)
        assertTrue(deliveredOnMain)
        // 21 doubled gives 42; execute must have run on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().thread, worker)
    }

    @Test
    fun vipProductsSurviveAnIntent() {
        // assertSame, not assertEquals: the value read back from the Intent must be the very same
        // object instance.
        listOf(VipProduct.Vip, VipProduct.VipPlus).forEach { product ->
            assertSame(product, throughIntent<VipProduct>(product))
        }
    }

    @Test
    fun mapStyleJsonIsReadFromItsTitleResource() {
        val context = RuntimeEnvironment.getApplication()
        val expected = context.resources.openRawResource(R.raw.dark_style).bufferedReader().use { it.readText() }
        // DarkStyle's title resource is the key for the read, and the text must equal the
        // dark_style raw file exactly.
        assertEquals(expected, ResourceProvider(context).readRawResource(PreferenceMapStyle.MapStyle.DarkStyle.titleRes))
        assertTrue(expected.contains("#212121"))
    }
}
