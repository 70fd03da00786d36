// Stand-in for the IntelliJ Platform: JBPopupMenu, a plain JPopupMenu.
package com.intellij.openapi.ui;

import javax.swing.JPopupMenu;

public class JBPopupMenu extends JPopupMenu {
    public JBPopupMenu() {
        super();
    }
}
