/*
 * Checks that StateParser turns a Jackson tree into typed WorkflowState values and rejects
 * malformed input with StateParseException. The accepted cases compare whole parsed objects, so
 * they also pin the defaults filled in for fields the JSON leaves out. The rejected cases cover an
 * unknown kind, a missing required field, an enum in the wrong case and a null source. One
 * difference object is shared by both groups, and one rejection edits it by text replacement.
 */
package io.caltanix.intellij.ui.model

import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

class StateParserTest {
    /**
     * readTree runs before the parser, and a syntax error there throws a Jackson exception rather
     * than StateParseException. Every rejection input must therefore be well-formed JSON.
     */
    private fun parse(json: String) = StateParser.parse(ObjectMapper().readTree(json))
    private fun assertRejected(json: String) {
        assertThrows(StateParseException::class.java) { parse(json) }
    }

    /**
     * Carries every field the parser reads for a row. The missing-editable test removes that entry
     * by exact text, so its spelling and spacing here must not change.
     */
    private val difference = """{ "metadataType": "CustomField", "name": "A.Foo__c", "change": "NO_CHANGE",
        "deployable": false, "blockReason": null, "canDeployMetadata": true, "canSyncPermissions": true,
        "summary": "s", "editable": false, "metadataDeploy": "PERMISSIONS_ONLY",
        "attributeDifferences": [ { "displayName": "Length", "sourceValue": "80", "targetValue": null } ],
        "dependencies": [ { "metadataType": "CustomObject", "name": "A" } ] }"""

    @Nested
    inner class Accepted {
        @Test
        fun `selecting reads orgs, org and git endpoints, types, components, manifest and externalKeys`() {
            val state = parse("""{ "kind": "selecting", "orgs": [ { "alias": "dev", "username": "u", "orgId": "00D" } ],
                "source": { "alias": "dev", "username": "u", "orgId": "00D" },
                "target": { "kind": "git", "path": "/repo", "branch": { "name": "main", "kind": "remote" } },
                "metadataTypes": [ { "id": "CustomField", "label": "Custom Field", "category": "Core" } ],
                "metadataCategories": [],
                "currentType": "CustomField", "components": [ { "apiName": "A.Foo__c", "label": "Foo" } ],
                "manifest": { "CustomField": ["A.Foo__c"], "ApexClass": [] }, "errorMessage": null,
                "externalKeys": "missing" }""") as WorkflowState.Selecting

            assertEquals(listOf(OrgAlias("dev", "u", "00D")), state.orgs)
            assertEquals(DeployEndpoint.Org(state.orgs[0]), state.source)
            // The branch JSON gives only a name and a kind, so the trailing false, false and null
            // are the values the parser fills in for the other GitBranchRef fields.
            assertEquals(DeployEndpoint.Git("/repo", GitBranchRef("main", GitBranchKind.REMOTE, false, false, null)), state.target)
            assertEquals(listOf(MetadataTypeOption("CustomField", "Custom Field", "Core")), state.metadataTypes)
            assertEquals(listOf(SalesforceObject("A.Foo__c", "Foo")), state.components)
            // An empty array in the manifest stays as a key with an empty set; it is not dropped
            // from the map.
            assertEquals(mapOf("CustomField" to setOf("A.Foo__c"), "ApexClass" to emptySet<String>()), state.manifest)
            assertEquals(ExternalKeysState.MISSING, state.externalKeys)
            assertNull(state.errorMessage)
        }

        @Test
        fun `reviewing reads a difference, fills its defaults and falls back to the target alias`() {
            val state = parse("""{ "kind": "reviewing", "sessionId": 12, "sourceAlias": "dev", "targetAlias": "uat",
                "differences": [ $difference ],
                "scenarioPreselection": { "selected": [], "flsMode": "ADDITIVE", "deployMode": "VALIDATE_ONLY" } }""")
                as WorkflowState.Reviewing

            // The reviewing JSON carries only targetAlias, so the target is expected as an org
            // endpoint with an empty username and org id.
            assertEquals(DeployEndpoint.Org(OrgAlias("uat", "", "")), state.target)
            // canDeploy does not appear in the JSON, yet the expected value is true, the same as
            // canDeployMetadata. The expected value also has no editable argument, although that
            // field is required.
            assertEquals(
                FieldDifference(
                    key = ComponentKey("CustomField", "A.Foo__c"), change = ChangeKind.NO_CHANGE, deployable = false,
                    blockReason = null, canDeployMetadata = true, canDeploy = true, canSyncPermissions = true,
                    summary = "s", differences = listOf(AttributeDifference("Length", "80", null)),
                    dependencies = listOf(ComponentKey("CustomObject", "A")),
                    metadataDeploy = MetadataDeployScope.PERMISSIONS_ONLY,
                ),
                state.differences.single(),
            )
            // The JSON gives three preselection fields, so the trailing empty list is the value
            // filled in for the fourth.
            assertEquals(ScenarioPreselection(emptySet(), FlsMode.ADDITIVE, DeployMode.VALIDATE_ONLY, emptyList()), state.scenarioPreselection)
        }

        @Test
        fun `deploying reads the FLS mode and defaults a missing deploy mode to best effort`() = assertEquals(
            WorkflowState.Deploying(3, "dev", "uat", setOf(ComponentKey("ApexClass", "Svc")), FlsMode.ALL, DeployMode.BEST_EFFORT),
            parse("""{ "kind": "deploying", "sessionId": 3, "sourceAlias": "dev", "targetAlias": "uat",
                "selected": [ { "metadataType": "ApexClass", "name": "Svc" } ], "flsMode": "ALL" }"""),
        )
    }

    @Nested
    inner class Rejected {
        @Test
        fun `an unknown kind`() = assertRejected("""{ "kind": "dreaming" }""")

        @Test
        fun `a difference without its required editable flag`() = assertRejected(
            """{ "kind": "reviewing", "sessionId": 1, "sourceAlias": "a", "targetAlias": "b",
                "differences": [ ${difference.replace("\"editable\": false,", "")} ] }""",
        )

        @Test
        fun `an enum spelled other than its constant name`() = assertRejected(
            """{ "kind": "deploying", "sessionId": 3, "sourceAlias": "a", "targetAlias": "b", "selected": [], "flsMode": "all" }""",
        )

        @Test
        fun `loadingComponents with a null source`() =
            assertRejected("""{ "kind": "loadingComponents", "orgs": [], "source": null }""")
    }
}
