/*
 * Builds a long Firebase Dynamic Link for a route. createShareLink wraps a deep link carrying the
 * route id together with Android parameters and social preview metadata. The title and description
 * come from the private helpers: routeTitle falls back to a generic title for unnamed routes, and
 * buildDescription fills a string template with the formatted distance and an activity label.
 * buildDynamicLink only assembles the URI locally.
 */
package com.jallalio.gpsfaker.ui.map

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.jallalio.gpsfaker.R
import com.jallalio.gpsfaker.network.UnitsResolver
import com.jallalio.gpsfaker.f.format.DistanceFormatter
import com.jallalio.gpsfaker.f.route.ActivityType
import com.jallalio.gpsfaker.f.route.Route
import app.resources.ResourceProvider

class RouteShareLinkBuilder(
    private val resourcesProvider: ResourceProvider, private val unitsResolver: UnitsResolver
) {

    private fun buildDescription(route: Route): String {
        // The distance is formatted in the units chosen through unitsResolver before it is placed
        // in the description template next to the activity label.
        val distanceLabel = DistanceFormatter.formatDistance(route.distance, unitsResolver)
        val activityLabel = activityTypeLabel(route.activityType)

        return resourcesProvider.getString(
            R.string.share_route_description_metadata, distanceLabel, activityLabel
        )
    }

    private fun activityTypeLabel(activityType: ActivityType): String {
        // The when is an expression, so it must cover every ActivityType; a new type fails to
        // compile until it gets a label here.
        return when (activityType) {
            ActivityType.Walking -> resourcesProvider.getString(R.string.preference_activity_type_walking)
            ActivityType.Running -> resourcesProvider.getString(R.string.preference_activity_type_running)
            ActivityType.Scooting -> resourcesProvider.getString(R.string.preference_activity_type_scooting)
            ActivityType.Cycling -> resourcesProvider.getString(R.string.preference_activity_type_cycling)
            ActivityType.Kayaking -> resourcesProvider.getString(R.string.preference_activity_type_kayaking)
            ActivityType.CarDriving -> {
                resourcesProvider.getString(R.string.preference_activity_type_car)
            }
            ActivityType.MotorbikeDriving -> resourcesProvider.getString(R.string.preference_activity_type_motorbike)
        }
    }

    private fun routeTitle(route: Route): String {
        // An empty name falls back to the generic share title.
        return if (route.name.isNotEmpty()) route.name else resourcesProvider.getString(R.string.share_route_title_metadata)
    }

    fun createShareLink(
        route: Route, id: String
    ): Uri {
        // The route id goes in as the id query parameter, which Uri.Builder encodes.
        val deepLink = Uri.Builder().scheme("https").authority("routes.example")
            .appendPath("route").appendQueryParameter("id", id).build()

        return FirebaseDynamicLinks.getInstance().createDynamicLink().apply {
            setLink(deepLink)
            setDomainUriPrefix("https://links.example")
            setAndroidParameters(
                DynamicLink.AndroidParameters.Builder().setMinimumVersion(117)
                    .setFallbackUrl(Uri.parse("http://play.google.com/store/apps/details?id=com.example.app")).build()
            )

            setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder().setTitle(routeTitle(route))
                    .setDescription(buildDescription(route))
                    .setImageUrl(Uri.parse("https://images.example/route-preview.png"))
                    .build()
            )
        }.buildDynamicLink().uri
    }
}
