// Stand-in for the IntelliJ Platform: StatusText, the text a component shows while it is empty.
package com.intellij.util.ui;

import javax.swing.JComponent;

public class StatusText {
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public String getText() {
        return text;
    }

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        if (owner != null) owner.repaint();
        return this;
    }
}
