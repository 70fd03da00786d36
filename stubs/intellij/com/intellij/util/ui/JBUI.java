// Stand-in for the IntelliJ Platform: JBUI sizes and empty borders, unscaled.
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import java.awt.Dimension;

/**
 * Gives sizes and empty borders with no scaling: scale returns its argument, while the platform
 * multiplies by the IDE's scale factor.
 */
public final class JBUI {
    private JBUI() {
    }

    public static int scale(int value) {
        return value;
    }

    public static Dimension emptySize() {
        return new Dimension(0, 0);
    }

    public static Dimension size(int width, int height) {
        return new Dimension(width, height);
    }

    public static final class Borders {
        private Borders() {
        }

        public static Border empty() {
            return new EmptyBorder(0, 0, 0, 0);
        }

        public static Border empty(int offset) {
            return new EmptyBorder(offset, offset, offset, offset);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(top, left, bottom, right);
        }

        public static Border emptyTop(int offset) {
            return new EmptyBorder(offset, 0, 0, 0);
        }

        public static Border emptyBottom(int offset) {
            return new EmptyBorder(0, 0, offset, 0);
        }
    }
}
