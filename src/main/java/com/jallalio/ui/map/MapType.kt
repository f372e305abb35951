package com.jallalio.ui.map

/**
 * The map types the selector offers; typeId is the GoogleMap.MAP_TYPE_* value (NORMAL 1,
 * SATELLITE 2, TERRAIN 3).
 */
sealed class MapType(val typeId: Int) {
    object Default : MapType(1)
    object Satellite : MapType(2)
    object Terrain : MapType(3)
}
