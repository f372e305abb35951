package shared.kit.ui.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jallalio.ui.map.MapTypeSelectorView
import core.kit.ui.extensions.fadeIn
import core.kit.ui.extensions.fadeOut
import core.kit.ui.extensions.hide
import core.kit.ui.extensions.show
import java.io.File

// The map screen's view helpers, which take the view as an argument.

fun show(view: View) = view.show()

fun hide(view: View) = view.hide()

/**
 * Fades the view in and makes it visible.
 */
fun reveal(view: View) = view.fadeIn()

/**
 * Fades the view out; it is gone once the fade ends, and can still be clicked from code.
 */
fun hideView(view: View) = view.fadeOut()

/**
 * Shows the button with its scale-in animation.
 */
fun animateIn(fab: FloatingActionButton) = fab.show()

/**
 * Alpha goes back to full together with the flag, so a button that disable dimmed is never left
 * half-transparent once enabled.
 */
fun enable(fab: FloatingActionButton) {
    fab.isEnabled = true
    fab.alpha = 1f
}

/**
 * Half alpha is set together with the flag, so callers never dim or restore the button themselves.
 */
fun disable(fab: FloatingActionButton) {
    fab.isEnabled = false
    fab.alpha = 0.5f
}

/**
 * Places the view's top-left corner at (x, y) of its parent.
 */
fun moveTo(view: View, x: Float, y: Float) {
    // Setting x and y changes the view's translation, not its layout position, so the offset
    // survives later layout passes.
    view.x = x
    view.y = y
}

fun setIcon(fab: FloatingActionButton, @DrawableRes icon: Int) = fab.setImageResource(icon)

/**
 * Shows the animated drawable on the button and starts it.
 */
fun startIconAnimation(fab: FloatingActionButton, @DrawableRes animatedIcon: Int) {
    // The new drawable has to be set before it can be cast; a resource that is not Animatable is
    // shown but not started.
    fab.setImageResource(animatedIcon)
    (fab.drawable as? Animatable)?.start()
}

/**
 * Stops the button's icon animation, if its icon is the running animated drawable.
 */
fun stopIconAnimation(button: MaterialButton, @DrawableRes animatedIcon: Int) {
    (button.icon as? Animatable)?.stop()
}

fun tint(fab: FloatingActionButton, @ColorRes background: Int, @ColorRes foreground: Int) {
    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(fab.context, background))
    fab.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(fab.context, foreground))
}

/**
 * Opens the selector in place of the button that opens it.
 */
fun transitionFrom(selector: MapTypeSelectorView, fab: FloatingActionButton) {
    // The button scales away while the selector fades in over its place.
    fab.hide()
    selector.fadeIn()
}

/**
 * Closes the selector and brings its button back.
 */
fun collapseInto(selector: MapTypeSelectorView, fab: FloatingActionButton) {
    // Reverse of transitionFrom: the selector fades out while the button scales back in.
    selector.fadeOut()
    fab.show()
}

/**
 * Gives the save button its text, icon and colour; an animated icon is started.
 */
fun animateSaveState(button: MaterialButton, @StringRes text: Int, @DrawableRes icon: Int, @ColorRes color: Int) {
    button.setText(text)
    button.setIconResource(icon)
    // The cast below reads the icon set above, so only that icon is started.
    button.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(button.context, color))
    (button.icon as? Animatable)?.start()
}

/**
 * Writes a snapshot of the map to filesDir/<routeId>.png, the preview the saved routes list shows.
 */
fun saveMapSnapshot(map: GoogleMap, context: Context?, routeId: Long) {
    // Without a context there is nowhere to write, so no snapshot is taken.
    val filesDir = context?.filesDir ?: return
    // The callback runs later; a null bitmap writes nothing, and a file for the same route id is
    // overwritten.
    map.snapshot { bitmap: Bitmap? ->
        bitmap?.let {
            // PNG is lossless, so the quality value 100 does not change the output.
            File(filesDir, "$routeId.png").outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
