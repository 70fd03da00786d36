// Stand-in for the IntelliJ Platform: JBFont, a java.awt.Font with the heading size.
package com.intellij.util.ui;

import javax.swing.UIManager;
import java.awt.Font;

public class JBFont extends Font {
    private JBFont(Font font) {
        super(font);
    }

    /** A second-level heading: the label font, bold and larger. */
    public static JBFont h2() {
        Font label = UIManager.getFont("Label.font");
        if (label == null) label = new Font(Font.DIALOG, Font.PLAIN, 13);
        return new JBFont(label.deriveFont(Font.BOLD, Math.round(label.getSize2D() * 1.4f)));
    }
}
