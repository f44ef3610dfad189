/*
 * Plain value holder for one provider entry: its connection type, a display name, and the Xtream
 * server, username and password fields alongside an M3U playlist field.
 */
package com.quavolix.app.ui.connection

import com.quavolix.app.connection.ConnectionType

data class ConnectionFormData(
    val type: ConnectionType,
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    val playlist: String
)
