/*
 * Runs the target-health step that sits between Review and a best-effort deploy of records from
 * dev to uat. reviewRecords builds the shared starting point. The first test takes the findings
 * through recheck, cancel, fix and a clean deploy. The second deploys without fixing and checks
 * which records stay in uat's stub files and which fail. close restores the default settings
 * because reviewRecords changes the categories directly.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ToolWindowFixture
import io.caltanix.intellij.settings.CaltanixSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.io.path.exists
import kotlin.io.path.readText

/** The target-health check before a deploy of records (uat has two products with the key PRD-WIDGET). */
class TargetHealthJobsTest {
    private val ui = ToolWindowFixture()
    /**
     * The record file of uat's second PRD-WIDGET product. Fixing deletes it, while deploying
     * without fixing leaves it in place.
     */
    private val copy = "records/Product2/01t5j0000UAT002AAA.json"

    @AfterEach
    fun close() {
        CaltanixSettings.getInstance().loadState(CaltanixSettings.SettingsState())
        ui.close()
    }

    /**
     * Waits until the screen title reads the given title, the signal that the panel has moved to
     * that screen.
     */
    private fun screen(title: String) = ui.waitUntil(title) { ui.text("screenTitleLabel") == title }

    /** Reviews dev → uat product PRD-GADGET and category CATG-SPRING (which needs catalog CAT-SPRING), all checked. */
    private fun reviewRecords() {
        // Enables the record categories before any org is chosen, so that the type combo offers
        // Product and Product Category.
        CaltanixSettings.getInstance().enabledMetadataCategories = mutableListOf("Core", "RevenueCloud")
        ui.choose("sourceOrgCombo", "dev")
        ui.choose("targetOrgCombo", "uat")
        for ((type, key) in listOf("Product" to "PRD-GADGET", "Product Category" to "CATG-SPRING")) {
            ui.choose("metadataTypeCombo", type)
            ui.waitUntil("$key listed") { ui.rows("sourceObjectTable").any { key in it } }
            ui.clickCell("sourceObjectTable", key)
        }
        ui.click("compareFieldsButton")
        // Three rows: the product, the category, and the catalog CAT-SPRING that the category
        // needs.
        ui.waitUntil("Review") { ui.rows("differenceTable").size == 3 }
        // The cell delimiters pin each click to the row whose key cell holds that key, not to any
        // row that mentions it.
        ui.clickCell("differenceTable", "| PRD-GADGET |")
        ui.clickCell("differenceTable", "| CATG-SPRING |")
    }

    @Test
    fun `the findings are fixed, rechecked, left with Cancel, and a clean target deploys`() {
        reviewRecords()
        ui.click("reviewBestEffortButton")
        screen("Target Health")
        // Only the duplicate finding is listed, and it is checked.
        val duplicate = ui.rows("targetHealthTable").single()
        assertTrue(duplicate.startsWith("true") && "01t5j0000UAT002AAA" in duplicate && "PRD-WIDGET" in duplicate, duplicate)
        ui.click("targetHealthRecheckButton")
        // A recheck finds the same single finding.
        ui.waitUntil("checked again") { ui.enabled("targetHealthRecheckButton") && ui.rows("targetHealthTable").size == 1 }
        ui.click("targetHealthCancelButton")
        screen("Review Differences")

        ui.click("reviewBestEffortButton")
        screen("Target Health")
        ui.click("targetHealthFixButton")
        ui.waitUntil("clean") { ui.findOrNull("targetHealthDeployButton") != null }
        // Fixing deletes the duplicate's record file from uat.
        assertFalse(ui.org("uat").resolve(copy).exists())
        ui.click("targetHealthDeployButton")
        screen("Results")
        // All three reviewed records succeed.
        assertEquals("Succeeded: 3", ui.text("succeededCounter"))
        assertTrue(ui.org("uat").resolve("records/ProductCategory").toFile().listFiles()!!.any { "CATG-SPRING" in it.readText() })
    }

    @Test
    fun `Deploy without fixing leaves the target's records and fails what needs the missing catalog`() {
        reviewRecords()
        ui.clickCell("differenceTable", "| CAT-SPRING |") // unchecks the catalog the category needs
        ui.click("reviewBestEffortButton")
        screen("Target Health")
        // With the catalog unchecked there are two findings: the duplicate, and the category's
        // missing catalog CAT-SPRING.
        ui.waitUntil("findings") { ui.rows("targetHealthTable").size == 2 }
        assertTrue(ui.rows("targetHealthTable").any { "Spring Deals" in it && "CAT-SPRING" in it })
        assertEquals("Dependent records: 1", ui.text("targetHealthDependentsLabel"))
        ui.click("targetHealthDeployWithoutFixingButton")
        screen("Results")
        // The category fails for want of its catalog, while the product succeeds.
        assertEquals(listOf("Succeeded: 1", "Failed: 1"), listOf(ui.text("succeededCounter"), ui.text("failedCounter")))
        assertTrue(ui.org("uat").resolve(copy).exists())
        // The target's third product record keeps its own content.
        assertTrue("second edition" in ui.org("uat").resolve("records/Product2/01t5j0000UAT003AAA.json").readText())
    }
}
