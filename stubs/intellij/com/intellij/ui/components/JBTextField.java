// Stand-in for the IntelliJ Platform: JBTextField, a JTextField that paints its empty text while it is empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import com.intellij.util.ui.UIUtil;

import javax.swing.JTextField;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

/**
 * Paints the empty text as one plain string, unlike the IntelliJ Platform, whose empty text can
 * hold several styled, clickable fragments.
 */
public class JBTextField extends JTextField {
    private final StatusText emptyText = new StatusText(this);

    public JBTextField() {
        super();
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String hint = emptyText.getText();
        if (hint.isEmpty() || !getText().isEmpty()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(UIUtil.getInactiveTextColor());
        g2.setFont(getFont());
        Insets insets = getInsets();
        int baseline = insets.top + (getHeight() - insets.top - insets.bottom + g2.getFontMetrics().getAscent()
                - g2.getFontMetrics().getDescent()) / 2;
        g2.drawString(hint, insets.left + 1, baseline);
        g2.dispose();
    }
}
