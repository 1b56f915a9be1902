/*
 * Holds a connection type and IPv4 text, defaulting to no connection.
 */
package online.brivetor.stb.core

data class NetworkStatus(
    val type: String = "none",
    val ipAddress: String = "0.0.0.0"
)
