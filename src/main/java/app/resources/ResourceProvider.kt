package app.resources

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Resource access for classes that hold no Context.
 */
class ResourceProvider(private val context: Context) {

    fun getString(@StringRes id: Int): String = context.getString(id)

    fun getString(@StringRes id: Int, vararg args: Any): String = context.getString(id, *args)

    fun getQuantityString(@PluralsRes id: Int, quantity: Int): String =
        context.resources.getQuantityString(id, quantity)

    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    /**
     * The !! throws if the drawable cannot be loaded instead of returning null.
     */
    fun getDrawable(@DrawableRes id: Int): Drawable = ContextCompat.getDrawable(context, id)!!

    /**
     * id is a map style's title string; its JSON is the raw resource named like that string, e.g.
     * R.string.dark_style reads res/raw/dark_style.json.
     */
    fun readRawResource(@StringRes id: Int): String {
        val resources = context.resources
        // getIdentifier returns 0 when no raw resource has that name, and openRawResource then
        // throws NotFoundException.
        val rawId = resources.getIdentifier(resources.getResourceEntryName(id), "raw", context.packageName)
        // use closes the stream even when reading fails.
        return resources.openRawResource(rawId).bufferedReader().use { it.readText() }
    }
}
