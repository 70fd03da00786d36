// Stand-in for the IntelliJ Platform: AllIcons as small painted 16x16 icons.
package com.intellij.icons;

import javax.swing.Icon;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

/**
 * Each icon here is painted with Java2D lines in fixed greys at a fixed 16x16 size, unlike
 * IntelliJ, whose AllIcons are loaded from SVG resources that scale for HiDPI and follow the dark
 * theme.
 */
public final class AllIcons {
    private AllIcons() {
    }

    public static final class Actions {
        public static final Icon Help = new Painted(g -> {
            g.drawOval(2, 2, 11, 11);
            g.drawArc(5, 4, 5, 4, -30, 210);
            g.drawLine(8, 8, 8, 9);
            g.fillRect(7, 11, 2, 2);
        });
        public static final Icon MenuSaveall = new Painted(g -> {
            g.drawRect(2, 2, 11, 11);
            g.fillRect(5, 2, 6, 4);
            g.drawRect(4, 9, 7, 4);
        });
        public static final Icon Refresh = new Painted(g -> {
            g.draw(new Arc2D.Double(3, 3, 10, 10, 60, 270, Arc2D.OPEN));
            g.fillPolygon(new int[] {10, 14, 10}, new int[] {1, 4, 7}, 3);
        });
        public static final Icon Selectall = new Painted(g -> {
            g.drawRect(2, 2, 11, 11);
            g.drawPolyline(new int[] {4, 7, 12}, new int[] {8, 11, 4}, 3);
        });
        public static final Icon Unselectall = new Painted(g -> g.drawRect(2, 2, 11, 11));

        private Actions() {
        }
    }

    public static final class General {
        public static final Icon Add = new Painted(g -> {
            g.drawLine(8, 3, 8, 13);
            g.drawLine(3, 8, 13, 8);
        });
        public static final Icon Settings = new Painted(g -> {
            g.drawOval(5, 5, 6, 6);
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * i / 4;
                g.drawLine((int) Math.round(8 + 4 * Math.cos(a)), (int) Math.round(8 + 4 * Math.sin(a)),
                        (int) Math.round(8 + 6.5 * Math.cos(a)), (int) Math.round(8 + 6.5 * Math.sin(a)));
            }
        });

        private General() {
        }
    }

    public static final class ToolbarDecorator {
        public static final Icon Import = new Painted(g -> {
            g.drawLine(8, 2, 8, 10);
            g.drawPolyline(new int[] {4, 8, 12}, new int[] {7, 11, 7}, 3);
            g.drawLine(3, 14, 13, 14);
        });

        private ToolbarDecorator() {
        }
    }

    private interface Painter {
        void paint(Graphics2D g);
    }

    private static final class Painted implements Icon {
        private final Painter painter;

        Painted(Painter painter) {
            this.painter = painter;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            boolean enabled = c == null || c.isEnabled();
            g2.setColor(enabled ? new Color(0x6C707E) : new Color(0xB0B3BA));
            painter.paint(g2);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
