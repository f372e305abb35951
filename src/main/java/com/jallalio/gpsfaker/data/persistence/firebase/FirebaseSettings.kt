package com.jallalio.gpsfaker.data.persistence.firebase

import androidx.annotation.Keep

/**
 * Firestore names each property after its getter (getMT() gives "mt"), and no field has that name,
 * so the fields are vars: their setters are how stored settings are read back.
 */
@Keep
data class FirebaseSettings(
    var MT: Int = 1,
    var MS: Int = 0,
    var AT: String = "walking",
    var P: String = "5.0",
    var ES: Boolean = false,
    var CR: Boolean = true,
    var DM: Boolean = true,
    var DU: String = "auto",
    var RC: Int = 0xFFC51162.toInt(),
    var RP: String = "dot",
    var RW: Int = 20,
    var LU: Long = 0
)
