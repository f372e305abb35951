package com.jallalio.ui.map

import com.google.android.gms.maps.GoogleMap

/**
 * The map types the selector offers; typeId is the GoogleMap.MAP_TYPE_* value.
 */
sealed class MapType(val typeId: Int) {
    /**
     * Only these three types exist, so any other typeId marks no choice.
     */
    object Default : MapType(GoogleMap.MAP_TYPE_NORMAL)
    object Satellite : MapType(GoogleMap.MAP_TYPE_SATELLITE)
    object Terrain : MapType(GoogleMap.MAP_TYPE_TERRAIN)
}
