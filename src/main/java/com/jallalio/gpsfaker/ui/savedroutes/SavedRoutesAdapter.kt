/*
 * Feeds saved routes to a RecyclerView. updateRoutes diffs the held list against a new one and
 * sends the changes to the view. onCreateViewHolder inflates saved_route_item rows with the shared
 * formatting dependencies. onBindViewHolder gives each row its route and the single action
 * listener.
 */
package com.jallalio.gpsfaker.ui.savedroutes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import app.resources.ResourceProvider

class SavedRoutesAdapter(
    private val resourcesProvider: ResourceProvider,
    private val unitsResolver: UnitsResolver,
    private val localDataSource: LocalDataSource,
    private val listener: (Route, SavedRouteViewHolder.SavedRouteAction) -> Unit
) : RecyclerView.Adapter<SavedRouteViewHolder>() {
    private var items = mutableListOf<Route>()

    fun updateRoutes(savedRoutes: List<Route>) {
        val diffResult = DiffUtil.calculateDiff(
            RouteDiffCallback(this.items, savedRoutes)
        )
        diffResult.dispatchUpdatesTo(this)
        // toMutableList makes a copy, so later changes to the caller's list do not reach the
        // adapter's items.
        this.items = savedRoutes.toMutableList()
    }

    /**
     * Reads straight from the list, so a position outside 0 until getItemCount throws
     * IndexOutOfBoundsException.
     */
    fun getRoute(position: Int): Route {
        return items[position]
    }

    override fun onBindViewHolder(holder: SavedRouteViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedRouteViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.saved_route_item, parent, false)
        return SavedRouteViewHolder(view, resourcesProvider, unitsResolver, localDataSource)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
