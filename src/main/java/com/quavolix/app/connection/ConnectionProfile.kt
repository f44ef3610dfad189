/*
 * Holds one connection's type, name and optional credentials, playlist address and account limits;
 * unset fields stay null.
 */
package com.quavolix.app.connection

/**
 * As a data class, equality and copy() cover all ten fields.
 */
data class ConnectionProfile(
    val type: ConnectionType,
    val name: String,
    val serverUrl: String? = null,
    val username: String? = null,
    val password: String? = null,
    val playlistUrl: String? = null,
    val status: String? = null,
    val expiresAtEpochSeconds: Long? = null,
    val maxConnections: Int? = null,
    val activeConnections: Int? = null
)
