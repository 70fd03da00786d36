/*
 * Carries the numeric code and message from a JSON-RPC error response.
 */
package io.caltanix.intellij.client

class JsonRpcException(
    val code: Int,
    message: String,
) : RuntimeException(message)
