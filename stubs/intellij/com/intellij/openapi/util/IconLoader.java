// Stand-in for the IntelliJ Platform: IconLoader reading icons with ImageIO (a blank 13x13 icon when it can't).
package com.intellij.openapi.util;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.net.URL;

public final class IconLoader {
    private IconLoader() {
    }

    /** The image at the class's resource path; a blank 13x13 icon when it is missing or unreadable (e.g. SVG). */
    public static Icon getIcon(String path, Class<?> cls) {
        URL url = cls.getResource(path);
        if (url != null) {
            try {
                BufferedImage image = ImageIO.read(url);
                if (image != null) return new ImageIcon(image);
            } catch (Exception ignored) {
                // falls back to the blank icon
            }
        }
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
            }

            @Override
            public int getIconWidth() {
                return 13;
            }

            @Override
            public int getIconHeight() {
                return 13;
            }
        };
    }
}
