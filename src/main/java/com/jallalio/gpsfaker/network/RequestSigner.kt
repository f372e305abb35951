package com.jallalio.gpsfaker.network

import java.security.MessageDigest

/**
 * The x-signature of a verification request: the SHA-256, in hex, of the token and the app version
 * joined by ':'. No secret key goes into it, so it ties the two headers together but proves
 * nothing about the caller.
 */
object RequestSigner {
    fun sign(token: String, appVersion: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$token:$appVersion".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
