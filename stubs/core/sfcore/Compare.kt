// Part of the stand-in for sf-core-server: comparing components of two endpoints, and what each needs.
package sfcore

import com.fasterxml.jackson.databind.JsonNode
import org.w3c.dom.Element
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

data class Key(val type: String, val name: String) {
    fun json(): Map<String, Any?> = linkedMapOf("metadataType" to type, "name" to name)
    override fun toString() = "$type $name"
}

data class AttributeDifference(val displayName: String, val sourceValue: String?, val targetValue: String?)

/** One row of the Review table. */
data class Difference(
    val type: MetadataType,
    val name: String,
    val change: String,
    val summary: String,
    val attributes: List<AttributeDifference>,
    val dependencies: List<Key>,
    val unresolved: List<Pair<String, String>>,
    val bodyChanged: Boolean,
    val edited: Boolean,
    /** Set on rows the compare added because a selected component needs them. */
    val requiredBy: Key? = null,
) {
    val key get() = Key(type.id, name)
    private val deployable get() = change != "NO_CHANGE"

    fun json(): Map<String, Any?> = linkedMapOf(
        "metadataType" to type.id,
        "name" to name,
        "change" to change,
        "deployable" to deployable,
        "blockReason" to requiredBy?.let { "Added because $it needs it and the target lacks it" },
        "canDeployMetadata" to deployable,
        "canDeploy" to deployable,
        "canSyncPermissions" to type.permissionSubject,
        "summary" to summary,
        "attributeDifferences" to attributes.map {
            linkedMapOf("displayName" to it.displayName, "sourceValue" to it.sourceValue, "targetValue" to it.targetValue)
        },
        "dependencies" to dependencies.map { it.json() },
        "cascadeSelects" to emptyList<Any>(),
        "unresolvedDependencies" to unresolved.map { (reference, message) -> linkedMapOf("reference" to reference, "message" to message) },
        "opensTestScreen" to (type.isCode && deployable),
        "edited" to edited,
        "editable" to type.isCode,
        "bodyChanged" to bodyChanged,
        "metadataDeploy" to when {
            type.storage == Storage.RECORDS -> "RECORDS"
            !deployable && type.permissionSubject -> "PERMISSIONS_ONLY"
            else -> "FULL"
        },
    )
}

class CompareResult(val differences: List<Difference>, val warnings: List<String>)

/** Compares components of [source] with [target]; [layoutMode] "elements" lists layout differences item by item. */
class Comparer(private val source: Endpoint, private val target: Endpoint, private val layoutMode: String) {

    /** Rows for [selection] (all present in the source), plus rows for what they need and the target lacks. */
    fun compare(selection: List<Key>, edits: Map<Key, String>): CompareResult {
        val rows = LinkedHashMap<Key, Difference>()
        val warnings = mutableListOf<String>()
        val queue = ArrayDeque(selection.map { it to null as Key? })
        while (queue.isNotEmpty()) {
            val (key, requiredBy) = queue.removeFirst()
            if (key in rows) continue
            val row = difference(key, edits[key])?.copy(requiredBy = requiredBy) ?: continue
            rows[key] = row
            if (requiredBy != null) warnings += "$key was added to the review: $requiredBy needs it and ${target.label} lacks it."
            row.dependencies.filter { it !in rows }.forEach { queue.addLast(it to key) }
        }
        return CompareResult(rows.values.toList(), warnings)
    }

    /** One component's row, or null when the source lacks it. [edited] replaces the source body. */
    fun difference(key: Key, edited: String?): Difference? {
        val type = Catalog.type(key.type) ?: return null
        val src = source.store.read(type, key.name) ?: return null
        val tgt = target.store.read(type, key.name)
        val srcBody = edited ?: src.body
        val attributes = attributeDifferences(entries(type, src.metadata, srcBody), entries(type, tgt?.metadata, tgt?.body))
        val bodyChanged = type.isCode && (tgt == null || normalize(srcBody) != normalize(tgt.body))
        val change = when {
            tgt == null -> "ADD"
            attributes.isEmpty() && !bodyChanged -> "NO_CHANGE"
            else -> "UPDATE"
        }
        val (dependencies, unresolved) = resolve(needs(type, key.name, srcBody))
        val parts = mutableListOf<String>()
        if (edited != null) parts += "Edited body"
        parts += when (change) {
            "ADD" -> listOf(addSummary(type, srcBody, attributes))
            "NO_CHANGE" -> listOf("No differences")
            else -> listOfNotNull(
                if (bodyChanged) lineDelta(srcBody, tgt?.body).let { (plus, minus) -> "Body +$plus/-$minus lines" } else null,
                if (attributes.isEmpty()) null else describe(type, attributes),
            )
        }
        if (tgt != null && tgt.copies > 1) parts += "${tgt.copies} records in ${target.label} share the key ${key.name}"
        return Difference(type, key.name, change, parts.joinToString("; "), attributes, dependencies, unresolved, bodyChanged, edited != null)
    }

    private fun addSummary(type: MetadataType, body: String?, attributes: List<AttributeDifference>): String {
        fun value(name: String) = attributes.firstOrNull { it.displayName == name }?.sourceValue
        val detail = when {
            type.isCode -> "${body.orEmpty().trimEnd().lines().size} lines"
            type.id == "CustomField" -> value("type")?.let { t -> value("length")?.let { "$t($it)" } ?: value("precision")?.let { "$t($it, ${value("scale") ?: 0})" } ?: t }
            type.storage == Storage.RECORDS -> value("Name")
            else -> value("label")
        }
        return "New ${type.label}" + (detail?.let { ": $it" } ?: "")
    }

    private fun describe(type: MetadataType, attributes: List<AttributeDifference>): String {
        val noun = if (type.storage == Storage.RECORDS) "field" else "attribute"
        val names = attributes.take(3).joinToString(", ") { it.displayName } + if (attributes.size > 3) ", …" else ""
        return if (attributes.size == 1) "1 $noun differs: $names" else "${attributes.size} ${noun}s differ: $names"
    }

    private fun entries(type: MetadataType, metadata: String?, body: String?): Map<String, String> = when (type.storage) {
        Storage.CODE -> Xml.entries(metadata, leaves = false)
        Storage.XML -> Xml.entries(body, leaves = type.id == "Layout" && layoutMode == "elements")
        Storage.RECORDS -> recordEntries(body)
    }

    private fun attributeDifferences(src: Map<String, String>, tgt: Map<String, String>): List<AttributeDifference> =
        (src.keys + tgt.keys).filter { src[it] != tgt[it] }.map { AttributeDifference(it, src[it], tgt[it]) }

    /** Splits what a component needs into those the target lacks but the source has, and those neither has. */
    private fun resolve(needed: List<Key>): Pair<List<Key>, List<Pair<String, String>>> {
        val dependencies = mutableListOf<Key>()
        val unresolved = mutableListOf<Pair<String, String>>()
        for (key in needed.distinct()) {
            val type = Catalog.type(key.type) ?: continue
            if (target.store.has(type, key.name)) continue
            if (source.store.has(type, key.name)) dependencies += key
            else unresolved += key.name to "${type.label} ${key.name} is missing in ${source.label} and ${target.label}"
        }
        return dependencies to unresolved
    }

    /** What a component refers to: its object, the fields a layout or permission grants, classes its code calls… */
    private fun needs(type: MetadataType, name: String, body: String?): List<Key> {
        fun obj(apiName: String) = if (Catalog.isCustom(apiName)) listOf(Key("CustomObject", apiName)) else emptyList()
        fun field(qualified: String) = if (Catalog.isCustom(qualified)) listOf(Key("CustomField", qualified)) else emptyList()
        return when (type.id) {
            "CustomField" -> obj(name.substringBefore('.')) + Xml.values(body, "referenceTo").flatMap(::obj)
            "ApexClass", "ApexTrigger" -> {
                val code = body.orEmpty().replace(Regex("""//[^\n]*|/\*[\s\S]*?\*/|'(?:\\.|[^'\\])*'"""), " ")
                val tokens = Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(code).map { it.value.lowercase() }.toSet()
                fun referenced(typeId: String) = source.store.list(Catalog.type(typeId)!!)
                    .filter { it.name.lowercase() in tokens && !(typeId == type.id && it.name == name) }
                    .map { Key(typeId, it.name) }
                referenced("ApexClass") + referenced("CustomObject")
            }
            "Layout" -> {
                val objectName = name.substringBefore('-')
                obj(objectName) + Xml.values(body, "field").flatMap { field("$objectName.$it") }
            }
            "Profile", "PermissionSet" ->
                Xml.values(body, "field").flatMap(::field) +
                    Xml.values(body, "object").flatMap(::obj) +
                    Xml.values(body, "apexClass").map { Key("ApexClass", it) } +
                    Xml.values(body, "layout").map { Key("Layout", it) }
            else -> if (type.storage == Storage.RECORDS) recordReferences(body) else emptyList()
        }
    }

    private fun recordReferences(body: String?): List<Key> =
        readRecord(body)?.properties()?.mapNotNull { (_, value) -> reference(value) }?.toList() ?: emptyList()

    /** A relationship value `{"attributes": {"type": T}, "<key field of T>": key}` as the key of the record it names. */
    private fun reference(value: JsonNode): Key? {
        val type = Catalog.type(value.path("attributes").path("type").asText()) ?: return null
        val key = value.get(type.keyField)?.takeIf { it.isValueNode }?.asText() ?: return null
        return Key(type.id, key)
    }

    private fun recordEntries(body: String?): Map<String, String> {
        val record = readRecord(body) ?: return emptyMap()
        return record.properties().asSequence()
            .filter { (name, _) -> name != "attributes" && name != "Id" }
            .associate { (name, value) ->
                name to (reference(value)?.let { "${it.type} ${it.name}" } ?: if (value.isValueNode) value.asText() else value.toString())
            }
    }

    private fun readRecord(body: String?): JsonNode? =
        body?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }?.takeIf { it.isObject }

    private fun normalize(text: String?) = text.orEmpty().replace("\r\n", "\n").lines().joinToString("\n") { it.trimEnd() }.trim()

    /** Lines only in [source] and lines only in [target], by longest common subsequence. */
    private fun lineDelta(source: String?, target: String?): Pair<Int, Int> {
        val a = normalize(source).lines()
        val b = normalize(target).lines()
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
            lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        return (a.size - lcs[0][0]) to (b.size - lcs[0][0])
    }
}

/** Small reading helpers over Salesforce metadata XML. */
object Xml {
    /** Child elements that name a repeated block (`fieldPermissions[Account.Rating__c]`). */
    private val ID_TAGS = listOf("fullName", "field", "object", "apexClass", "apexPage", "tab", "recordType", "layout", "application", "name", "label")

    fun parse(text: String?): Element? {
        if (text.isNullOrBlank()) return null
        return runCatching {
            val factory = DocumentBuilderFactory.newInstance().apply {
                setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
                setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            }
            factory.newDocumentBuilder().parse(text.byteInputStream()).documentElement
        }.getOrNull()
    }

    /** Text of a direct child of the root element. */
    fun childText(text: String?, tag: String): String? =
        parse(text)?.let { root -> children(root).firstOrNull { it.tagName == tag }?.textContent?.trim() }

    /** Texts of all elements named [tag], at any depth. */
    fun values(text: String?, tag: String): List<String> {
        val root = parse(text) ?: return emptyList()
        val nodes = root.getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it).textContent.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * The comparable content of a document: one entry per leaf element, except that a block named by
     * a child (`fieldPermissions[Account.Rating__c]`) is one entry with its leaves joined, unless [leaves].
     */
    fun entries(text: String?, leaves: Boolean): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        parse(text)?.let { collect(it, "", leaves, out) }
        return out
    }

    private fun collect(parent: Element, prefix: String, leaves: Boolean, out: MutableMap<String, String>, skip: String? = null) {
        val elements = children(parent)
        val total = elements.groupingBy { it.tagName }.eachCount()
        val seen = HashMap<String, Int>()
        for (child in elements) {
            val tag = child.tagName
            val grandChildren = children(child)
            if (grandChildren.isEmpty()) {
                if (tag == skip) continue // already named in the block's key
                val key = prefix + tag
                val text = child.textContent.trim()
                out[key] = out[key]?.let { "$it, $text" } ?: text
                continue
            }
            val idChild = ID_TAGS.firstNotNullOfOrNull { id -> grandChildren.firstOrNull { it.tagName == id && children(it).isEmpty() } }
            val index = seen.merge(tag, 1, Int::plus)
            val path = prefix + tag + when {
                idChild != null -> "[${idChild.textContent.trim()}]"
                total.getValue(tag) > 1 -> "[$index]"
                else -> ""
            }
            if (leaves || idChild == null) {
                val before = out.size
                collect(child, "$path/", leaves, out, idChild?.tagName)
                if (out.size == before) out[path] = ""
            } else {
                val inner = LinkedHashMap<String, String>()
                collect(child, "", true, inner, idChild.tagName)
                out[path] = inner.entries.joinToString("; ") { "${it.key}: ${it.value}" }
            }
        }
    }

    private fun children(element: Element): List<Element> {
        val nodes = element.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }
}
