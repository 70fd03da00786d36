/*
 * Drives the tool window end to end through deploys. Each test compares components from dev into
 * uat or prod, checks Review rows, and presses a deploy, validate or next button. It then checks
 * the Results counters and the files in the fixture's copy of the target org. Settings are
 * restored to a new SettingsState after every test, so an FLS mode set by one test cannot carry
 * into the next.
 */
package io.caltanix.intellij.ui

import io.caltanix.intellij.ToolWindowFixture
import io.caltanix.intellij.settings.CaltanixSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlin.io.path.exists
import kotlin.io.path.readText

/** The deploy path from Review: the route, Apex tests, FLS containers, deploying, results and quick deploy. */
class DeployJobsTest {
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * fixture, home directory and org copies.
     */
    private val ui = ToolWindowFixture()

    /**
     * Settings belong to an application service that outlives the fixture, so their defaults are
     * loaded back before the window and project are disposed.
     */
    @AfterEach
    fun close() {
        CaltanixSettings.getInstance().loadState(CaltanixSettings.SettingsState())
        ui.close()
    }

    /**
     * The tests that set ADDITIVE are the ones whose flow passes through the Field-Level Security
     * screen; the others go from Apex Tests straight to deploying.
     */
    private fun flsMode(mode: String) {
        CaltanixSettings.getInstance().flsMode = mode
    }

    /** Checks the Review rows that contain these component names. */
    private fun check(vararg names: String) = names.forEach { ui.clickCell("differenceTable", "| $it |") }

    /**
     * Polls until the title label reads title, and fails after the fixture's default of 15
     * seconds.
     */
    private fun screen(title: String) = ui.waitUntil(title) { ui.text("screenTitleLabel") == title }

    /**
     * Resolves a path in the fixture's copy of an org, for example file("uat",
     * "ApexClass/AccountService.cls").
     */
    private fun file(org: String, path: String) = ui.org(org).resolve(path)

    /**
     * The exists check comes first, so a target that was never written gives false instead of a
     * read error; the dev file must exist.
     */
    private fun same(path: String, target: String = "uat") = file(target, path).exists() && file(target, path).readText() == file("dev", path).readText()

    @Test
    fun `Deploy writes the selected components to the target`() {
        // compare only picks the component on the selection screen, and the Review row still needs
        // its own check before deploying.
        ui.compare("dev", "uat", "Custom Field", "Account.Region__c")
        check("Account.Region__c")
        ui.click("reviewDeployButton")
        screen("Results")
        assertEquals("Succeeded: 1", ui.text("succeededCounter"))
        assertTrue(same("CustomField/Account.Region__c.field-meta.xml"))
    }

    @Test
    fun `all or nothing saves nothing when one change fails, best effort saves the rest`() {
        // Picking Amount__c also selects Invoice__c as its dependency, so checking Invoice__c
        // afterwards unchecks it.
        ui.compare("dev", "uat", "Custom Field", "Account.Region__c", "Invoice__c.Amount__c")
        check("Account.Region__c", "Invoice__c.Amount__c", "Invoice__c") // the last unchecks the object the field needs
        ui.click("reviewDeployButton")
        screen("Results")
        // All or nothing: the field that lacks its object fails, Account.Region__c is Not
        // attempted, and uat receives nothing.
        assertEquals(listOf("Failed: 1", "Not attempted: 1"), listOf(ui.text("failedCounter"), ui.text("notAttemptedCounter")))
        assertFalse(file("uat", "CustomField/Account.Region__c.field-meta.xml").exists())

        // The earlier selection is kept, so compare runs again at once; its three rows are the two
        // fields and their Invoice__c dependency.
        ui.click("newComparisonButton")
        screen("Select Metadata")
        ui.click("compareFieldsButton")
        ui.waitUntil("Review") { ui.rows("differenceTable").size == 3 }
        // The same three clicks again leave the Amount__c field without its object.
        check("Account.Region__c", "Invoice__c.Amount__c", "Invoice__c")
        ui.click("reviewBestEffortButton")
        screen("Results")
        assertEquals(listOf("Succeeded: 1", "Failed: 1"), listOf(ui.text("succeededCounter"), ui.text("failedCounter")))
        // The failed row names the object the field needs.
        assertTrue(ui.rows("fieldResultsTable").any { "Invoice__c.Amount__c" in it && "Needs Custom Object Invoice__c" in it })
        assertTrue(same("CustomField/Account.Region__c.field-meta.xml"))
        assertFalse(file("uat", "CustomField/Invoice__c.Amount__c.field-meta.xml").exists())
    }

    @Test
    fun `Validate writes nothing`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Region__c")
        check("Account.Region__c")
        ui.click("reviewValidateButton")
        screen("Results")
        // A validation reports Would succeed in its only result row instead of writing the
        // component.
        assertTrue(ui.rows("fieldResultsTable").single().contains("Would succeed"))
        assertTrue(ui.text("quickDeployUnavailableLabel").isNotEmpty()) // no Apex tests ran
        assertFalse(file("uat", "CustomField/Account.Region__c.field-meta.xml").exists())
    }

    @Test
    fun `Next goes through Apex tests, then FLS containers, then deploys`() {
        flsMode("ADDITIVE")
        // With an Apex Class change, Next on Review leads to Apex Tests first.
        ui.compare("dev", "uat", "Apex Class", "AccountService")
        check("AccountService")
        ui.click("reviewNextButton")
        screen("Apex Tests")
        assertFalse(ui.findOrNull("apexTestDeployButton")?.isShowing == true) // FLS is still to choose
        ui.click("apexTestNextButton")
        screen("Field-Level Security")
        ui.click("flsContainerDeployButton")
        screen("Results")
        assertTrue(same("ApexClass/AccountService.cls"))
        // AccountService needs InvoiceCalculator, which uat lacks; dev's Admin grants it.
        assertTrue(same("ApexClass/InvoiceCalculator.cls"))
        // The Admin profile in uat now grants the dependency class.
        assertTrue("<apexClass>InvoiceCalculator</apexClass><enabled>true</enabled>" in file("uat", "Profile/Admin.profile-meta.xml").readText())
    }

    @Test
    fun `the chosen Apex tests are counted as run with the deploy`() {
        // This comparison targets prod, so same is given "prod" below.
        ui.compare("dev", "prod", "Apex Class", "AccountService", "AccountServiceTest")
        check("AccountService", "AccountServiceTest")
        ui.click("reviewNextButton")
        screen("Apex Tests")
        ui.waitUntil("candidates") { ui.rows("apexTestTable").size == 2 }
        // Rows start with the Select column, so a leading false shows LegacyCleanupTest offered
        // unselected; the click selects it, which makes the two tests counted.
        assertTrue(ui.rows("apexTestTable").single { "LegacyCleanupTest" in it }.startsWith("false"))
        ui.clickCell("apexTestTable", "LegacyCleanupTest")
        ui.click("apexTestDeployButton")
        screen("Results")
        assertEquals("Tests: 2 run, 0 failed", ui.text("testsSummaryCounter"))
        assertTrue(same("ApexClass/AccountService.cls", "prod") && same("ApexClass/AccountServiceTest.cls", "prod"))
    }

    @Test
    fun `FLS containers are chosen with select all and clear, and receive the grants`() {
        flsMode("ADDITIVE")
        ui.compare("dev", "uat", "Custom Field", "Account.Region__c")
        check("Account.Region__c")
        ui.click("reviewNextButton")
        screen("Field-Level Security")
        // Clear and then Select All, each confirmed through the summary label, leave all three
        // containers chosen.
        ui.click("flsContainerClearButton")
        ui.waitUntil("cleared") { ui.text("flsContainerSummaryLabel").endsWith("no containers selected") }
        ui.click("flsContainerSelectAllButton")
        ui.waitUntil("all") { ui.text("flsContainerSummaryLabel").endsWith("3 containers selected") }
        ui.click("flsContainerDeployButton")
        screen("Results")
        // One container is updated and two are skipped: Admin gains the field, Sales_Ops gets no
        // Region__c, and Invoice_Manager is never created in uat.
        assertEquals(listOf("FLS updated: 1", "FLS skipped: 2"), listOf(ui.text("flsUpdatedCounter"), ui.text("flsSkippedCounter")))
        assertTrue("<field>Account.Region__c</field>" in file("uat", "Profile/Admin.profile-meta.xml").readText())
        assertFalse("Region__c" in file("uat", "PermissionSet/Sales_Ops.permissionset-meta.xml").readText()) // dev's grants none
        assertFalse(file("uat", "PermissionSet/Invoice_Manager.permissionset-meta.xml").exists())
    }

    @Test
    fun `Back and Cancel on the tests and FLS screens return to Review, selection kept`() {
        flsMode("ADDITIVE")
        ui.compare("dev", "uat", "Apex Class", "AccountService")
        check("AccountService")
        // Each pass leaves by a different button; the FLS buttons need an extra Next to reach
        // their screen.
        for (leave in listOf("apexTestBackButton", "apexTestCancelButton", "flsContainerBackButton", "flsContainerCancelButton")) {
            ui.click("reviewNextButton")
            screen("Apex Tests")
            if (leave.startsWith("fls")) {
                ui.click("apexTestNextButton")
                screen("Field-Level Security")
            }
            ui.click(leave)
            screen("Review Differences")
            // After every exit the AccountService row is still ticked; the button name labels any
            // failure.
            assertTrue(ui.rows("differenceTable").single { "| AccountService |" in it }.startsWith("true"), leave)
        }
        // None of the four exits deployed anything.
        assertFalse(same("ApexClass/AccountService.cls"))
    }

    @Test
    fun `Cancel stops a running deploy before the target is written`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Region__c")
        check("Account.Region__c")
        ui.click("reviewDeployButton")
        // click waits until Cancel is enabled, so it lands while the deploy is still running.
        ui.click("cancelButton")
        ui.waitUntil("Review again") { "cancelled" in ui.text("reviewErrorLabel") }
        // The pause gives a deploy that was not really stopped time to reach Results before the
        // title is checked.
        Thread.sleep(1_000)
        assertEquals("Review Differences", ui.text("screenTitleLabel"))
        assertFalse(file("uat", "CustomField/Account.Region__c.field-meta.xml").exists())
    }

    @Test
    fun `the results show counters, both tables and the details, which copy to the clipboard`() {
        flsMode("ADDITIVE")
        ui.compare("dev", "uat", "Custom Field", "Account.Region__c")
        check("Account.Region__c")
        ui.click("reviewNextButton")
        screen("Field-Level Security")
        ui.click("flsContainerDeployButton")
        screen("Results")
        assertEquals(listOf("Succeeded: 1", "FLS updated: 1"), listOf(ui.text("succeededCounter"), ui.text("flsUpdatedCounter")))
        assertTrue(ui.rows("fieldResultsTable").single().contains("Account.Region__c"))
        assertTrue(ui.rows("flsResultsTable").single().contains("read/edit"))
        ui.click("showDetailsButton")
        val details = ui.text("sanitizedDetailsArea")
        // The details begin with the deploy id and name the org written to.
        assertTrue(details.startsWith("Deploy 0Af") && "Written to uat" in details, details)
        ui.click("copyDetailsButton")
        // Reads the system clipboard, so this test needs a toolkit with clipboard access.
        assertEquals(details, Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun `Quick deploy applies what the validation checked`() {
        ui.compare("dev", "uat", "Apex Class", "AccountService", "AccountServiceTest")
        check("AccountService", "AccountServiceTest")
        ui.click("reviewNextButton")
        screen("Apex Tests")
        // Validating from the Apex Tests screen leaves uat untouched and offers quick deploy on
        // Results.
        ui.click("apexTestValidateButton")
        screen("Results")
        assertFalse(same("ApexClass/AccountService.cls"))
        ui.click("quickDeployButton")
        ui.waitUntil("quick deploy") { ui.text("quickDeployPerformedLabel").isNotEmpty() }
        assertEquals("Succeeded: 4", ui.text("succeededCounter")) // with InvoiceCalculator and Invoice__c, which AccountService needs
        assertTrue(same("ApexClass/AccountService.cls") && same("ApexClass/AccountServiceTest.cls"))
        // Once the quick deploy has run, its button is no longer shown.
        assertFalse(ui.findOrNull("quickDeployButton")?.isShowing == true)
    }
}
