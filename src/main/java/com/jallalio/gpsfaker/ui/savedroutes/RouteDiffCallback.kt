/*
 * Tells DiffUtil how two route lists differ: rows are matched by route id, and a matched pair
 * counts as unchanged only when Route's equality says so.
 */
package com.jallalio.gpsfaker.ui.savedroutes

import androidx.recyclerview.widget.DiffUtil
import com.jallalio.gpsfaker.f.route.Route

class RouteDiffCallback(
    private val oldItems: List<Route>,
    private val newItems: List<Route>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].id == newItems[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // If two routes share an id but equals reports a difference, DiffUtil records a change and
        // that row is rebound instead of being removed and re-added.
        return oldItems[oldItemPosition] == newItems[newItemPosition]
    }
}
