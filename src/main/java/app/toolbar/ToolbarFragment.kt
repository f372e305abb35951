package app.toolbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jallalio.gpsfaker.R
import core.kit.ui.extensions.getStatusBarHeight

/**
 * A screen under the activity's toolbar: shows R.id.toolbar and moves the layout that holds the
 * fragment container below the status bar, as SettingsFragment.adjustToolbarLayout does. A screen
 * without the toolbar (the map, which has its own menu button and insets) hides it and takes the
 * whole layout.
 */
open class ToolbarFragment(private val showsToolbar: Boolean = true) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Fragment() was given no layout id, so this base call returns null.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        (container?.parent as? View)?.let { toolbarLayout ->
            (toolbarLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Set to 0 when the toolbar is hidden, so a margin left by an earlier screen is
                // cleared.
                it.setMargins(0, if (showsToolbar) getStatusBarHeight(resources) else 0, 0, 0)
                toolbarLayout.layoutParams = it
            }
            // GONE rather than INVISIBLE, so the hidden toolbar takes no space.
            toolbarLayout.findViewById<View>(R.id.toolbar)?.visibility = if (showsToolbar) View.VISIBLE else View.GONE
        }
        return view
    }
}
