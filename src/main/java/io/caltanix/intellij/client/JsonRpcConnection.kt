/*
 * Runs JSON-RPC 2.0 over a pair of streams. request gives each call an id, parks a future in
 * pending and writes a framed message under writeLock. A daemon reader thread decodes incoming
 * frames and either completes the matching future or passes id-less messages to
 * notificationListener. When the stream ends or reading throws, failTransport fails every pending
 * future once and reports the message to failureListener, unless quiesce or close set stopping
 * first. start must be called before any reply can be received.
 */
package io.caltanix.intellij.client

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class JsonRpcConnection(
    private val input: InputStream,
    private val output: OutputStream,
    private val notificationListener: (String, JsonNode) -> Unit,
    private val failureListener: (String) -> Unit,
    private val framing: LspFraming = LspFraming(),
    private val mapper: ObjectMapper = ObjectMapper(),
) : AutoCloseable {
    private val nextId = AtomicLong(1)
    /**
     * Futures keyed by request id. Whichever of dispatch, failTransport or a failed write
     * completes an entry removes it first, so a second path cannot complete it again.
     */
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    private val writeLock = Any()
    private val stopping = AtomicBoolean(false)
    /**
     * Set once by failTransport. After that, request fails new calls immediately instead of
     * writing them.
     */
    private val failed = AtomicBoolean(false)
    /**
     * Volatile so that awaitReaderStopped, running on another thread, sees the thread assigned by
     * start.
     */
    @Volatile private var reader: Thread? = null

    fun start() {
        reader = Thread(::readLoop, "sf-core-rpc-reader").apply {
            // A daemon thread, so a reader blocked on input does not keep the JVM alive.
            isDaemon = true
        }.also(Thread::start)
    }

    @Throws(InterruptedException::class)
    internal fun awaitReaderStopped(timeoutMillis: Long): Boolean {
        // Returns true when start was never called, because there is no reader to wait for.
        val thread = reader ?: return true
        thread.join(timeoutMillis)
        return !thread.isAlive
    }

    fun request(method: String, params: JsonNode?): CompletableFuture<JsonNode> {
        val id = nextId.getAndIncrement()
        val future = CompletableFuture<JsonNode>()
        // The future is registered before failed is checked. A racing failTransport therefore
        // either finds the entry and fails it, or has already set failed so this branch removes
        // it.
        pending[id] = future
        if (failed.get()) {
            pending.remove(id)
            future.completeExceptionally(
                TransportClosedException("The core process transport already failed.")
            )
            return future
        }
        val message = mapper.createObjectNode().apply {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            // When params is null the key is left out entirely rather than written as a JSON null.
            if (params != null) {
                set<JsonNode>("params", params)
            }
        }

        try {
            writeMessage(message)
        } catch (failure: Exception) {
            pending.remove(id)
            future.completeExceptionally(failure)
        }

        return future
    }

    private fun writeMessage(message: JsonNode) {
        // Serializing and framing under one lock keeps concurrent requests from interleaving their
        // header and payload bytes.
        synchronized(writeLock) {
            val payload = mapper.writeValueAsBytes(message)
            framing.writeFrame(output, payload)
        }
    }

    private fun readLoop() {
        try {
            while (true) {
                // A null here means a clean end of stream between frames, which falls through to
                // the closed-connection failure.
                val frame = framing.readFrame(input) ?: break
                val message = mapper.readTree(frame)
                dispatch(message)
            }

            failTransport("The core process closed the connection.")
        } catch (failure: Exception) {
            // Parse errors from readTree also land here, so one malformed frame ends the whole
            // connection.
            failTransport(failure.message ?: "The core process transport failed.")
        }
    }

    private fun dispatch(message: JsonNode) {
        val id = message.get("id")
        if (id != null && !id.isNull) {
            // Responses whose id is unknown or already completed are dropped silently.
            val future = pending.remove(id.asLong()) ?: return
            val error = message.get("error")
            if (error != null && !error.isNull) {
                // A missing error code reads as 0 through path, and a missing message falls back
                // to the default text.
                future.completeExceptionally(
                    JsonRpcException(
                        code = error.path("code").asInt(),
                        message = error.path("message").asText(
                            "The core process returned an error."
                        ),
                    )
                )
            } else {
                // A response with neither error nor result completes with NullNode rather than
                // Kotlin null.
                future.complete(message.get("result") ?: NullNode.instance)
            }
            return
        }

        // A message without a method yields an empty name through path, and it is still forwarded.
        val method = message.path("method").asText()
        val params = message.get("params") ?: NullNode.instance
        // This runs on the reader thread. A slow listener delays every later response, and an
        // exception it throws ends the loop through readLoop's catch.
        notificationListener(method, params)
    }

    private fun failTransport(message: String) {
        // Only the first call proceeds; later calls return without touching pending or the
        // listener.
        if (!failed.compareAndSet(false, true)) {
            return
        }

        val failure = TransportClosedException(message)
        // Iterates a snapshot of the keys and removes each entry before failing it.
        for (id in pending.keys.toList()) {
            pending.remove(id)?.completeExceptionally(failure)
        }

        if (!stopping.get()) {
            failureListener(message)
        }
    }

    /**
     * Suppresses [failureListener] for the teardown that follows, so an intentional shutdown is not
     * reported as a transport failure. Pending requests still fail ([failTransport] always completes
     * them).
     */
    fun quiesce() {
        stopping.set(true)
    }

    override fun close() {
        // stopping is set before the streams close, so the failure the reader then sees is not
        // reported to failureListener.
        stopping.set(true)
        try {
            // Close errors are ignored, so output is still closed even when closing input throws.
            input.close()
        } catch (e: Exception) {
        }
        try {
            output.close()
        } catch (e: Exception) {
        }
    }
}
