/*
 * Smoke test of the first screen on a 360x640 dp xhdpi configuration with native graphics. It
 * launches HomeActivity through TestHost and checks the Application class, the drawer and a
 * HomeFragment. It then draws the decor view into a bitmap and writes it to a PNG file.
 */
package com.jallalio.gpsfaker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.drawerlayout.widget.DrawerLayout
import com.jallalio.gpsfaker.ui.map.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command of README: the stand-in server, the Application from the manifest, then
 * HomeActivity with its map screen and drawer; the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest : KoinCleanup() {

    @Test
    fun appStartsOnTheMapScreen() {
        val activity = TestHost.launchHome().get()
        assertEquals(GPSFakerApplication::class.java, activity.application.javaClass)
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawerLayout))
        assertNotNull(activity.supportFragmentManager.fragments.firstOrNull { it is HomeFragment })
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this step also fails if the decor view
        // was never laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the JVM's working directory, and mkdirs lets the
        // write work when the folder is missing.
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
