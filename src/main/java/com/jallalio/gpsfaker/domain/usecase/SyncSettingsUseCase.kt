package com.jallalio.gpsfaker.domain.usecase

import app.usecase.UseCase
import arrow.core.Either
import com.jallalio.gpsfaker.data.persistence.firebase.FirebaseSettings
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.network.LocalDataSource
import com.jallalio.gpsfaker.network.NetworkDataSource

class SyncSettingsUseCase(private val localDataSource: LocalDataSource, private val networkDataSource: NetworkDataSource) : UseCase<Unit, Either<Option, Unit>>() {
    // Stale after one day in milliseconds
    private fun isSettingsStale(): Boolean {
        // 86,400,000 ms is 24 hours; a stored date of 0 always counts as stale.
        return (System.currentTimeMillis() - localDataSource.lastSyncSettingsDate) > 86400000
    }

    //Remote settings overwrite local ones
    private fun updateLocalSettings(remoteSettings: FirebaseSettings) {
        // mapType is stored as a string here, so MT is converted.
        localDataSource.setMapType(remoteSettings.MT.toString())
        localDataSource.setMapStyle(remoteSettings.MS)
        localDataSource.setActivityType(remoteSettings.AT)
        localDataSource.setPace(remoteSettings.P)
        localDataSource.setEstimateSteps(remoteSettings.ES)
        localDataSource.setCenterRouteOnSave(remoteSettings.CR)
        localDataSource.setDistanceMarkers(remoteSettings.DM)
        localDataSource.setDistanceUnits(remoteSettings.DU)

        localDataSource.setRoutePattern(remoteSettings.RP)
        localDataSource.setRouteWidth(remoteSettings.RW)
        localDataSource.setRouteColor(remoteSettings.RC)

        // Copying LU makes local equal to remote, so the next sync does not treat local as newer.
        localDataSource.setLastUpdateSettings(remoteSettings.LU)
    }

    override suspend fun execute(params: Unit): Either<Option, Unit> {
        //Do nothing if settings synced recently
        if (!isSettingsStale()) {
            return Either.Right(Unit)
        }
        //Create Settings object from local data source
        val localSettings = with(localDataSource) {
            // Snapshot taken before the network call, so it holds the settings as they were before
            // any remote overwrite.
            FirebaseSettings(mapType, mapStyle, activityType.toString(), pace.toString(), isEstimateSteps, isCenterRouteOnSave, isDistanceMarkers, getDistanceUnits(), routeColor, routePattern, routeWidth.toInt(), getLastUpdateSettings())
        }
        //Get remote settings either return Failure or continue executing
        return when (val remoteSettingsEither = networkDataSource.getSettings()) {
            is Either.Right -> {
                val remoteSettings = remoteSettingsEither.value
                //If local settings are more updated than remote ones and the local settings are not their initial values then update remote
                val zeroSettings = FirebaseSettings()
                // Ties in LU go to remote, and default settings never overwrite the cloud even
                // with a newer LU.
                if (localSettings.LU > remoteSettings.LU && localSettings != zeroSettings) {
                    networkDataSource.saveSettings(localSettings)
                } else {
                    updateLocalSettings(remoteSettings)
                }

                //Settings are now in sync with the cloud, so store when it happened
                localDataSource.setLastSyncSettingsDate()
                Either.Right(Unit)
            }
            is Either.Left -> {
                //In case remote settings could not be read store local ones to the cloud
                networkDataSource.saveSettings(localSettings)
                // Local settings were pushed, yet the Left is still returned and the sync date
                // stays old, so the next call retries.
                Either.Left(remoteSettingsEither.value)
            }
        }
    }
}
