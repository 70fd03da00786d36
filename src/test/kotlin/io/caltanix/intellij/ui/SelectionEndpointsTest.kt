/*
 * Exercises the Selection screen features that go beyond two orgs: git repositories as source or
 * target, new org aliases, preparing record keys across orgs, and exporting and importing session
 * files. Each test gets a fresh fixture and its own temporary directory. Repositories are built
 * there by running the git command line on stub metadata files, so git must be on the path. close
 * resets the settings a test touches (categories and FLS mode) and both global dialog hooks, then
 * deletes the directory, so no test depends on the run order.
 */
package io.caltanix.intellij.ui

import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.ui.TestInputDialog
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import io.caltanix.intellij.ToolWindowFixture
import io.caltanix.intellij.ToolWindowFixture.Companion.onEdt
import io.caltanix.intellij.settings.CaltanixLogLocation
import io.caltanix.intellij.settings.CaltanixSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComboBox
import javax.swing.JTextField
import kotlin.io.path.createDirectories
import kotlin.io.path.copyTo
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The Selection screen's jobs that reach beyond two orgs: git endpoints, new org aliases, org preparation, sessions. */
class SelectionEndpointsTest {
    private val ui = ToolWindowFixture()
    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test gets its
     * own directory and close deletes only that one.
     */
    private val temp: Path = Files.createTempDirectory("caltanix-endpoints")

    @AfterEach
    fun close() {
        // Both hooks are static and would otherwise answer dialogs in a later test.
        TestDialogManager.setTestDialog(null)
        TestDialogManager.setTestInputDialog(null)
        // The settings are restored before ui.close, so notifySettingsChanged still reaches the
        // open panel.
        setCategories("Core")
        flsMode("NONE")
        ui.close()
        temp.toFile().deleteRecursively()
    }

    private fun setCategories(vararg ids: String) = onEdt {
        CaltanixSettings.getInstance().enabledMetadataCategories = ids.toMutableList()
        CaltanixLogLocation.getInstance().notifySettingsChanged()
    }

    /**
     * Follows the same pattern as setCategories, for the FLS mode string. The tests here switch it
     * between NONE and ADDITIVE.
     */
    private fun flsMode(mode: String) = onEdt {
        CaltanixSettings.getInstance().flsMode = mode
        CaltanixLogLocation.getInstance().notifySettingsChanged()
    }

    /**
     * The author identity is passed with -c, so commits succeed on a machine with no configured
     * git user. -C runs git inside the repository without changing the working directory. Error
     * output is merged into standard output and read to the end before waitFor, so the process
     * cannot block on a full pipe. A non-zero exit fails with the arguments and git's output.
     */
    private fun git(repo: Path, vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=Test", "-c", "user.email=test@example.com", "-C", "$repo") + args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
        return output
    }

    /** A repository in the org layout: main holds two fields of uat; feature, made from it, one of dev more. */
    private fun repository(): Path {
        // The repository folder is named metadata, and this name comes back in Review's context
        // label as metadata@release.
        val repo = temp.resolve("metadata").createDirectories()
        // Copies one stub field from stubs/orgs/<org>/CustomField, a path relative to the working
        // directory of the test run. copyTo throws if the file already exists in the repository.
        fun add(org: String, field: String) =
            Path.of("stubs/orgs/$org/CustomField/$field.field-meta.xml").copyTo(repo.resolve("CustomField").createDirectories().resolve("$field.field-meta.xml"))
        // --initial-branch=main fixes the first branch's name whatever the user's git default is.
        // The branch list assertions depend on that name.
        git(repo, "init", "--quiet", "--initial-branch=main")
        add("uat", "Account.Legacy_Code__c")
        add("uat", "Account.Rating__c")
        git(repo, "add", "--all")
        git(repo, "commit", "--quiet", "-m", "main")
        // feature starts from main's commit, so it holds main's two uat fields plus the one added
        // next.
        git(repo, "checkout", "--quiet", "-b", "feature")
        add("dev", "Account.Region__c")
        git(repo, "add", "--all")
        git(repo, "commit", "--quiet", "-m", "feature")
        // Ending on main leaves main checked out. The source combo then preselects it, and the
        // deploy test later checks that it stays clean.
        git(repo, "checkout", "--quiet", "main")
        return repo
    }

    /**
     * Swing components are read on the event dispatch thread. The item comes back untyped and is
     * compared with equals against string literals.
     */
    private fun selected(comboName: String): Any? = onEdt { ui.find<JComboBox<*>>(comboName).selectedItem }

    /**
     * Sets the path field's text directly, which stands in for typing. side is source or target,
     * which picks sourceRepoPathField or targetRepoPathField.
     */
    private fun typePath(side: String, path: Path) = onEdt { ui.find<TextFieldWithBrowseButton>("${side}RepoPathField").text = "$path" }

    @Test
    fun `a git repository chosen as the source shows its branches, comes back with a session, and its components compare with an org`() {
        val repo = repository()
        ui.choose("targetOrgCombo", "uat")
        ui.choose("sourceEndpointKindCombo", "Git repository")
        // As with every file dialog in these tests, the button is clicked through clickLater and
        // chooseFile then answers the chooser.
        ui.clickLater("browseButton")
        ui.chooseFile(repo.toFile())
        // The branches are listed in name order, feature before main, and main, the checked-out
        // branch, is preselected.
        ui.waitUntil("branches") { ui.items("sourceBranchCombo") == listOf("feature", "main") }
        assertEquals("main", selected("sourceBranchCombo"))

        ui.choose("sourceBranchCombo", "feature")
        // feature holds main's two fields plus Account.Region__c, hence three rows.
        ui.waitUntil("the fields of feature") { ui.rows("sourceObjectTable").size == 3 }
        ui.clickCell("sourceObjectTable", "Account.Region__c")

        // A session brings its repository back over a path that was typed since.
        val file = temp.resolve("git.json")
        ui.clickLater("exportSessionButton")
        ui.chooseFile(file.toFile())
        ui.waitUntil("the session file") { file.exists() }
        // Typing an empty folder replaces the repository path. The refusal shows that the panel
        // read the new path before the import runs.
        typePath("source", temp.resolve("empty").createDirectories())
        ui.waitUntil("the refusal") { "is not a git repository" in ui.text("sourceRepoErrorLabel") }
        ui.clickLater("importSessionButton")
        ui.chooseFile(file.toFile())
        // The import restores the repository path and the saved branch feature, and it clears the
        // refusal.
        ui.waitUntil("the session's branches") { ui.items("sourceBranchCombo") == listOf("feature", "main") }
        assertEquals("feature", selected("sourceBranchCombo"))
        assertEquals("", ui.text("sourceRepoErrorLabel"))

        ui.click("compareFieldsButton")
        ui.waitUntil("Review") { ui.rows("differenceTable").isNotEmpty() }
        // Account.Region__c exists only on feature and not in uat, so it is the single row and an
        // Add.
        assertTrue(ui.rows("differenceTable").single().contains("| Add |"), ui.rows("differenceTable").single())
    }

    @Test
    fun `a new target branch reads as the branch it is made from, and the deploy makes it with a commit`() {
        val repo = repository()
        ui.choose("targetEndpointKindCombo", "Git repository")
        typePath("target", repo)
        // Waiting for targetNewBranchButton to be enabled serves as the signal that the branches
        // have loaded.
        ui.waitUntil("branches") { ui.enabled("targetNewBranchButton") }
        // The input dialog hook supplies release as the new branch's name. The combo then shows it
        // with the suffix (new).
        TestDialogManager.setTestInputDialog(TestInputDialog { "release" })
        ui.click("targetNewBranchButton")
        ui.waitUntil("the new branch") { selected("targetBranchCombo") == "release (new)" }

        ui.choose("sourceOrgCombo", "dev")
        ui.waitUntil("fields of dev") { ui.rows("sourceObjectTable").any { "Account.Rating__c" in it } }
        ui.clickCell("sourceObjectTable", "Account.Rating__c")
        ui.click("compareFieldsButton")
        ui.waitUntil("Review") { ui.rows("differenceTable").isNotEmpty() }
        // The new branch is compared with main's content, so dev's Rating__c shows as an Update
        // rather than an Add.
        assertTrue(ui.rows("differenceTable").single().contains("| Update |"), "main's Rating__c differs from dev's")
        assertTrue(ui.text("reviewContextLabel").contains("metadata@release"), ui.text("reviewContextLabel"))

        ui.clickCell("differenceTable", "Account.Rating__c")
        ui.click("reviewDeployButton")
        ui.waitUntil("Results") { ui.text("screenTitleLabel") == "Results" }
        // The deploy creates release with a commit authored as Caltanix and holding dev's file.
        // main, still checked out, shows no working-tree changes.
        assertEquals("Caltanix", git(repo, "log", "-1", "--format=%an", "release").trim())
        assertEquals(ui.org("dev").resolve("CustomField/Account.Rating__c.field-meta.xml").readText(), git(repo, "show", "release:CustomField/Account.Rating__c.field-meta.xml"))
        assertEquals("", git(repo, "status", "--porcelain"), "the checked-out main is untouched")

        ui.click("newComparisonButton")
        // After the deploy the branch exists, so it is listed without the suffix. findOrNull
        // guards the wait until Selection's combo is present again.
        ui.waitUntil("the made branch") { ui.findOrNull("targetBranchCombo") != null && selected("targetBranchCombo") == "release" }
    }

    @Test
    fun `a folder that is not a repository is refused, and the target can initialise one there`() {
        val folder = temp.resolve("empty").createDirectories()
        ui.choose("targetEndpointKindCombo", "Git repository")
        typePath("target", folder)
        ui.waitUntil("the refusal") { "is not a git repository" in ui.text("targetRepoErrorLabel") }

        // TestDialog.YES confirms the prompt to initialise a repository in the folder.
        TestDialogManager.setTestDialog(TestDialog.YES)
        ui.click("targetInitRepoButton")
        // A fresh repository shows one branch, and the .git folder shows that it was created in
        // the chosen folder.
        ui.waitUntil("the new repository's branch") { ui.items("targetBranchCombo").size == 1 }
        assertTrue(folder.resolve(".git").isDirectory())
        assertEquals("", ui.text("targetRepoErrorLabel"))
    }

    @Test
    fun `a new org alias is registered and selected, and an alias that exists is refused`() {
        // Opens the new-alias dialog and waits for its field to appear before typing. Then it
        // optionally chooses the sandbox radio and confirms.
        fun create(alias: String, sandbox: Boolean) {
            ui.clickLater("targetNewAliasButton")
            ui.waitUntil("the dialog") { ui.findOrNull("newAliasField") != null }
            onEdt { ui.find<JTextField>("newAliasField").text = alias }
            if (sandbox) ui.click("newAliasSandboxRadio")
            ui.click("okButton")
        }
        ui.waitUntil("orgs") { ui.items("targetOrgCombo").isNotEmpty() }
        // uat is one of the listed orgs, so this alias is refused.
        create("uat", sandbox = false)
        ui.waitUntil("the refusal") { "exists already" in ui.text("selectionErrorLabel") }

        create("qa", sandbox = true)
        ui.waitUntil("qa chosen") { "qa" in ui.items("targetOrgCombo") && selected("targetOrgCombo").toString().contains("qa") }
        assertEquals("", ui.text("selectionErrorLabel"))
        // Because the sandbox option was chosen, qa's org.json holds the sandbox login host.
        assertTrue("https://test.salesforce.com" in ui.org("qa").resolve("org.json").readText())
    }

    @Test
    fun `preparing orgs reports the keys, asks, applies, and then offers a refresh`() {
        setCategories("Core", "RevenueCloud")
        ui.choose("sourceOrgCombo", "dev")
        ui.choose("targetOrgCombo", "prod")
        val shown = mutableListOf<String>()
        // Every dialog is answered Yes and its message kept. So shown[0] is the report before
        // applying, shown[1] the result after, and shown[2] the later refresh.
        TestDialogManager.setTestDialog(TestDialog { message -> shown += message; Messages.YES })
        ui.click("prepareOrgsButton")
        ui.waitUntil("the applied report") { shown.size == 2 }
        // dev's Product has ExternalKey__c and prod's does not, and prod has one unkeyed record.
        // Applying keys that record with PRD-WIDGET, the key of dev's Widget, in its stub file.
        assertTrue("Product: dev has ExternalKey__c (no records without a key); prod lacks ExternalKey__c (1 record without a key)" in shown[0], shown[0])
        assertTrue("prod has ExternalKey__c (no records without a key) → done, 1 record keyed" in shown[1], shown[1])
        assertTrue("\"PRD-WIDGET\"" in ui.org("prod").resolve("records/Product2/01t5j0000PRD001AAA.json").readText(), "the key of dev's Widget")

        // The test takes an empty text on prepareOrgsButton as its switch to a refresh. Running it
        // again finds nothing to prepare.
        ui.waitUntil("the refresh button") { ui.text("prepareOrgsButton").isEmpty() }
        ui.click("prepareOrgsButton")
        ui.waitUntil("the report") { shown.size == 3 }
        assertTrue("Nothing needs to be prepared" in shown[2], shown[2])
    }

    @Test
    fun `a session exported on Selection imports again with a warning per lost entry, and a file that is not a session is refused`() {
        ui.choose("sourceOrgCombo", "dev")
        ui.choose("targetOrgCombo", "uat")
        ui.waitUntil("fields") { ui.rows("sourceObjectTable").any { "Account.Rating__c" in it } }
        ui.clickCell("sourceObjectTable", "Account.Rating__c")
        ui.clickCell("sourceObjectTable", "Account.Region__c")
        val file = temp.resolve("session.json")
        ui.clickLater("exportSessionButton")
        ui.chooseFile(file.toFile())
        ui.waitUntil("the session file") { file.exists() }

        ui.click("clearObjectsButton")
        // Region__c is deleted from dev after the export, so the import restores one item and
        // warns about the other.
        ui.org("dev").resolve("CustomField/Account.Region__c.field-meta.xml").deleteExisting()
        ui.clickLater("importSessionButton")
        ui.chooseFile(file.toFile())
        ui.waitUntil("the summary") { ui.text("importSummaryLabel") == "Imported 1 item (1 warning)" }
        assertEquals("Not found in dev: CustomField Account.Region__c.", ui.text("importWarningsArea"))
        // Each row starts with its checkbox value, so a leading true marks the restored selection.
        assertTrue(ui.rows("sourceObjectTable").single { "Account.Rating__c" in it }.startsWith("true"))

        // Valid JSON of the wrong shape must still be refused, with the refusal shown on the
        // Selection error label.
        val notes = temp.resolve("notes.json").apply { writeText("[\"not a session\"]") }
        ui.clickLater("importSessionButton")
        ui.chooseFile(notes.toFile())
        ui.waitUntil("the refusal") { "it is not a Caltanix session file" in ui.text("selectionErrorLabel") }
    }

    @Test
    fun `a session exported on Review reopens Review with its selection, one exported on FLS containers also its containers`() {
        ui.compare("dev", "uat", "Custom Field", "Account.Rating__c", "Account.Region__c")
        ui.waitUntil("rows") { ui.rows("differenceTable").size == 2 }
        ui.clickCell("differenceTable", "Account.Region__c")
        val file = temp.resolve("review.json")
        ui.clickLater("exportSessionButton")
        ui.chooseFile(file.toFile())
        ui.waitUntil("the session file") { file.exists() }

        ui.click("backButton")
        ui.waitUntil("Selection") { ui.findOrNull("sourceObjectTable") != null }
        ui.click("clearObjectsButton")
        ui.clickLater("importSessionButton")
        ui.chooseFile(file.toFile())
        ui.waitUntil("Review again") { ui.rows("differenceTable").size == 2 }
        // Keeps only the checked rows and cuts each down to its Account.<name> word, so the check
        // ignores the other cells.
        assertEquals(listOf("Account.Region__c"), ui.rows("differenceTable").filter { it.startsWith("true") }.map { it.substringAfter("Account.").let { "Account." + it.substringBefore(" ") } })

        // Saved on the FLS containers screen with all three containers; dev then loses one of them.
        flsMode("ADDITIVE")
        // With ADDITIVE set, the test waits for reviewNextButton to be enabled before moving on to
        // the FLS screen.
        ui.waitUntil("Next") { ui.enabled("reviewNextButton") }
        ui.click("reviewNextButton")
        ui.waitUntil("FLS containers") { ui.text("screenTitleLabel") == "Field-Level Security" }
        ui.click("flsContainerSelectAllButton")
        // Select all picks dev's three containers, and the export below saves all three.
        ui.waitUntil("all") { ui.text("flsContainerSummaryLabel").endsWith("3 containers selected") }
        val fls = temp.resolve("fls.json")
        ui.clickLater("exportSessionButton")
        ui.chooseFile(fls.toFile())
        ui.waitUntil("the session file") { fls.exists() }
        ui.click("flsContainerBackButton")
        ui.waitUntil("Review") { ui.enabled("backButton") }
        ui.click("backButton")
        ui.waitUntil("Selection") { ui.findOrNull("sourceObjectTable") != null }
        // Removing Invoice_Manager from dev leaves one saved container without a match. The
        // reopened screen therefore selects two and names the missing one.
        ui.org("dev").resolve("PermissionSet/Invoice_Manager.permissionset-meta.xml").deleteExisting()
        flsMode("NONE") // the file brings its FLS mode back
        ui.clickLater("importSessionButton")
        ui.chooseFile(fls.toFile())
        // The import lands on Review, and reviewNextButton then opens the FLS screen with the
        // saved containers.
        ui.waitUntil("Review again") { ui.enabled("reviewNextButton") }
        ui.click("reviewNextButton")
        ui.waitUntil("the saved containers") { ui.text("flsContainerSummaryLabel").endsWith("2 containers selected") }
        assertEquals("The session's permission set Invoice_Manager is not in dev.", ui.text("scenarioUnmatchedContainersArea"))
    }
}
