// Stand-in for the IntelliJ Platform: JBPanel, a plain JPanel.
package com.intellij.ui.components;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class JBPanel<T extends JBPanel> extends JPanel {
    public JBPanel() {
        super();
    }

    public JBPanel(LayoutManager layout) {
        super(layout);
    }
}
