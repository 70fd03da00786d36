// Stand-in for the IntelliJ Platform: JBColor, a java.awt.Color with a light and a dark value (the light one is used).
package com.intellij.ui;

import javax.swing.UIManager;
import java.awt.Color;

public class JBColor extends Color {
    public static final JBColor RED = new JBColor(0xFF0000, 0xFF6464);
    public static final JBColor GRAY = new JBColor(0x808080, 0x808080);

    public JBColor(int rgb, int darkRgb) {
        super(rgb);
    }

    /** The look and feel's color for the key, else the default. */
    public static Color namedColor(String propertyName, Color defaultColor) {
        Color color = UIManager.getColor(propertyName);
        return color != null ? color : defaultColor;
    }

    public static Color foreground() {
        Color color = UIManager.getColor("Label.foreground");
        return color != null ? color : Color.BLACK;
    }
}
