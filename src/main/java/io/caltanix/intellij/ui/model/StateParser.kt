/*
 * Turns a JSON tree describing a workflow screen into a typed WorkflowState, picking the variant
 * from the "kind" text field and filling its constructor from typed field readers. Each reader
 * returns a value, returns a default for an absent or null optional field, or throws
 * StateParseException naming the field, so a malformed or unknown payload fails the whole parse
 * instead of yielding a partial state. Nested structures such as endpoints, differences,
 * deployment summaries and org preparation are read by extension helpers built on the same
 * primitives (text, bool, long, array). The object keeps no state between calls.
 */
package io.caltanix.intellij.ui.model

import com.fasterxml.jackson.databind.JsonNode

/**
 * parse is the only non-private member; every other function here is a reader that parse reaches
 * directly or through another reader.
 */
object StateParser {
    /**
     * Constructor arguments are positional, so each list must keep the constructor's parameter
     * order. ReturningToSelection reads the first eight fields that Selecting reads, in the same
     * order. A missing or non-text "kind" throws from text before the when is reached.
     */
    fun parse(state: JsonNode): WorkflowState = when (val kind = state.text("kind")) {
        "loadingOrgs" -> WorkflowState.LoadingOrgs
        "loadingComponents" -> WorkflowState.LoadingComponents(
            orgs(state, "orgs"),
            state.requiredEndpoint("source", "loadingComponents requires a source org"),
            state.optionalEndpoint("target"),
        )

        "selecting" -> WorkflowState.Selecting(
            orgs(state, "orgs"),
            state.optionalEndpoint("source"),
            state.optionalEndpoint("target"),
            state.metadataTypes(),
            state.metadataCategories(),
            state.text("currentType"),
            state.objects("components"),
            state.manifest(),
            state.optionalText("errorMessage"),
            state.importSummary(),
            state.orgPreparation(),
            state.externalKeys(),
            state.activeOperation(),
        )

        "comparing" -> WorkflowState.Comparing(
            state.requiredEndpoint("source", "comparing requires a source org"),
            state.requiredEndpoint("target", "comparing requires a target org"),
            state.manifest(),
        )

        "reviewing" -> WorkflowState.Reviewing(
            state.long("sessionId"),
            state.text("sourceAlias"),
            state.text("targetAlias"),
            state.targetEndpoint(),
            state.differences(),
            state.optionalText("errorMessage"),
            state.optionalStrings("dependencyWarnings"),
            state.activeOperation(),
            state.scenarioPreselection(),
            state.targetAllowsBestEffort(),
            state.selectionRequiresBestEffort(),
        )

        "selectingTests" -> WorkflowState.SelectingTests(
            state.long("sessionId"),
            state.text("sourceAlias"),
            state.text("targetAlias"),
            state.targetEndpoint(),
            state.flsMode(),
            state.long("selectedCount").toInt(),
            state.array("candidates").map {
                // origin is matched against the enum constant names exactly, so it must arrive
                // spelled as the constant.
                ApexTestCandidate(it.text("name"), it.enum("origin"), it.bool("preselected"))
            },
            state.activeOperation(),
            state.scenarioDeployMode(),
            state.targetAllowsBestEffort(),
            state.selectionRequiresBestEffort(),
            state.selectionCarriesPermissionSubjects(),
        )

        "selectingFlsContainers" -> WorkflowState.SelectingFlsContainers(
            state.long("sessionId"),
            state.text("sourceAlias"),
            state.text("targetAlias"),
            state.targetEndpoint(),
            state.componentKeys("selected"),
            state.flsMode(),
            state.array("containers").map {
                // selectable is read first because it is also the fallback for preselected: with
                // no "preselected" field, selectable true gives preselected true and selectable
                // false gives false.
                val selectable = it.bool("selectable")
                FlsContainerChoice(
                    it.enum("kind"), it.text("apiName"), it.text("label"),
                    it.enum("presence"), selectable,
                    it.optionalBoolOrDefault("preselected", selectable),
                    it.optionalText("blockReason"),
                )
            },
            state.optionalStrings("scenarioUnmatchedContainers"),
            state.scenarioDeployMode(),
            state.targetAllowsBestEffort(),
            state.selectionRequiresBestEffort(),
        )

        "deploying" -> WorkflowState.Deploying(
            state.long("sessionId"),
            state.text("sourceAlias"),
            state.text("targetAlias"),
            state.componentKeys("selected"),
            state.flsMode(),
            state.deployMode(),
        )

        "targetHealth" -> WorkflowState.TargetHealth(
            state.long("sessionId"),
            state.text("sourceAlias"),
            state.text("targetAlias"),
            state.targetEndpoint(),
            state.componentKeys("selected"),
            state.flsMode(),
            state.deployMode(),
            state.array("findings").map {
                // Here "bundles" may be absent (it becomes an empty list), but "recordIds" must be
                // present as an array of text. index is read as a Long and then narrowed to Int.
                TargetHealthFinding(
                    it.long("index").toInt(),
                    it.targetHealthFindingKind(),
                    it.text("object"),
                    it.text("label"),
                    it.optionalStrings("bundles"),
                    it.text("problem"),
                    it.text("fix"),
                    it.bool("fixable"),
                    it.requiredStrings("recordIds"),
                )
            },
            state.long("dependents").toInt(),
            state.bool("fixable"),
            state.optionalStrings("fixRefusals"),
            state.optionalText("targetBaseUrl"),
            state.targetAllowsBestEffort(),
            state.selectionRequiresBestEffort(),
            state.activeOperation(),
        )

        "quickDeploying" -> WorkflowState.QuickDeploying(
            state.text("targetAlias"),
        )

        "results" -> WorkflowState.Results(state.field("summary").summary())
        "returningToSelection" -> WorkflowState.ReturningToSelection(
            orgs(state, "orgs"),
            state.optionalEndpoint("source"),
            state.optionalEndpoint("target"),
            state.metadataTypes(),
            state.metadataCategories(),
            state.text("currentType"),
            state.objects("components"),
            state.manifest(),
        )

        "error" -> WorkflowState.Error(state.text("message"), state.optionalText("details"))
        else -> throw StateParseException("Unknown workflow state kind: $kind")
    }

    /**
     * Each element must carry text alias, username and orgId, or the whole list fails.
     */
    private fun orgs(node: JsonNode, name: String): List<OrgAlias> = node.array(name).map(::org)
    /**
     * An absent field and JSON null both give null; any other value is still fully validated by
     * endpoint and can throw.
     */
    private fun JsonNode.optionalEndpoint(name: String): DeployEndpoint? =
        get(name)?.takeUnless { it.isNull }?.endpoint()
    /**
     * Gives the caller's message instead of a field-specific one when the endpoint is absent or
     * null.
     */
    private fun JsonNode.requiredEndpoint(name: String, message: String): DeployEndpoint =
        optionalEndpoint(name) ?: throw StateParseException(message)

    // Without a target object, falls back to an org endpoint known only by its alias.
    private fun JsonNode.targetEndpoint(): DeployEndpoint =
        optionalEndpoint("target") ?: DeployEndpoint.Org(OrgAlias(text("targetAlias"), "", ""))

    /**
     * A missing or non-text "kind" counts as "org", so a bare object with only alias, username and
     * orgId parses as an org endpoint. "git" needs a text path and a branch object.
     */
    private fun JsonNode.endpoint(): DeployEndpoint = when (val kind = get("kind")?.takeIf { it.isTextual }?.asText() ?: "org") {
        "org" -> DeployEndpoint.Org(org(this))
        "git" -> DeployEndpoint.Git(text("path"), field("branch").branchRef())
        else -> throw StateParseException("Unknown endpoint kind: $kind")
    }

    /**
     * Only the exact text "remote" gives REMOTE; any other value, or none, gives LOCAL. isCurrent
     * and create fall back to false when absent and are read through asBoolean without the strict
     * boolean check that bool applies.
     */
    private fun JsonNode.branchRef(): GitBranchRef = GitBranchRef(
        text("name"),
        if (get("kind")?.asText() == "remote") GitBranchKind.REMOTE else GitBranchKind.LOCAL,
        get("isCurrent")?.asBoolean() ?: false,
        get("create")?.asBoolean() ?: false,
        optionalText("base"),
    )
    /**
     * If deployMode is absent or null the mode falls back to BEST_EFFORT; otherwise the text must
     * name a DeployMode constant exactly.
     */
    private fun JsonNode.deployMode(): DeployMode {
        val value = optionalText("deployMode")
        return if (value != null) value.enum() else DeployMode.BEST_EFFORT
    }
    /**
     * A present value must be an object, and inside it "selected" is a required array. The two
     * modes and "unmatched" may be missing, giving null and an empty list.
     */
    private fun JsonNode.scenarioPreselection(): ScenarioPreselection? {
        val node = get("scenarioPreselection")
        if (node == null || node.isNull) return null
        if (!node.isObject) throw StateParseException("Field 'scenarioPreselection' is not an object")
        return ScenarioPreselection(
            node.componentKeys("selected"),
            node.optionalText("flsMode")?.enum<FlsMode>(),
            node.optionalText("deployMode")?.enum<DeployMode>(),
            node.optionalStrings("unmatched"),
        )
    }
    /**
     * If metadataDeploy is absent or null the scope is FULL; any other value must be text naming a
     * MetadataDeployScope constant.
     */
    private fun JsonNode.metadataDeploy(): MetadataDeployScope {
        val node = get("metadataDeploy") ?: return MetadataDeployScope.FULL
        if (node.isNull) return MetadataDeployScope.FULL
        if (!node.isTextual) throw StateParseException("Field 'metadataDeploy' must be text")
        return node.asText().enum<MetadataDeployScope>()
    }
    /**
     * Gives null, not BEST_EFFORT, when absent, unlike deployMode.
     */
    private fun JsonNode.scenarioDeployMode(): DeployMode? = optionalText("scenarioDeployMode")?.enum<DeployMode>()
    /**
     * If this flag is absent or null it falls back to true; a non-boolean such as the text "true"
     * throws.
     */
    private fun JsonNode.targetAllowsBestEffort(): Boolean {
        val node = get("targetAllowsBestEffort") ?: return true
        if (node.isNull) return true
        if (!node.isBoolean) throw StateParseException("Field 'targetAllowsBestEffort' must be boolean")
        return node.asBoolean()
    }

    /**
     * This flag's fallback is false, the opposite of targetAllowsBestEffort.
     */
    private fun JsonNode.selectionRequiresBestEffort(): Boolean {
        val node = get("selectionRequiresBestEffort") ?: return false
        if (node.isNull) return false
        if (!node.isBoolean) throw StateParseException("Field 'selectionRequiresBestEffort' must be boolean")
        return node.asBoolean()
    }

    /**
     * When absent or null this reads as true.
     */
    private fun JsonNode.selectionCarriesPermissionSubjects(): Boolean {
        val node = get("selectionCarriesPermissionSubjects") ?: return true
        if (node.isNull) return true
        if (!node.isBoolean) throw StateParseException("Field 'selectionCarriesPermissionSubjects' must be boolean")
        return node.asBoolean()
    }

    /**
     * Generic form of the flag readers above, with the fallback supplied by the caller.
     */
    private fun JsonNode.optionalBoolOrDefault(name: String, default: Boolean): Boolean {
        val node = get(name) ?: return default
        if (node.isNull) return default
        if (!node.isBoolean) throw StateParseException("Field '$name' must be boolean")
        return node.asBoolean()
    }
    /**
     * Wire values are mapped by hand to constants, so "missingCatalog" becomes MISSING_CATALOG,
     * whereas the generic enum reader would need the constant name itself.
     */
    private fun JsonNode.targetHealthFindingKind(): TargetHealthFindingKind = when (val value = text("kind")) {
        "missingCatalog" -> TargetHealthFindingKind.MISSING_CATALOG
        "unfixable" -> TargetHealthFindingKind.UNFIXABLE
        "duplicate" -> TargetHealthFindingKind.DUPLICATE
        else -> throw StateParseException("Invalid TargetHealthFindingKind value: $value")
    }
    /**
     * All three fields are required text; targetEndpoint builds an OrgAlias with empty username
     * and orgId instead of calling this.
     */
    private fun org(node: JsonNode) = OrgAlias(node.text("alias"), node.text("username"), node.text("orgId"))
    /**
     * Each element needs text apiName and label.
     */
    private fun JsonNode.objects(name: String) = array(name).map {
        SalesforceObject(it.text("apiName"), it.text("label"))
    }
    /**
     * Required, unlike deployMode, which has a fallback.
     */
    private fun JsonNode.flsMode(): FlsMode = text("flsMode").enum()
    /**
     * Builds one FieldDifference per element of the required "differences" array; fields are read
     * into locals first and then passed positionally.
     */
    private fun JsonNode.differences() = array("differences").map {
        val key = it.componentKey()
        val change: ChangeKind = it.enum("change")
        val deployable = it.bool("deployable")
        val blockReason = it.optionalText("blockReason")
        val canDeployMetadata = it.bool("canDeployMetadata")
        // canDeploy falls back to the canDeployMetadata value, so an element without "canDeploy"
        // and with canDeployMetadata false yields canDeploy false.
        val canDeploy = it.optionalBoolOrDefault("canDeploy", it.bool("canDeployMetadata"))
        val canSyncPermissions = it.bool("canSyncPermissions")
        val summary = it.text("summary")
        val attributeDifferences = it.array("attributeDifferences").map { diff ->
            AttributeDifference(
                diff.text("displayName"),
                diff.optionalText("sourceValue"),
                diff.optionalText("targetValue"),
            )
        }
        // Kept as lists, not sets, so repeated keys and their order survive, unlike componentKeys.
        val dependencies = it.optionalComponentKeys("dependencies")
        val cascadeSelects = it.optionalComponentKeys("cascadeSelects")
        // opensTestScreen, edited and bodyChanged read as false when absent or null.
        val opensTestScreen = it.optionalBool("opensTestScreen")
        val edited = it.optionalBool("edited")
        val editable = it.bool("editable")
        val bodyChanged = it.optionalBool("bodyChanged")
        // Scope is read per difference element, falling back to FULL.
        val metadataDeploy = it.metadataDeploy()
        // Optional: missing or null gives an empty list, but each present element needs text
        // reference and message.
        val unresolvedDependencies = it.optionalArray("unresolvedDependencies").map { unresolved ->
            UnresolvedDependency(
                unresolved.text("reference"),
                unresolved.text("message"),
            )
        }
        // Argument order must match the FieldDifference constructor, which differs from the order
        // the locals were read in.
        FieldDifference(
            key,
            change,
            deployable,
            blockReason,
            canDeployMetadata,
            canDeploy,
            canSyncPermissions,
            summary,
            attributeDifferences,
            dependencies,
            cascadeSelects,
            unresolvedDependencies,
            opensTestScreen,
            edited,
            editable,
            bodyChanged,
            metadataDeploy,
        )
    }

    /**
     * fieldResults, flsResults and sanitizedDetails are required; deployMode falls back to
     * BEST_EFFORT, testsSummary may be null, and both quick-deploy flags fall back to false.
     */
    private fun JsonNode.summary() = DeploymentSummary(
        array("fieldResults").map {
            FieldDeploymentResult(
                it.componentKey(),
                it.enum("operation"),
                it.enum("status"),
                it.text("message"),
            )
        },
        array("flsResults").map {
            // Each of kind, permission and status must name a constant of its enum exactly;
            // container, name and grant stay plain text.
            FlsResult(
                it.text("container"),
                it.text("containerLabel"),
                it.enum("kind"),
                it.enum("permission"),
                it.text("name"),
                it.text("grant"),
                it.enum("status"),
                it.text("message"),
            )
        },
        text("sanitizedDetails"),
        deployMode(),
        testsSummary(),
        optionalBool("quickDeployAvailable"),
        optionalBool("quickDeploy"),
    )

    /**
     * Absent or null gives null; a present value must be an object with numeric run and failed.
     */
    private fun JsonNode.testsSummary(): TestsSummary? {
        val node = get("testsSummary") ?: return null
        if (node.isNull) return null
        if (!node.isObject) throw StateParseException("Field 'testsSummary' is not an object")
        // Long.toInt keeps only the low 32 bits, so a count of 4294967297 would become 1.
        return TestsSummary(node.long("run").toInt(), node.long("failed").toInt())
    }

    /**
     * Absent or null means no summary; a present one needs a numeric "imported" and a "warnings"
     * array of text.
     */
    private fun JsonNode.importSummary(): ImportSummary? {
        val node = get("importSummary") ?: return null
        if (node.isNull) return null
        if (!node.isObject) throw StateParseException("Field 'importSummary' is not an object")
        val imported = node.long("imported").toInt()
        val warnings = node.array("warnings").map {
            // A non-text warning such as a number fails the whole parse rather than being
            // converted.
            if (!it.isTextual) throw StateParseException("Field 'warnings' must contain only text elements")
            it.asText()
        }
        return ImportSummary(imported, warnings)
    }

    /**
     * Absent or null gives null; a present value must be an object carrying both aliases, two
     * booleans, a summary and an "objects" array.
     */
    private fun JsonNode.orgPreparation(): OrgPreparation? {
        val node = get("orgPreparation") ?: return null
        if (node.isNull) return null
        if (!node.isObject) throw StateParseException("Field 'orgPreparation' is not an object")
        return OrgPreparation(
            node.text("sourceAlias"),
            node.text("targetAlias"),
            node.bool("applied"),
            node.bool("hasWork"),
            node.text("summary"),
            node.array("objects").map {
                // Checked explicitly so a non-object element reports this message instead of a
                // missing-field error from text.
                if (!it.isObject) throw StateParseException("Field 'objects' must contain objects")
                OrgPreparationObject(
                    it.text("apiName"),
                    it.text("displayName"),
                    it.long("loadOrder").toInt(),
                    it.field("source").orgPreparationSide(),
                    it.field("target").orgPreparationSide(),
                )
            },
        )
    }

    /**
     * keyState and keyStateLabel are required; the remaining fields are optional and become null
     * when absent.
     */
    private fun JsonNode.orgPreparationSide(): OrgPreparationSide {
        if (!isObject) throw StateParseException("A preparation side is not an object")
        return OrgPreparationSide(
            text("keyState"),
            text("keyStateLabel"),
            optionalText("keyField"),
            optionalLong("recordsAwaitingKey")?.toInt(),
            optionalText("outcome"),
            optionalLong("recordsKeyed")?.toInt(),
            optionalText("message"),
        )
    }

    /**
     * Accepts any JSON number; asLong truncates a fractional value, so 2.7 becomes 2.
     */
    private fun JsonNode.optionalLong(name: String): Long? {
        val value = get(name) ?: return null
        if (value.isNull) return null
        if (!value.isNumber) throw StateParseException("Field '$name' must be a number")
        return value.asLong()
    }
    /**
     * Both parts are required text; parse fails on the first key missing either.
     */
    private fun JsonNode.componentKey() = ComponentKey(text("metadataType"), text("name"))
    /**
     * The linked set keeps first-seen order and drops any key equal to an earlier one.
     */
    private fun JsonNode.componentKeys(name: String): Set<ComponentKey> =
        array(name).mapTo(linkedSetOf()) { it.componentKey() }
    /**
     * Each option needs text id, label and category.
     */
    private fun JsonNode.metadataTypes() = array("metadataTypes").map {
        MetadataTypeOption(it.text("id"), it.text("label"), it.text("category"))
    }

    /**
     * records must be a real JSON boolean, not text.
     */
    private fun JsonNode.metadataCategories() = array("metadataCategories").map {
        MetadataCategoryOption(it.text("id"), it.text("label"), it.bool("records"))
    }

    /**
     * Absent or null gives null; any text other than the four listed values throws rather than
     * being ignored.
     */
    private fun JsonNode.externalKeys(): ExternalKeysState? {
        val node = get("externalKeys") ?: return null
        if (node.isNull) return null
        if (!node.isTextual) throw StateParseException("Field 'externalKeys' is not a string")
        return when (val value = node.asText()) {
            "unavailable" -> ExternalKeysState.UNAVAILABLE
            "present" -> ExternalKeysState.PRESENT
            "missing" -> ExternalKeysState.MISSING
            "checking" -> ExternalKeysState.CHECKING
            else -> throw StateParseException("Unknown externalKeys value '$value'")
        }
    }

    /**
     * Required object whose every field name maps to a set of text values, keeping key order. For
     * example {"ApexClass":["A","A","B"]} gives ApexClass to {A, B}.
     */
    private fun JsonNode.manifest(): Map<String, Set<String>> {
        val node = get("manifest") ?: throw StateParseException("Missing object field 'manifest'")
        if (!node.isObject) throw StateParseException("Field 'manifest' is not an object")
        val result = linkedMapOf<String, Set<String>>()
        node.fieldNames().forEach { result[it] = node.strings(it) }
        return result
    }
    /**
     * Returns a list, so unlike strings it keeps duplicates and their order.
     */
    private fun JsonNode.requiredStrings(name: String): List<String> {
        val node = get(name) ?: throw StateParseException("Missing array field '$name'")
        if (!node.isArray) throw StateParseException("Field '$name' is not an array")
        return node.map { item ->
            if (!item.isTextual) throw StateParseException("Field '$name' must contain only text elements")
            item.asText()
        }
    }

    /**
     * Collapses repeated values into one set entry while keeping the first-seen order.
     */
    private fun JsonNode.strings(name: String): Set<String> =
        array(name).mapTo(linkedSetOf()) {
            if (!it.isTextual) throw StateParseException("Field '$name' must contain only text elements")
            it.asText()
        }

    /**
     * Required: absent throws "Missing array field"; JSON null and any non-array throw "is not an
     * array".
     */
    private fun JsonNode.array(name: String): List<JsonNode> {
        val node = get(name) ?: throw StateParseException("Missing array field '$name'")
        if (!node.isArray) throw StateParseException("Field '$name' is not an array")
        return node.toList()
    }
    /**
     * Absent or null gives an empty list, so callers cannot tell a missing array from an empty
     * one.
     */
    private fun JsonNode.optionalArray(name: String): List<JsonNode> {
        val node = get(name) ?: return emptyList()
        if (node.isNull) return emptyList()
        if (!node.isArray) throw StateParseException("Field '$name' is not an array")
        return node.toList()
    }
    private fun JsonNode.optionalComponentKeys(name: String): List<ComponentKey> =
        optionalArray(name).map { it.componentKey() }

    private fun JsonNode.optionalStrings(name: String): List<String> =
        optionalArray(name).map {
            if (!it.isTextual) throw StateParseException("Field '$name' must contain only text elements")
            it.asText()
        }

    /**
     * Only absence throws; a JSON null node is returned, and later reads on it report their own
     * fields as missing.
     */
    private fun JsonNode.field(name: String) =
        get(name) ?: throw StateParseException("Missing object field '$name'")

    /**
     * Only JSON text passes; a number such as 5 or a boolean throws instead of being converted to
     * a string.
     */
    private fun JsonNode.text(name: String): String =
        get(name)?.takeIf { !it.isNull && it.isTextual }?.asText()
            ?: throw StateParseException("Field '$name' must be text")

    private fun JsonNode.optionalText(name: String): String? {
        val node = get(name) ?: return null
        if (node.isNull) return null
        if (!node.isTextual) throw StateParseException("Field '$name' must be text")
        return node.asText()
    }
    /**
     * No fallback: absent, null or non-boolean values all throw.
     */
    private fun JsonNode.bool(name: String): Boolean =
        get(name)?.takeIf { it.isBoolean }?.asBoolean()
            ?: throw StateParseException("Field '$name' must be boolean")
    /**
     * Absent or null gives false; a present non-boolean throws.
     */
    private fun JsonNode.optionalBool(name: String): Boolean {
        val node = get(name) ?: return false
        if (node.isNull) return false
        if (!node.isBoolean) throw StateParseException("Field '$name' must be boolean")
        return node.asBoolean()
    }
    /**
     * Accepts any JSON number and truncates fractions via asLong; callers then narrow with toInt.
     */
    private fun JsonNode.long(name: String): Long =
        get(name)?.takeIf { it.isNumber }?.asLong()
            ?: throw StateParseException("Field '$name' must be a number")

    /**
     * Match is exact and case-sensitive, so "best_effort" fails for DeployMode; the
     * IllegalArgumentException from enumValueOf is rethrown as StateParseException naming the enum
     * type.
     */
    private inline fun <reified T : Enum<T>> String.enum(): T {
        return try {
            enumValueOf<T>(this)
        } catch (_: IllegalArgumentException) {
            throw StateParseException("Invalid ${T::class.simpleName} value: $this")
        }
    }

    /**
     * Field must be present text, then is matched by constant name.
     */
    private inline fun <reified T : Enum<T>> JsonNode.enum(name: String): T =
        text(name).enum()

    /**
     * Only absence and null are checked; for any other value, a non-object fails in long with
     * "operationId must be a number".
     */
    private fun JsonNode.activeOperation(): ActiveOperation? {
        val node = get("activeOperation") ?: return null
        if (node.isNull) return null
        return ActiveOperation(node.long("operationId"), node.text("kind"))
    }
}
