// Stand-in for the IntelliJ Platform: CollectionComboBoxModel, a ComboBoxModel over a list of items.
package com.intellij.ui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
    private final List<T> items = new ArrayList<>();
    private Object selected;

    public CollectionComboBoxModel() {
    }

    /** Replaces the items; the selection is kept when it is still among them, else cleared. */
    public void replaceAll(List<? extends T> newItems) {
        int oldSize = items.size();
        items.clear();
        if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1);
        items.addAll(newItems);
        if (!items.isEmpty()) fireIntervalAdded(this, 0, items.size() - 1);
        if (selected != null && !items.contains(selected)) setSelectedItem(null);
    }

    /** The items, read-only. */
    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    public void add(T item) {
        items.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public void remove(T item) {
        int index = items.indexOf(item);
        if (index < 0) return;
        items.remove(index);
        fireIntervalRemoved(this, index, index);
        if (Objects.equals(selected, item) && !items.contains(item)) setSelectedItem(null);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }

    @Override
    public void setSelectedItem(Object item) {
        if (Objects.equals(selected, item)) return;
        selected = item;
        fireContentsChanged(this, -1, -1);
    }
}
