// Part of the stand-in for sf-core-server: what a deploy does to its target: each component's outcome, the FLS grants, the writes and the results.
package sfcore

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.atomic.AtomicInteger

/** One selected component as deployed: its text (an edited body where one was saved), and why it fails, if it does. */
class Outcome(val type: MetadataType, val name: String, val change: String, val text: ComponentText?) {
    val key get() = Key(type.id, name)
    var ok = true
    var message = ""

    fun fail(message: String) {
        ok = false
        this.message = message
    }
}

/** One FLS grant for a container: [flags] to write when [status] is UPDATED. */
class GrantChange(
    val container: ContainerChoice,
    val subject: String,
    val shape: Grants.Shape,
    val flags: Map<String, Boolean>,
    val status: String,
    val message: String,
)

/**
 * A deploy worked out against the target's current content: the outcome of each selected component and
 * the FLS grants. [apply] writes it (unless it only validates) and returns the Results summary; a
 * successful validation's plan is kept and applied again by a quick deploy.
 */
class DeployPlan private constructor(
    val id: String,
    private val run: DeployRun,
    private val mode: String,
    val outcomes: List<Outcome>,
    val grants: List<GrantChange>,
) {
    private val failures get() = outcomes.count { !it.ok }
    private val target get() = run.target.label
    val quickDeployable get() = mode == "VALIDATE_ONLY" && failures == 0 && run.tests.isNotEmpty()

    fun apply(quick: Boolean): Map<String, Any?> {
        val validate = mode == "VALIDATE_ONLY" && !quick
        // All or nothing (and a validation) saves nothing once one component fails; best effort saves the rest.
        val blocked = failures > 0 && mode != "BEST_EFFORT"
        val notSaved = "Not saved: the deploy is all or nothing and ${plural(failures, "component")} failed."
        val writing = outcomes.filter { it.ok }
        val granting = grants.filter { it.status == "UPDATED" }
        var writeError: String? = null
        if (!validate && !blocked && (writing.isNotEmpty() || granting.isNotEmpty())) {
            try {
                run.target.update("Deploy $id from ${run.source.label}: ${plural(writing.size, "component")}") { write(writing, granting) }
            } catch (e: Exception) {
                Log.error("Deploy $id could not write to $target", e)
                writeError = "Could not write to $target: ${e.message ?: e}"
            }
        }
        val fieldResults = outcomes.map { o ->
            val (status, message) = when {
                !o.ok -> "FAILED" to o.message
                validate && blocked -> "SUCCEEDED" to "Passed its checks; the validation fails as a whole."
                blocked -> "NOT_ATTEMPTED" to notSaved
                writeError != null -> "FAILED" to writeError
                validate -> "SUCCEEDED" to (if (o.change == "ADD") "Would be created in $target." else "Would be updated in $target.")
                else -> "SUCCEEDED" to (if (o.change == "ADD") "Created in $target." else "Updated in $target.") +
                    (if (o.key in run.review.edits) " Deployed the edited body." else "")
            }
            obj("metadataType" to o.type.id, "name" to o.name, "operation" to o.change, "status" to status, "message" to message)
        }
        val flsResults = grants.map { g ->
            val (status, message) = when {
                g.status != "UPDATED" -> g.status to g.message
                blocked -> "NOT_ATTEMPTED" to notSaved
                writeError != null -> "FAILED" to writeError
                !g.container.existing -> "UPDATED" to if (validate) "Would create ${g.container.name} in $target." else "Created ${g.container.name} in $target."
                else -> "UPDATED" to ""
            }
            obj(
                "container" to g.container.name, "containerLabel" to g.container.label, "kind" to g.container.kind,
                "permission" to g.shape.permission, "name" to g.subject, "grant" to Grants.text(g.shape, g.flags),
                "status" to status, "message" to message,
            )
        }
        // The listed tests are only counted as run and the summary's failed count is fixed at 0,
        // because this stub executes no Apex; a real Salesforce deploy runs the specified Apex
        // tests and reports any failures.
        val testsRun = if (blocked) 0 else run.tests.size
        val details = buildList {
            add("${if (quick) "Quick deploy of validation" else if (validate) "Validation" else "Deploy"} $id: ${run.source.label} → $target, " +
                "${if (quick) "ALL_OR_NOTHING" else mode}, ${plural(outcomes.size, "component")}")
            fieldResults.forEach { add("${it["status"]} ${it["operation"]} ${it["metadataType"]} ${it["name"]}: ${it["message"]}".trimEnd(' ', ':')) }
            flsResults.forEach { add("FLS ${it["status"]} ${it["kind"]} ${it["container"]} ${it["permission"]} ${it["name"]} ${it["grant"]} ${it["message"]}".trimEnd()) }
            if (run.tests.isNotEmpty() && !quick) {
                add("Apex tests counted as run: $testsRun (${run.tests.joinToString(", ")}). The stand-in core runs no Apex: no test was executed.")
            }
            add(
                when {
                    validate -> "Nothing was written to $target (validation${if (failures > 0) ", ${plural(failures, "failure")}" else ""})."
                    blocked -> "Nothing was written to $target: ${plural(failures, "component")} failed."
                    writeError != null -> writeError
                    else -> "Written to $target: ${plural(writing.size, "component")}, ${plural(granting.size, "grant")}."
                },
            )
        }
        return obj(
            "fieldResults" to fieldResults,
            "flsResults" to flsResults,
            "sanitizedDetails" to details.joinToString("\n"),
            "deployMode" to if (quick) "ALL_OR_NOTHING" else mode,
            "testsSummary" to if (run.tests.isNotEmpty() && !quick) obj("run" to testsRun, "failed" to 0) else null,
            "quickDeployAvailable" to (!quick && quickDeployable),
            "quickDeploy" to quick,
        )
    }

    /** Writes through the target's store, inside [Endpoint.update]. */
    private fun write(outcomes: List<Outcome>, grants: List<GrantChange>) {
        val store = run.target.store
        for (o in outcomes) {
            val text = checkNotNull(o.text)
            if (o.type.storage == Storage.RECORDS) upsert(store, o.type, o.name, text.body.orEmpty()) else store.write(o.type, o.name, text)
        }
        grants.groupBy { it.container }.forEach { (container, changes) ->
            var xml = store.read(container.type, container.name)?.body
                ?: Grants.newContainer(run.source.store.read(container.type, container.name)?.body, container)
            changes.forEach { xml = Grants.write(xml, it.shape, it.subject, it.flags) }
            store.write(container.type, container.name, ComponentText(xml, null))
        }
    }

    /** Inserts or updates the record with external key [key]: the target's record keeps its Id, a new one gets one. */
    private fun upsert(store: ComponentStore, type: MetadataType, key: String, body: String) {
        val record = Json.mapper.readTree(body) as ObjectNode
        val existing = store.records(type).firstOrNull { it.key == key }
        // A new record's Id is made up here from the source Id's prefix and the target's name,
        // whereas Salesforce assigns the Id itself when it inserts the record.
        val id = existing?.id ?: newRecordId(store, type, record.path("Id").asText())
        record.put("Id", id)
        store.writeRecord(type, id, Json.mapper.writer(PRINTER).writeValueAsString(record) + "\n")
    }

    /** An Id like the source's, marked D (deployed) with the target's name: `01t5j0000UATD01AAA`. */
    private fun newRecordId(store: ComponentStore, type: MetadataType, sourceId: String): String {
        val prefix = sourceId.take(3).ifEmpty { "a00" }
        val tag = target.filter { it.isLetterOrDigit() }.uppercase().take(3).padEnd(3, 'X')
        val taken = store.records(type).map { it.id }.toSet()
        return (1..999).map { "${prefix}5j0000${tag}D${it.toString().padStart(2, '0')}AAA".take(18) }.first { it !in taken }
    }

    companion object {
        private val deployIds = AtomicInteger(1)
        private val PRINTER = DefaultPrettyPrinter(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))


        /** Works the deploy of [run] out against the target as it is now. */
        fun make(run: DeployRun): DeployPlan {
            val comparer = Comparer(run.source, run.target, run.review.layoutMode)
            val needs = HashMap<Key, List<Key>>()
            val outcomes = run.rows.filter { it.change != "NO_CHANGE" }.map { row ->
                val edited = run.review.edits[row.key]
                val text = run.source.store.read(row.type, row.name)?.let { if (edited != null) it.copy(body = edited) else it }
                val fresh = comparer.difference(row.key, edited)
                Outcome(row.type, row.name, row.change, text).also { o ->
                    needs[o.key] = fresh?.dependencies.orEmpty()
                    val problem = when {
                        fresh == null || text == null -> "${row.name} is no longer in ${run.source.label}."
                        fresh.unresolved.isNotEmpty() -> fresh.unresolved.joinToString(" ") { it.second + "." }
                        row.type.storage == Storage.RECORDS -> recordProblem(run, row.type, row.name, text.body)
                        else -> null
                    }
                    problem?.let(o::fail)
                }
            }
            // A component fails when something it needs is neither in the target nor deployed with it.
            val byKey = outcomes.associateBy { it.key }
            do {
                var changed = false
                for (o in outcomes.filter { it.ok }) {
                    val missing = needs.getValue(o.key).firstOrNull { byKey[it]?.ok != true } ?: continue
                    val named = "${Catalog.type(missing.type)?.label ?: missing.type} ${missing.name}"
                    o.fail(if (missing in byKey) "Needs $named, which failed." else "Needs $named, which ${run.target.label} lacks and this deployment does not include.")
                    changed = true
                }
            } while (changed)
            val tag = run.target.label.filter { it.isLetterOrDigit() }.uppercase().take(3).padEnd(3, 'X')
            val id = "0Af5j0000${tag}${deployIds.getAndIncrement().toString().padStart(3, '0')}AAA".take(18)
            return DeployPlan(id, run, run.deployMode, outcomes, grants(run, byKey))
        }

        private fun recordProblem(run: DeployRun, type: MetadataType, key: String, body: String?): String? {
            val record = body?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
            if (record?.get(type.keyField)?.takeIf { it.isValueNode && !it.isNull } == null) {
                return "$key has no ${type.keyField} value, so it can't be matched in ${run.target.label}: prepare the orgs first."
            }
            val matches = run.target.store.records(type).count { it.key == key }
            return if (matches > 1) "$matches records in ${run.target.label} share ${type.keyField} $key: an upsert can't choose one." else null
        }

        /** The FLS grant of each chosen container for each selected component that takes permissions. */
        private fun grants(run: DeployRun, outcomes: Map<Key, Outcome>): List<GrantChange> {
            if (run.flsMode == "NONE") return emptyList()
            return run.chosenContainers.flatMap { container ->
                val sourceText = run.source.store.read(container.type, container.name)?.body
                val targetText = run.target.store.read(container.type, container.name)?.body
                run.rows.mapNotNull { row ->
                    val shape = Grants.shape(row.type) ?: return@mapNotNull null
                    val granted = Grants.read(sourceText, shape, row.name)
                    val now = Grants.read(targetText, shape, row.name) ?: Grants.none(shape)
                    // ADDITIVE only adds access; ALL makes the target's access the source's.
                    val flags = if (run.flsMode == "ADDITIVE") granted?.let { Grants.union(now, it) } else granted ?: Grants.none(shape)
                    val (status, message) = when {
                        outcomes[row.key]?.ok == false -> "NOT_ATTEMPTED" to "${row.name} is not deployed."
                        flags == null -> "SKIPPED" to "${container.label} grants no access to ${row.name} in ${run.source.label}."
                        flags == now -> "SKIPPED" to if (container.existing) "${run.target.label} already has this access." else "Nothing to grant."
                        else -> "UPDATED" to ""
                    }
                    GrantChange(container, row.name, shape, flags ?: now, status, message)
                }
            }
        }
    }
}

/** Field, object and Apex class access as profiles and permission sets hold it. */
object Grants {
    class Shape(val permission: String, val tag: String, val nameTag: String, val flags: List<String>, val labels: List<String>)

    private val FIELD = Shape("FIELD", "fieldPermissions", "field", listOf("readable", "editable"), listOf("read", "edit"))
    private val OBJECT = Shape(
        "OBJECT", "objectPermissions", "object",
        listOf("allowRead", "allowCreate", "allowEdit", "allowDelete", "viewAllRecords", "modifyAllRecords"),
        listOf("read", "create", "edit", "delete", "view all", "modify all"),
    )
    private val CLASS = Shape("APEX_CLASS", "classAccesses", "apexClass", listOf("enabled"), listOf("enabled"))
    private val LEAF = Regex("""<(\w+)>\s*([^<]*?)\s*</\1>""")
    private val ELEMENT_LINE = Regex("""\n([ \t]+)<([A-Za-z]+)[ >/]""")

    fun shape(type: MetadataType): Shape? = when (type.id) {
        "CustomField" -> FIELD
        "CustomObject" -> OBJECT
        "ApexClass" -> CLASS
        else -> null
    }

    fun none(shape: Shape) = shape.flags.associateWith { false }

    fun union(a: Map<String, Boolean>, b: Map<String, Boolean>) = a.mapValues { (flag, on) -> on || b[flag] == true }

    fun text(shape: Shape, flags: Map<String, Boolean>): String =
        shape.flags.zip(shape.labels).filter { flags[it.first] == true }.joinToString("/") { it.second }.ifEmpty { "none" }

    private fun blocks(xml: String, shape: Shape) = Regex("<${shape.tag}>(.*?)</${shape.tag}>", RegexOption.DOT_MATCHES_ALL).findAll(xml)

    private fun leaves(block: String) = LEAF.findAll(block).associate { it.groupValues[1] to it.groupValues[2] }

    private fun find(xml: String, shape: Shape, subject: String) = blocks(xml, shape).firstOrNull { leaves(it.groupValues[1])[shape.nameTag] == subject }

    /** The access [xml] grants on [subject]; null when it grants none. */
    fun read(xml: String?, shape: Shape, subject: String): Map<String, Boolean>? {
        val block = xml?.let { find(it, shape, subject) } ?: return null
        val values = leaves(block.groupValues[1])
        return shape.flags.associateWith { values[it] == "true" }.takeIf { flags -> flags.values.any { it } }
    }

    /** [xml] with the entry for [subject] set to [flags]: replaced in place, or added beside its kind (Salesforce's alphabetical order). */
    fun write(xml: String, shape: Shape, subject: String, flags: Map<String, Boolean>): String {
        val leaves = shape.flags.map { it to flags[it].toString() } + (shape.nameTag to subject)
        val block = "<${shape.tag}>" + leaves.sortedBy { it.first }.joinToString("") { (tag, value) -> "<$tag>${escape(value)}</$tag>" } + "</${shape.tag}>"
        find(xml, shape, subject)?.let { return xml.replaceRange(it.range, block) }
        val elements = ELEMENT_LINE.findAll(xml).toList()
        val indent = elements.minByOrNull { it.groupValues[1].length }?.groupValues?.get(1) ?: "    "
        val last = blocks(xml, shape).lastOrNull()
        val at = last?.let { it.range.last + 1 }
            ?: elements.firstOrNull { it.groupValues[1] == indent && it.groupValues[2] > shape.tag }?.range?.first
            ?: xml.lastIndexOf("\n</")
        return xml.substring(0, at) + "\n" + indent + block + xml.substring(at)
    }

    /** A new permission set for the grants, named and labelled as the source's. */
    fun newContainer(source: String?, container: ContainerChoice): String {
        val namespace = Regex("""xmlns="([^"]*)"""").find(source.orEmpty())?.groupValues?.get(1) ?: "http://soap.sforce.com/2006/04/metadata"
        val root = container.type.id
        return """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<$root xmlns="$namespace">
            |    <hasActivationRequired>false</hasActivationRequired>
            |    <label>${escape(Xml.childText(source, "label") ?: container.name)}</label>
            |</$root>
            |""".trimMargin()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
