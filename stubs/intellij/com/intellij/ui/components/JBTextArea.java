// Stand-in for the IntelliJ Platform: JBTextArea, a plain JTextArea.
package com.intellij.ui.components;

import javax.swing.JTextArea;

public class JBTextArea extends JTextArea {
    public JBTextArea() {
        super();
    }
}
