// Stand-in for the IntelliJ Platform: UIUtil colors from the Swing look and feel.
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Color;

public final class UIUtil {
    private UIUtil() {
    }

    public static Color getInactiveTextColor() {
        Color color = UIManager.getColor("Label.disabledForeground");
        return color != null ? color : Color.GRAY;
    }
}
