/*
 * Turns a JSON-RPC connection's request into a function value: method name and optional params in,
 * response future out.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode

import java.util.concurrent.CompletableFuture

internal class CoreClientSupervisorRequestClosure(
    private val receiver: JsonRpcConnection,
) : (String, JsonNode?) -> CompletableFuture<JsonNode> {
    override fun invoke(method: String, params: JsonNode?): CompletableFuture<JsonNode> = receiver.request(method, params)
}
