/*
 * Shows one saved route as a list row and turns taps into route actions. bind fills in the name,
 * distance and estimated time from the route and from stored pace and activity settings, then
 * loads the route's preview image. A tap on the row sends LOAD, and the overflow button's popup
 * menu sends DELETE or EXPORT_GPX. Each action goes to the listener passed to bind, along with the
 * route bound at that moment.
 */
package com.jallalio.gpsfaker.ui.savedroutes

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.f.format.DistanceFormatter
import com.jallalio.gpsfaker.f.format.EtaFormatter
import com.jallalio.gpsfaker.f.format.SpeedFormatter
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.UnitsResolver
import app.resources.ResourceProvider
import java.io.File

class SavedRouteViewHolder(
    view: View,
    private val resourcesProvider: ResourceProvider,
    private val unitsResolver: UnitsResolver,
    private val localDataSource: LocalDataSource
) : RecyclerView.ViewHolder(view) {

    /**
     * Each view is looked up once, on first use, and kept for the life of this holder.
     */
    private val routeNameView: TextView by lazy { itemView.findViewById(R.id.routeNameTextView) }
    private val distanceView: TextView by lazy { itemView.findViewById(R.id.distanceTextView) }
    private val timeView: TextView by lazy { itemView.findViewById(R.id.timeTextView) }
    private val moreButton: ImageView by lazy { itemView.findViewById(R.id.moreImageView) }
    private val routeImageView: AppCompatImageView by lazy { itemView.findViewById(R.id.routeImageView) }

    enum class SavedRouteAction {
        LOAD, DELETE, EXPORT_GPX
    }

    /**
     * The preview skips both the memory and the disk cache, so a rewritten image file with the
     * same name is read again. The placeholder shows until the image loads, and a thumbnail at one
     * tenth of the size loads first.
     */
    fun bind(route: Route, listener: (Route, SavedRouteAction) -> Unit) {

        // Listeners are set again on every bind because a recycled holder may show a different
        // route, and the old listeners would still report the previous one.
        itemView.setOnClickListener(SavedRouteClickListener(listener, route))
        moreButton.setOnClickListener {
            showMenu(it, route, listener)
        }

        // An empty name hides the view with GONE, so it takes no space in the row.
        if (route.name.isNotEmpty()) {
            routeNameView.text = route.name
            routeNameView.visibility = View.VISIBLE
        } else {
            routeNameView.visibility = View.GONE
        }
        distanceView.text = DistanceFormatter.formatTotalDistance(route, resourcesProvider, unitsResolver)
        timeView.setCompoundDrawablesWithIntrinsicBounds(route.activityType.iconRes, 0, 0, 0)
        // The estimate uses the route's distance and a speed from SpeedFormatter.convertSpeed,
        // which is given the stored pace, the route's activity type and the stored activity type.
        timeView.text = EtaFormatter.formatEta(route.distance, SpeedFormatter.convertSpeed(localDataSource.pace, route.activityType, localDataSource.activityType, unitsResolver), resourcesProvider, route.activityType, localDataSource.isEstimateSteps)

        // Route preview image stored in the app's files directory under the route id
        Glide.with(routeImageView.context)
            .load(File(routeImageView.context?.filesDir, "${route.id}.png"))
            .apply(RequestOptions.skipMemoryCacheOf(true))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .placeholder(R.drawable.ic_ugly_placeholder)
            .thumbnail(0.1f)
            .into(routeImageView)
    }

    private fun showMenu(
        view: View,
        route: Route,
        listener: (Route, SavedRouteAction) -> Unit
    ) {
        // The popup is anchored to the tapped button and is built anew from route_options on each
        // tap.
        val popup = PopupMenu(view.context, view)
        popup.inflate(R.menu.route_options)
        popup.setOnMenuItemClickListener(MenuItemClickListener(listener, route))
        popup.show()
    }

    private class SavedRouteClickListener(
        private val listener: (Route, SavedRouteAction) -> Unit,
        private val route: Route
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            listener(route, SavedRouteAction.LOAD)
        }
    }

    private class MenuItemClickListener(
        private val listener: (Route, SavedRouteAction) -> Unit,
        private val route: Route
    ) : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {

            // A null item, or an id other than delete or gpx, matches no branch and calls nothing.
            // True is still returned, so every click counts as handled.
            when (item?.itemId) {
                R.id.delete -> listener(route, SavedRouteAction.DELETE)
                R.id.gpx -> listener(route, SavedRouteAction.EXPORT_GPX)
            }

            return true
        }
    }
}
