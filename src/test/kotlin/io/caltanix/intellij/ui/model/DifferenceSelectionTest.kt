/*
 * Unit-tests DifferenceSelection, which tracks the selected difference rows and pulls in the rows
 * they depend on. The fixture graph has a diamond (a and b through shared), a chain down to deep,
 * a lone row and a cycle (x and y). The tests select and deselect rows in various orders. They
 * check which keys end up selected and how each was selected: Manual, or AutoDependency with the
 * rows that pulled it in. JUnit builds a new instance for each test, so every test starts from an
 * empty selection.
 */
package io.caltanix.intellij.ui.model

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DifferenceSelectionTest {
    /**
     * Every key uses type CustomField, so the names alone tell the rows apart.
     */
    private fun key(name: String) = ComponentKey("CustomField", name)

    /**
     * Builds an ADD row with no field differences. Only the key and the dependency list vary
     * between rows.
     */
    private fun row(name: String, vararg deps: String) = FieldDifference(
        key(name), ChangeKind.ADD, true, null, true, canSyncPermissions = false, summary = name,
        differences = emptyList(), dependencies = deps.map(::key),
    )

    // a and b both need shared; shared needs deep. c needs x; x and y need each other.
    private val selection = DifferenceSelection(
        listOf(row("a", "shared"), row("b", "shared"), row("shared", "deep"), row("deep"), row("lone"),
            row("c", "x"), row("x", "y"), row("y", "x")),
    )

    private fun select(name: String, on: Boolean = true) = selection.setSelected(key(name), on)
    private fun assertSelected(vararg names: String) = assertEquals(names.map(::key).toSet(), selection.selectedKeys())

    @Test
    fun `selecting a row pulls in its dependencies transitively, tagged with the row that pulled each`() {
        select("a")
        assertSelected("a", "shared", "deep")
        assertEquals(SelectionSource.Manual, selection.selectionSource(key("a")))
        // Each auto-added key names the row that reached it, not the row clicked: deep's parent is
        // shared, not a.
        assertEquals(SelectionSource.AutoDependency(mutableSetOf(key("a"))), selection.selectionSource(key("shared")))
        assertEquals(SelectionSource.AutoDependency(mutableSetOf(key("shared"))), selection.selectionSource(key("deep")))
    }

    @Test
    fun `a shared dependency stays while one parent is selected and goes with the last, also when dependencies form a cycle`() {
        select("b"); select("a"); select("lone")
        // a is listed before b even though b was selected first.
        assertEquals(listOf(key("a"), key("b")), selection.autoParents(key("shared")))
        select("a", false)
        assertSelected("b", "shared", "deep", "lone")
        select("b", false)
        assertSelected("lone")

        select("c")
        assertSelected("lone", "c", "x", "y")
        // Deselecting c removes x and y, even though each still lists the other as a dependency.
        select("c", false)
        assertSelected("lone")
    }

    @Test
    fun `a dependency selected by hand before its parent outlives the parent`() {
        select("shared"); select("a")
        assertEquals(SelectionSource.Manual, selection.selectionSource(key("shared")))
        select("a", false)
        assertSelected("shared", "deep")
    }

    @Test
    fun `selecting an auto-added dependency by hand makes it manual, so it outlives its parent`() {
        select("a"); select("shared")
        // Once shared is selected by hand, it has no auto parents left.
        assertEquals(emptyList<ComponentKey>(), selection.autoParents(key("shared")))
        select("a", false)
        assertSelected("shared", "deep")
    }
}
