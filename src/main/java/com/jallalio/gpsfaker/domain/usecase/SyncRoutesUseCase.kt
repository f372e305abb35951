package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource

class SyncRoutesUseCase(private val localDataSource: LocalDataSource, private val networkDataSource: NetworkDataSource) : UseCase<Unit, Either<Option, Unit>>() {

    /**
     * One route per id found in both lists: the local copy if its created is strictly greater,
     * otherwise the cloud copy, so ties go to cloud. Ids in only one list are dropped.
     */
    private fun selectNewerRoutes(localRoutes: List<Route>, cloudRoutes: List<Route>): List<Route> {
        return localRoutes.flatMap { local ->
            cloudRoutes.firstOrNull { cloud -> local.id == cloud.id }?.let { cloud ->
                /**
                 * Here is where conflicts takes place, so we check who is newer
                 */
                return@flatMap if (cloud.created < local.created) {
                    listOf(local)
                } else {
                    listOf(cloud)
                }
            } ?: emptyList()
        }
    }

    /**
     * Routes of source whose id is absent from routes; each lookup is a linear scan.
     */
    private fun selectRoutesMissingFrom(source: List<Route>, routes: List<Route>): List<Route> {
        return source.flatMap { route ->

            val cloudRoute = routes.firstOrNull { cloud -> route.id == cloud.id }

            /**
             * If the route is not in the given routes, mark as needing update
             */
            if (cloudRoute == null) {
                listOf(route)
            } else {
                emptyList()
            }
        }
    }

    private fun isCacheExpired(): Boolean {
        val lastSyncDate = localDataSource.lastSyncRouteDate
        // One hour in milliseconds
        val cacheExpired = 3600000
        // A last sync 4,000,000 ms ago exceeds 3,600,000, so the cache is expired; a stored date
        // of 0 always counts as expired.
        return System.currentTimeMillis() - lastSyncDate > cacheExpired
    }

    /**
     * For each route older than the matching entry, emits that newer entry, the copy that should
     * replace it.
     */
    private fun selectOutdatedRoutes(localRoutes: List<Route>, newerRoutes: List<Route>) = localRoutes.flatMap { localRoute ->
        val correspondingNewerRoutes = newerRoutes.firstOrNull { cloudRoute -> localRoute.id == cloudRoute.id }
        if (correspondingNewerRoutes != null && localRoute.created < correspondingNewerRoutes.created) {
            listOf(correspondingNewerRoutes)
        } else {
            emptyList()
        }
    }

    override suspend fun execute(params: Unit): Either<Option, Unit> {
        // Within an hour of the last recorded sync nothing is fetched.
        if (!isCacheExpired()) {
            return Either.Right(Unit)
        }
        // On a network Left the sync date stays old, so the next call retries.
        return when (val remoteRoutesEither = networkDataSource.getRoutes()) {
            is Either.Right -> {
                val remoteRoutes = remoteRoutesEither.value
                val localRoutes = localDataSource.allRoutes

                /**
                 * The resulting list only contains routes present in both sources, each in its newer version
                 */
                val routesNeedUpdate = selectNewerRoutes(localRoutes, remoteRoutes)

                /**
                 * Find those routes in our server not in our local storage and add them
                 */
                val routesLocallyMissing = selectRoutesMissingFrom(remoteRoutes, routesNeedUpdate)
                // routesNeedUpdate only holds ids present in both lists, so this picks remote
                // routes with no local copy.
                routesLocallyMissing.map { missingRoute -> localDataSource.insertRoute(missingRoute) }

                /**
                 * Find those routes in our local storage not in our cloud and add them
                 */
                val routesCloudyMissing = selectRoutesMissingFrom(localRoutes, routesNeedUpdate)
                routesCloudyMissing.forEach { missingRoute -> networkDataSource.saveRoute(missingRoute) }

                val localRoutesUpdatedAndAddCloud = selectOutdatedRoutes(localRoutes, routesNeedUpdate)
                // Local copies older than the cloud version are replaced by inserting the cloud
                // route.
                localRoutesUpdatedAndAddCloud.map { localRoute -> localDataSource.insertRoute(localRoute) }

                val cloudRoutesUpdated = selectOutdatedRoutes(remoteRoutes, routesNeedUpdate)
                // Cloud copies older than the local version are replaced with the local route.
                cloudRoutesUpdated.forEach { remoteRoute -> networkDataSource.saveRoute(remoteRoute) }

                /**
                 * Mark that a successful sync happened
                 */
                if (remoteRoutes.isNotEmpty() || localRoutes.isNotEmpty()) {
                    localDataSource.setLastSyncRouteDate()
                }
                Either.Right(Unit)
            }
            is Either.Left -> Either.Left(remoteRoutesEither.value)
        }
    }
}
