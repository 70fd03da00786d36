// Part of the stand-in for sf-core-server: framing, JSON-RPC and the table of methods it answers.
package sfcore

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.LongNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kotlin.system.exitProcess

const val PROTOCOL_VERSION = 41

fun main() {
    // stdout carries frames only: anything printed by accident goes to stderr instead.
    val frames = BufferedOutputStream(FileOutputStream(FileDescriptor.out))
    System.setOut(System.err)
    Server(Transport(BufferedInputStream(System.`in`), frames)).run()
}

object Json {
    val mapper = ObjectMapper()

    /** Converts maps, lists, strings, numbers, booleans and nodes into a JSON tree. */
    fun of(value: Any?): JsonNode = when (value) {
        null -> NullNode.instance
        is JsonNode -> value
        is String -> TextNode(value)
        is Boolean -> BooleanNode.valueOf(value)
        is Int -> LongNode(value.toLong())
        is Long -> LongNode(value)
        is Map<*, *> -> mapper.createObjectNode().apply { value.forEach { (k, v) -> set<JsonNode>(k as String, of(v)) } }
        is Iterable<*> -> mapper.createArrayNode().apply { value.forEach { add(of(it)) } }
        else -> error("Cannot write ${value::class.simpleName} as JSON")
    }
}

fun obj(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

class RpcError(val code: Int, message: String) : Exception(message) {
    companion object {
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        const val NOT_INITIALIZED = -32002
        /** The method exists but is not possible in the current workflow state. */
        const val WRONG_STATE = -32001
    }
}

fun badParams(message: String) = RpcError(RpcError.INVALID_PARAMS, message)

/** Typed access to a request's `params`; a missing `params` reads as an empty object. */
class Params(private val node: JsonNode?) {
    fun has(name: String) = node?.has(name) == true
    private fun value(name: String): JsonNode? = node?.get(name)?.takeUnless { it.isNull }

    fun text(name: String): String = optText(name) ?: throw badParams("'$name' must be a string")
    fun optText(name: String): String? = value(name)?.let { if (it.isTextual) it.asText() else throw badParams("'$name' must be a string") }
    fun long(name: String): Long = optLong(name) ?: throw badParams("'$name' must be a number")
    fun optLong(name: String): Long? = value(name)?.let { if (it.isIntegralNumber) it.asLong() else throw badParams("'$name' must be an integer") }
    fun bool(name: String, default: Boolean): Boolean =
        value(name)?.let { if (it.isBoolean) it.asBoolean() else throw badParams("'$name' must be a boolean") } ?: default
    fun strings(name: String): List<String> {
        val array = value(name) ?: return emptyList()
        if (!array.isArray || !array.all { it.isTextual }) throw badParams("'$name' must be an array of strings")
        return array.map { it.asText() }
    }
    fun longs(name: String): List<Long> {
        val array = value(name) ?: return emptyList()
        if (!array.isArray || !array.all { it.isIntegralNumber }) throw badParams("'$name' must be an array of integers")
        return array.map { it.asLong() }
    }
    fun objects(name: String): List<Params> {
        val array = value(name) ?: return emptyList()
        if (!array.isArray || !array.all { it.isObject }) throw badParams("'$name' must be an array of objects")
        return array.map(::Params)
    }
    fun obj(name: String): Params = optObj(name) ?: throw badParams("'$name' must be an object")
    fun optObj(name: String): Params? = value(name)?.let { if (it.isObject) Params(it) else throw badParams("'$name' must be an object") }
}

/** A result to send, and what to start once it is sent (an operation's work follows its acknowledgement). */
class Reply(val result: Any?, val after: (() -> Unit)? = null)

/** `Content-Length: N\r\n\r\n` + N bytes of UTF-8 JSON, both ways. */
class Transport(private val input: InputStream, private val output: OutputStream) {
    class FrameError(message: String) : Exception(message)

    /** The next frame's payload, or null at the end of input. */
    fun read(): ByteArray? {
        var length: Int? = null
        var sawHeader = false
        while (true) {
            val line = readLine() ?: if (sawHeader) throw FrameError("input ended inside a frame header") else return null
            if (line.isEmpty()) {
                if (!sawHeader) continue
                break
            }
            sawHeader = true
            val name = line.substringBefore(':', "").trim()
            if (name.equals("content-length", ignoreCase = true)) {
                length = line.substringAfter(':').trim().toIntOrNull()?.takeIf { it in 0..64 * 1024 * 1024 }
                    ?: throw FrameError("invalid Content-Length: $line")
            }
        }
        val size = length ?: throw FrameError("frame header without Content-Length")
        val payload = input.readNBytes(size)
        if (payload.size < size) throw FrameError("input ended inside a frame")
        return payload
    }

    private fun readLine(): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buffer.size() == 0) null else buffer.toString(Charsets.US_ASCII)
            if (b == '\n'.code) return buffer.toString(Charsets.US_ASCII).removeSuffix("\r")
            buffer.write(b)
            if (buffer.size() > 8192) throw FrameError("header line too long")
        }
    }

    @Synchronized
    fun send(message: Map<String, Any?>) {
        val payload = Json.mapper.writeValueAsBytes(Json.of(message))
        output.write("Content-Length: ${payload.size}\r\n\r\n".toByteArray(Charsets.US_ASCII))
        output.write(payload)
        output.flush()
        Log.detail { "-> ${String(payload, Charsets.UTF_8)}" }
    }

    fun notify(method: String, params: Any?) = send(obj("jsonrpc" to "2.0", "method" to method, "params" to params))
}

class Server(private val transport: Transport) {
    private val license = License()
    private val workflow = Workflow(transport::notify)
    @Volatile private var initialized = false
    @Volatile private var shuttingDown = false

    private val methods: Map<String, (Params) -> Reply> = mapOf(
        "initialize" to ::initialize,
        "shutdown" to { _ -> shuttingDown = true; workflow.stop(); Reply(null) },
        "workflow/getState" to { _ -> Reply(obj("state" to workflow.state())) },
        "workflow/setLicense" to { p -> Reply(license.setKey(p)) },
        "workflow/setLogLevel" to ::setLogLevel,
        "workflow/loadOrgs" to workflow::loadOrgs,
        "workflow/newComparison" to workflow::newComparison,
        "workflow/selectSource" to { p -> workflow.selectEndpoint(p, Side.SOURCE) },
        "workflow/selectTarget" to { p -> workflow.selectEndpoint(p, Side.TARGET) },
        "workflow/inspectGitRepo" to ::inspectGitRepo,
        "workflow/initGitRepo" to ::initGitRepo,
        "workflow/createOrgAlias" to workflow::createOrgAlias,
        "workflow/inspectOrgPreparation" to workflow::inspectOrgPreparation,
        "workflow/applyOrgPreparation" to workflow::applyOrgPreparation,
        "workflow/exportSession" to workflow::exportSession,
        "workflow/importSession" to workflow::importSession,
        "workflow/selectMetadataType" to workflow::selectMetadataType,
        "workflow/clearManifest" to workflow::clearManifest,
        "workflow/compare" to workflow::compare,
        "workflow/componentSource" to workflow::componentSource,
        "workflow/setComponentBody" to workflow::setComponentBody,
        "workflow/back" to workflow::back,
        "workflow/cancel" to workflow::cancel,
        "workflow/deploy" to workflow::deploy,
        "workflow/confirmTests" to workflow::confirmTests,
        "workflow/confirmFlsContainers" to workflow::confirmFlsContainers,
        "workflow/confirmTargetHealth" to workflow::confirmTargetHealth,
        "workflow/quickDeploy" to workflow::quickDeploy,
        "workflow/backToReview" to workflow::backToReview,
    )

    fun run() {
        Log.info("sf-core-server stand-in started (protocol $PROTOCOL_VERSION)")
        while (true) {
            val frame = try {
                transport.read()
            } catch (e: Transport.FrameError) {
                Log.warn("Bad frame: ${e.message}")
                transport.send(error(null, -32700, "Bad frame: ${e.message}"))
                if (e.message?.startsWith("input ended") == true) break else continue
            } ?: break
            val message = try {
                Json.mapper.readTree(frame)
            } catch (e: Exception) {
                Log.warn("Unparsable request: ${e.message}")
                transport.send(error(null, -32700, "Parse error: the request is not valid JSON."))
                continue
            }
            handle(message)
        }
        Log.info("Input closed; exiting")
        exitProcess(0)
    }

    private fun handle(message: JsonNode) {
        if (!message.isObject) {
            transport.send(error(null, RpcError.INVALID_REQUEST, "A request must be a JSON object."))
            return
        }
        val id = message.get("id")?.takeUnless { it.isNull }
        val method = message.get("method")?.takeIf { it.isTextual }?.asText()
        if (id == null) {
            // Notifications: the plugin sends none; `exit` is honoured, others are ignored.
            Log.info("Notification ${method ?: "(no method)"}")
            if (method == "exit") exitProcess(if (shuttingDown) 0 else 1)
            return
        }
        Log.detail { "<- ${if (method == "workflow/setLicense") "$method (key not logged)" else message.toString()}" }
        val reply = try {
            if (!id.isIntegralNumber && !id.isTextual) throw RpcError(RpcError.INVALID_REQUEST, "'id' must be a number or a string.")
            if (method == null) throw RpcError(RpcError.INVALID_REQUEST, "'method' must be a string.")
            val handler = methods[method] ?: throw RpcError(RpcError.METHOD_NOT_FOUND, "Method not found: $method")
            if (!initialized && method != "initialize") throw RpcError(RpcError.NOT_INITIALIZED, "The core has not been initialized.")
            if (shuttingDown) throw RpcError(RpcError.INVALID_REQUEST, "The core is shutting down.")
            val params = message.get("params")?.takeUnless { it.isNull }
            if (params != null && !params.isObject) throw badParams("'params' must be an object.")
            Log.info("Request #$id $method")
            handler(Params(params))
        } catch (e: RpcError) {
            Log.warn("Request #$id ${method ?: ""} refused: ${e.message}")
            transport.send(error(id, e.code, e.message ?: "Error"))
            return
        } catch (e: Exception) {
            Log.error("Request #$id $method failed", e)
            transport.send(error(id, -32603, "Internal error: ${e.message ?: e::class.simpleName}"))
            return
        }
        transport.send(obj("jsonrpc" to "2.0", "id" to id, "result" to reply.result))
        reply.after?.invoke()
    }

    private fun error(id: JsonNode?, code: Int, message: String) =
        obj("jsonrpc" to "2.0", "id" to id, "error" to obj("code" to code, "message" to message))

    private fun initialize(p: Params): Reply {
        if (initialized) throw RpcError(RpcError.INVALID_REQUEST, "initialize was already received.")
        val workspace = Path.of(p.text("workspaceRoot")).toAbsolutePath()
        val capabilities = p.optObj("capabilities")
        capabilities?.optText("log")?.let { Log.level = LogLevel.of(it) ?: LogLevel.STANDARD }
        val home = workspace.resolve("sf-core")
        Log.openFile(home.resolve("sf-core-server.log"))
        val version = p.optLong("protocolVersion")
        if (version != PROTOCOL_VERSION.toLong()) Log.warn("The client speaks protocol $version; this core speaks $PROTOCOL_VERSION")
        val sample = System.getProperty("sf.core.orgs") ?: System.getenv("SF_CORE_ORGS") ?: "stubs/orgs"
        workflow.configure(OrgDirectory.prepare(Path.of(sample).toAbsolutePath(), home.resolve("orgs")), capabilities?.bool("progress", true) ?: true)
        initialized = true
        Log.info("Initialized: workspace $workspace, log level ${Log.level.wireId}")
        return Reply(obj(
            "protocolVersion" to PROTOCOL_VERSION,
            "serverInfo" to obj("name" to "sf-core-server (stand-in)", "version" to "0.1"),
            "log" to obj("path" to Log.path?.toString()),
            "license" to license.json(),
        ))
    }

    private fun setLogLevel(p: Params): Reply {
        val level = LogLevel.of(p.text("level")) ?: throw badParams("'level' must be off, standard or detailed")
        Log.level = level
        Log.info("Log level set to ${level.wireId}")
        val path = Log.path?.toString()
        return Reply(obj("path" to path, "log" to obj("path" to path)))
    }
}
