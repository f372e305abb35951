/*
 * Small helpers for views, activities and the start-edge drawer: instant show and hide, 300 ms
 * alpha fades, finishing with a slide-down exit, and the status bar height.
 */
package core.kit.ui.extensions

import android.app.Activity
import android.content.res.Resources
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.jallalio.gpsfaker.R

private const val FADE_DURATION = 300L

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Cancelling first drops a pending fadeOut, whose end action runs only when its animation ends
 * normally, so it cannot set GONE afterwards. Alpha is reset to 0 only for a view that is not yet
 * visible, so a half-faded visible view fades up from where it is.
 */
fun View.fadeIn() {
    animate().cancel()
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animate().alpha(1f).setDuration(FADE_DURATION)
}

fun View.fadeOut() {
    animate().cancel()
    animate().alpha(0f).setDuration(FADE_DURATION).withEndAction { visibility = View.GONE }
}

/**
 * Finishes with the slide-down exit that matches the slide-up entry.
 */
fun Activity.finishActivity() {
    finish()
    overridePendingTransition(R.anim.hold, R.anim.slide_down)
}

fun getStatusBarHeight(resources: Resources): Int {
    // An identifier of 0 means no such dimension exists, and then the height is 0.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

fun DrawerLayout.isDrawerShown(): Boolean = isDrawerOpen(GravityCompat.START)

fun DrawerLayout.showDrawer() = openDrawer(GravityCompat.START)

fun DrawerLayout.hideDrawer() = closeDrawer(GravityCompat.START)
