// Part of the stand-in for sf-core-server: org preparation, the external key field and keys of the record objects.
package sfcore

import com.fasterxml.jackson.databind.node.ObjectNode
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The record objects of the categories with record data, parents first (the catalogue's order is their load order). */
private val recordTypes get() = Catalog.types.filter { type -> Catalog.categories.any { it.id == type.category && it.records } }

/** One org's key state for one record object, read from its folder. */
private class KeyState(val org: Org, val type: MetadataType) {
    val folder: Path = org.dir.resolve(type.folder)
    val fieldFile: Path = org.dir.resolve("CustomField/${type.id}.${type.keyField}.field-meta.xml")
    val absent = !folder.isDirectory()
    val records: List<Pair<Path, ObjectNode>> =
        if (absent) emptyList()
        else Files.list(folder).use { s -> s.filter { it.name.endsWith(".json") }.sorted().toList() }.mapNotNull { file ->
            (runCatching { Json.mapper.readTree(file.readText()) }.getOrNull() as? ObjectNode)?.let { file to it }
        }
    val fieldPresent = fieldFile.isRegularFile() || records.any { (_, record) -> record.has(type.keyField) }
    val unkeyed = records.filter { (_, record) -> record.path(type.keyField).asText("").isBlank() }
    val hasWork get() = !absent && (!fieldPresent || unkeyed.isNotEmpty())

    fun json(outcome: Map<String, Any?>?): Map<String, Any?> = obj(
        "keyState" to when { absent -> "objectAbsent"; fieldPresent -> "present"; else -> "missingField" },
        "keyStateLabel" to when {
            absent -> "has no ${type.label} object"
            fieldPresent -> "has ${type.keyField}"
            else -> "lacks ${type.keyField}"
        },
        "keyField" to if (fieldPresent) type.keyField else null,
        "recordsAwaitingKey" to if (absent) null else unkeyed.size,
    ) + (outcome ?: emptyMap())
}

private fun Workflow.preparedOrgs(method: String): Pair<Org, Org>? {
    requirePhase(method, Phase.SELECTING)
    return synchronized(lock) {
        val source = (session.source as? OrgEndpoint)?.org
        val target = (session.target as? OrgEndpoint)?.org
        if (source != null && target != null) source to target else null
    }
}

/** The `orgPreparation` of a selecting state; [outcomes] (by object and side) and [created] key fields once applied. */
private fun report(source: Org, target: Org, outcomes: Map<Pair<String, Side>, Map<String, Any?>>?, created: Int = 0): Map<String, Any?> {
    val states = recordTypes.map { KeyState(source, it) to KeyState(target, it) }
    val all = states.flatMap { it.toList() }
    val fields = all.count { !it.absent && !it.fieldPresent }
    val records = all.filter { !it.absent }.sumOf { it.unkeyed.size }
    val hasWork = fields > 0 || records > 0
    val summary = when {
        outcomes != null -> "Created ${plural(created, "key field")} and keyed ${plural(outcomes.values.sumOf { it["recordsKeyed"] as? Int ?: 0 }, "record")}." +
            (if (hasWork) " Some work is left: see the failures below." else "")
        hasWork -> "${plural(fields, "key field")} to create and ${plural(records, "record")} to key."
        else -> ""
    }
    return obj(
        "sourceAlias" to source.alias,
        "targetAlias" to target.alias,
        "applied" to (outcomes != null),
        "hasWork" to hasWork,
        "summary" to summary,
        "objects" to states.mapIndexed { i, (src, tgt) ->
            obj(
                "apiName" to src.type.id,
                "displayName" to src.type.label,
                "loadOrder" to i + 1,
                "source" to src.json(outcomes?.get(src.type.id to Side.SOURCE)),
                "target" to tgt.json(outcomes?.get(tgt.type.id to Side.TARGET)),
            )
        },
    )
}

/** `workflow/inspectOrgPreparation`: each side's external key state per record object, in load order. */
fun Workflow.inspectOrgPreparation(p: Params): Reply {
    val orgs = preparedOrgs("inspectOrgPreparation")
    return launch("inspectOrgPreparation") { op ->
        if (orgs == null) {
            commit(op) { session.errorMessage = "Preparing orgs needs an org on both sides."; emit(session.selecting()) }
            return@launch
        }
        step(op) { session.errorMessage = null; emit(session.selecting(op)) }
        for (org in orgs.toList()) {
            progress(op, "inspectingOrgSchema", "Inspecting the schema of ${org.alias}", detail = org.alias)
            pause(op)
        }
        progress(op, "countingUnkeyedRecords", "Counting records without an external key")
        pause(op)
        commit(op) { emitPreparation(report(orgs.first, orgs.second, null)) }
    }
}

/** `workflow/applyOrgPreparation`: creates the missing key fields, fills the missing keys, and reports per side. */
fun Workflow.applyOrgPreparation(p: Params): Reply {
    val orgs = preparedOrgs("applyOrgPreparation")
    return launch("applyOrgPreparation") { op ->
        if (orgs == null) {
            commit(op) { session.errorMessage = "Preparing orgs needs an org on both sides."; emit(session.selecting()) }
            return@launch
        }
        step(op) { session.errorMessage = null; emit(session.selecting(op)) }
        val (source, target) = orgs
        val outcomes = LinkedHashMap<Pair<String, Side>, Map<String, Any?>>()
        var created = 0
        for (type in recordTypes) for ((side, org, other) in listOf(Triple(Side.SOURCE, source, target), Triple(Side.TARGET, target, source))) {
            val state = KeyState(org, type)
            outcomes[type.id to side] = when {
                state.absent || !state.hasWork -> obj("outcome" to "skipped")
                else -> try {
                    if (!state.fieldPresent) {
                        progress(op, "creatingExternalIdField", "Creating ${type.id}.${type.keyField} in ${org.alias}", detail = org.alias)
                        pause(op)
                        Files.createDirectories(state.fieldFile.parent)
                        state.fieldFile.writeText(keyField(type))
                        created++
                    }
                    progress(op, "fillingExternalId", "Filling in ${type.keyField} of ${type.label} in ${org.alias}", detail = type.label)
                    pause(op)
                    // A record takes the key of the record of the same name in the other org, else its own Id.
                    val keys = KeyState(other, type).records.mapNotNull { (_, r) ->
                        r.path(type.keyField).asText("").takeIf { it.isNotBlank() }?.let { r.path("Name").asText() to it }
                    }.toMap()
                    for ((file, record) in state.unkeyed) {
                        record.put(type.keyField, keys[record.path("Name").asText()] ?: record.path("Id").asText(file.name.removeSuffix(".json")))
                        file.writeText(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(record) + "\n")
                    }
                    Log.info("Prepared ${type.id} in ${org.alias}: ${state.unkeyed.size} records keyed")
                    obj("outcome" to "succeeded", "recordsKeyed" to state.unkeyed.size)
                } catch (e: java.io.IOException) {
                    obj("outcome" to "failed", "message" to (e.message ?: e.toString()))
                }
            }
        }
        commit(op) { emitPreparation(report(source, target, outcomes, created)) }
    }
}

/** The answer of an inspection or an application: a selecting state carrying it (once) and the keys' state. */
private fun Workflow.emitPreparation(report: Map<String, Any?>) {
    session.externalKeys = if (report["hasWork"] == true) "missing" else "present"
    session.errorMessage = null
    emit(session.selecting() + obj("orgPreparation" to report))
}

internal fun plural(count: Int, noun: String) = if (count == 1) "1 $noun" else "$count ${noun}s"

/** The metadata of an external key field: a unique text external ID. */
private fun keyField(type: MetadataType) = """
    <?xml version="1.0" encoding="UTF-8"?>
    <CustomField xmlns="http://soap.sforce.com/2006/04/metadata">
        <fullName>${type.keyField}</fullName>
        <label>External Key</label>
        <type>Text</type>
        <length>80</length>
        <externalId>true</externalId>
        <unique>true</unique>
    </CustomField>
""".trimIndent() + "\n"
