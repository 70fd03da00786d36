// Stand-in for the IntelliJ Platform: Content, a component shown in a tool window.
package com.intellij.ui.content;

import javax.swing.JComponent;

public interface Content {
    JComponent getComponent();

    String getDisplayName();
}
