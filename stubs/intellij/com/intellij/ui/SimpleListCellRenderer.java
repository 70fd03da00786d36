// Stand-in for the IntelliJ Platform: SimpleListCellRenderer, a JBLabel list renderer filled by a Customizer.
package com.intellij.ui;

import com.intellij.ui.components.JBLabel;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public final class SimpleListCellRenderer<T> extends JBLabel implements ListCellRenderer<T> {
    private final Customizer<? super T> customizer;

    private SimpleListCellRenderer(Customizer<? super T> customizer) {
        this.customizer = customizer;
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    }

    public static <T> SimpleListCellRenderer<T> create(Customizer<? super T> customizer) {
        return new SimpleListCellRenderer<>(customizer);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        setText("");
        setIcon(null);
        setToolTipText(null);
        setEnabled(true);
        setFont(list.getFont());
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        customizer.customize(this, value, index);
        if (getText() == null || getText().isEmpty()) setText(" ");
        return this;
    }

    @FunctionalInterface
    public interface Customizer<T> {
        void customize(JBLabel label, T value, int index);
    }
}
