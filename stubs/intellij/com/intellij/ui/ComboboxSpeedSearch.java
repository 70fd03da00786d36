// Stand-in for the IntelliJ Platform: ComboboxSpeedSearch, type-to-select on a JComboBox by getElementText.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ComboboxSpeedSearch {
    private static final long RESET_AFTER_MILLIS = 1000;

    private final JComboBox<?> comboBox;
    private SpeedSearchComparator comparator = new SpeedSearchComparator(false, true);
    private final StringBuilder typed = new StringBuilder();
    private long lastTyped;

    public ComboboxSpeedSearch(JComboBox<?> comboBox, Void sig) {
        this.comboBox = comboBox;
    }

    public SpeedSearchComparator getComparator() {
        return comparator;
    }

    public void setComparator(SpeedSearchComparator comparator) {
        this.comparator = comparator;
    }

    /** Installs the key handling: typed characters (within a second of each other) select the first matching item. */
    public void setupListeners() {
        comboBox.setKeySelectionManager(this::selectionForKey);
    }

    /** The text items are matched against. */
    protected @Nullable String getElementText(Object element) {
        return element == null ? null : element.toString();
    }

    private int selectionForKey(char key, ComboBoxModel<?> model) {
        long now = System.currentTimeMillis();
        if (now - lastTyped > RESET_AFTER_MILLIS) typed.setLength(0);
        lastTyped = now;
        typed.append(key);
        String pattern = typed.toString();
        for (int i = 0; i < model.getSize(); i++) {
            String text = getElementText(model.getElementAt(i));
            if (text != null && comparator.matches(pattern, text)) return i;
        }
        return -1;
    }
}
