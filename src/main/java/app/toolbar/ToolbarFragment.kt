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
 * fragment container below the status bar, as SettingsFragment.adjustToolbarLayout does.
 */
open class ToolbarFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        (container?.parent as? View)?.let { toolbarLayout ->
            (toolbarLayout.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.setMargins(0, getStatusBarHeight(resources), 0, 0)
                toolbarLayout.layoutParams = it
            }
            toolbarLayout.findViewById<View>(R.id.toolbar)?.visibility = View.VISIBLE
        }
        return view
    }
}
