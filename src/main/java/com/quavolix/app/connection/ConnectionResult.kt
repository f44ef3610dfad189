/*
 * Outcome of one validation: a built profile or a failure message.
 */
package com.quavolix.app.connection

sealed interface ConnectionResult {
    data class Success(val profile: ConnectionProfile, val message: String) : ConnectionResult
    data class Failure(val message: String) : ConnectionResult
}
