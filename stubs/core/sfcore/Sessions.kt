// Part of the stand-in for sf-core-server: sessions exported to a JSON file and imported from one.
package sfcore

import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The `format` member that marks a session file. */
private const val SESSION_FORMAT = "caltanix-session"

/** The deploy path's screens with an Export session button. */
private val DEPLOY_SCREENS = setOf(Phase.SELECTING_TESTS, Phase.SELECTING_FLS_CONTAINERS, Phase.RESULTS)

/**
 * `workflow/exportSession`: writes the endpoints, the manifest (with the screen's current selection) and
 * whatever else the screen sent (review selection and FLS mode, tests, containers) to `path`; on the deploy
 * path's screens also the selection being deployed and its FLS mode, so that the file reopens Review.
 */
fun Workflow.exportSession(p: Params): Reply {
    val path = Path.of(p.text("path"))
    val saved = synchronized(lock) {
        val manifest = LinkedHashMap(session.manifest)
        if (p.has("currentSelection")) {
            val selection = p.strings("currentSelection").distinct()
            if (selection.isEmpty()) manifest.remove(session.currentType.id) else manifest[session.currentType.id] = selection
        }
        linkedMapOf(
            "format" to SESSION_FORMAT,
            "screen" to when {
                p.has("currentSelection") -> "selection"
                p.has("selected") -> "review"
                p.has("tests") -> "tests"
                p.has("containers") -> "flsContainers"
                else -> "results"
            },
            "source" to session.source?.json(),
            "target" to session.target?.json(),
            "currentType" to session.currentType.id,
            "manifest" to manifest,
        ).apply {
            session.deploy?.takeIf { session.phase in DEPLOY_SCREENS }?.let { this["selected"] = it.selected.map(Key::json); this["flsMode"] = it.flsMode }
        }
    }
    if (p.has("selected")) saved["selected"] = p.objects("selected").map { Key(it.text("metadataType"), it.text("name")).json() }
    p.optText("flsMode")?.let { saved["flsMode"] = it }
    if (p.has("tests")) saved["tests"] = p.strings("tests")
    if (p.has("containers")) saved["containers"] = p.objects("containers").map { obj("kind" to it.text("kind"), "apiName" to it.text("apiName")) }
    try {
        path.toAbsolutePath().parent?.let(Files::createDirectories)
        path.writeText(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(Json.of(saved)) + "\n")
    } catch (e: IOException) {
        throw RpcError(-32603, "Could not write the session to $path: ${e.message ?: e}")
    }
    Log.info("Exported the session (${saved["screen"]}) to $path")
    return Reply(obj("path" to path.toString()))
}

/**
 * `workflow/importSession`: restores the endpoints and the selection from a session file, with a summary
 * and a warning for each entry the current orgs can't resolve; a file saved on Review compares again
 * and opens Review with its selection.
 */
fun Workflow.importSession(p: Params): Reply {
    val path = p.text("path")
    requirePhase("importSession", Phase.SELECTING)
    return launch("importSession") { op ->
        step(op) { session.errorMessage = null; emit(session.selecting(op)) }
        val file = try {
            Json.mapper.readTree(Path.of(path).readText()).takeIf { it.isObject && it.path("format").asText() == SESSION_FORMAT }
                ?: throw IOException("it is not a Caltanix session file")
        } catch (e: IOException) {
            commit(op) { session.errorMessage = "Could not import $path: ${e.message}"; emit(session.selecting()) }
            return@launch
        }
        val warnings = mutableListOf<String>()
        val orgs = synchronized(lock) { session.orgs }
        fun endpoint(role: String): Endpoint? = try {
            val saved = file.get(role)?.takeIf { it.isObject }?.let(::Params)
            if (saved?.optText("kind") == "git") {
                val git = GitEndpoint.from(saved, gitSnapshots())
                git.takeIf { it.problem() == null } ?: null.also { warnings += "The $role ${git.label} was not restored: ${git.problem()}" }
            } else {
                val alias = saved?.optText("alias")
                orgs.firstOrNull { it.alias == alias }?.let(::OrgEndpoint)
                    ?: null.also { if (saved != null) warnings += "The $role org '$alias' is not known here; choose the $role again." }
            }
        } catch (e: RpcError) {
            null.also { warnings += "The $role was not restored: ${e.message}" }
        }
        val (chosenSource, chosenTarget) = synchronized(lock) { session.source to session.target }
        val source = endpoint("source") ?: chosenSource
        val target = endpoint("target") ?: chosenTarget
        val manifest = LinkedHashMap<String, List<String>>()
        for ((typeId, names) in file.path("manifest").properties()) {
            val type = Catalog.type(typeId)
            if (source != null && type != null) {
                progress(op, "listingMetadata", "Listing ${type.label} in ${source.label}", detail = type.id)
                pause(op, 0.5)
            }
            val kept = names.map(JsonNode::asText).filter { name ->
                when {
                    type == null -> false.also { warnings += "Unknown metadata type $typeId: $name was not imported." }
                    source != null && !source.store.has(type, name) -> false.also { warnings += "Not found in ${source.label}: $typeId $name." }
                    else -> true
                }
            }
            if (kept.isNotEmpty()) manifest[typeId] = kept
        }
        val currentType = Catalog.type(file.path("currentType").asText()) ?: synchronized(lock) { session.currentType }
        val selected = file.path("selected").takeIf { it.isArray }?.map { Key(it.path("metadataType").asText(), it.path("name").asText()) }
        val flsMode = file.path("flsMode").asText(null)?.takeIf { it in FLS_MODES }
        val deployMode = file.path("deployMode").asText(null)?.takeIf { it in DEPLOY_MODES }
        val scenario = Scenario(
            file.path("tests").takeIf { it.isArray }?.map(JsonNode::asText),
            file.path("containers").takeIf { it.isArray }?.map { it.path("kind").asText() to it.path("apiName").asText() },
            deployMode,
        )
        val keys = manifest.flatMap { (type, names) -> names.map { Key(type, it) } }
        val reviewing = selected != null && source != null && target != null && keys.isNotEmpty()
        if (selected != null && !reviewing) warnings += "The review was not reopened: choose the source and target and compare again."
        Log.info("Imported $path: ${keys.size} entries, ${warnings.size} warnings")
        val components = source?.store?.list(currentType) ?: emptyList()
        val restore = {
            if (source != chosenSource || target != chosenTarget) session.externalKeys = null
            session.source = source
            session.target = target
            session.currentType = currentType
            session.manifest.clear()
            session.manifest.putAll(manifest)
            session.components = components
            session.errorMessage = null
            session.scenario = scenario
        }
        if (!reviewing || source == null || target == null || selected == null) {
            commit(op) { restore(); emit(session.selecting() + obj("importSummary" to obj("imported" to keys.size, "warnings" to warnings))) }
            return@launch
        }
        // Saved on Review: compare again, then open Review with the saved selection.
        step(op) { restore(); emit(session.comparing(source, target)) }
        progress(op, "retrievingMetadata", "Retrieving ${keys.size} components from ${source.label}")
        pause(op, 2.0)
        val result = Comparer(source, target, "whole").compare(keys, emptyMap())
        // Rows the plugin can check: those with a change, or with permissions to carry when FLS is on.
        val rows = result.differences.filter { it.change != "NO_CHANGE" || (it.type.permissionSubject && flsMode != null && flsMode != "NONE") }.map { it.key }.toSet()
        commit(op) {
            session.review = Review(sessionIds++, source, target, keys, "whole", false, result)
            session.phase = Phase.REVIEWING
            emit(session.reviewing() + obj("scenarioPreselection" to obj(
                "selected" to selected.filter { it in rows }.map { it.json() },
                "flsMode" to flsMode,
                "deployMode" to deployMode,
                "unmatched" to warnings + selected.filter { it !in rows }.map { "$it has nothing left to deploy, so it is not selected." },
            )))
        }
    }
}
