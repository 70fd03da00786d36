// Stand-in for the IntelliJ Platform: CheckBoxList, a JList of JCheckBox items toggled by click or space.
package com.intellij.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps items in a list parallel to a model of JCheckBox rows, toggled by a left click inside a
 * cell or the space key on the selected row.
 */
public class CheckBoxList<T> extends JList<JCheckBox> {
    private final DefaultListModel<JCheckBox> boxes = new DefaultListModel<>();
    private final List<T> items = new ArrayList<>();

    public CheckBoxList() {
        setModel(boxes);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer((list, box, index, isSelected, hasFocus) -> {
            box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            box.setEnabled(list.isEnabled());
            box.setFont(list.getFont());
            box.setFocusPainted(false);
            box.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
            return box;
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!isEnabled() || e.getButton() != MouseEvent.BUTTON1) return;
                int index = locationToIndex(e.getPoint());
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) toggle(index);
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleCheckBox");
        getActionMap().put("toggleCheckBox", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = getSelectedIndex();
                if (index >= 0 && isEnabled()) toggle(index);
            }
        });
    }

    public void addItem(T item, String text, boolean selected) {
        items.add(item);
        boxes.addElement(new JCheckBox(text, selected));
    }

    public int getItemsCount() {
        return items.size();
    }

    public @Nullable T getItemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setItemSelected(T item, boolean selected) {
        int index = items.indexOf(item);
        if (index < 0) return;
        boxes.getElementAt(index).setSelected(selected);
        repaint();
    }

    public boolean isItemSelected(int index) {
        return index >= 0 && index < items.size() && boxes.getElementAt(index).isSelected();
    }

    /**
     * Unlike the platform's list, a toggle here only flips the box and repaints, telling no
     * listener.
     */
    private void toggle(int index) {
        JCheckBox box = boxes.getElementAt(index);
        box.setSelected(!box.isSelected());
        repaint();
    }
}
