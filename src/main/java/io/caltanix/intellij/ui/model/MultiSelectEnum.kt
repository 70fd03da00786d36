package io.caltanix.intellij.ui.model

/**
 * The checked-set filter model behind every multi-select table column. Domain
 * order is supplied by the caller and never sorted.
 */
class MultiSelectEnum<E>(
    domain: List<E>,
    default: Set<E> = domain.toSet(),
) : ColumnFilter {

    /** Replaced by resetDomain(). */
    var domain: List<E> = domain
        private set

    private var defaultChecked: Set<E> = default.toSet()

    private val checked: MutableSet<E> = default.toMutableSet()

    override val isActive: Boolean get() = !checked.containsAll(domain)

    fun accepts(value: E): Boolean = value in checked

    fun isChecked(value: E): Boolean = value in checked

    fun checkedCount(): Int = checked.size

    fun toggle(value: E, on: Boolean) {
        if (on) checked.add(value) else checked.remove(value)
    }

    fun setAll(on: Boolean) {
        checked.clear()
        if (on) checked.addAll(domain)
    }

    fun reset() {
        checked.clear()
        checked.addAll(defaultChecked)
    }

    /** Replaces the domain; the new default checks every value of it. */
    fun resetDomain(newDomain: List<E>) {
        domain = newDomain
        defaultChecked = newDomain.toSet()
        checked.clear()
        checked.addAll(defaultChecked)
    }
}
