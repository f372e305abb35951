package com.jallalio.gpsfaker.data.persistence.firebase

import androidx.annotation.Keep

@Keep
data class FirebaseSettings(
    val mT: Int = 1,
    val mS: Int = 0,
    val aT: String = "walking",
    val p: String = "5.0",
    val eS: Boolean = false,
    val cR: Boolean = true,
    val dM: Boolean = true,
    val dU: String = "auto",
    val rC: Int = 0xFFC51162.toInt(),
    val rP: String = "dot",
    val rW: Int = 20,
    val lU: Long = 0
)
