// Stand-in for the IntelliJ Platform: Messages shown through JOptionPane (or answered by TestDialogManager's hook).
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Answers message, yes/no and input dialogs from the installed test dialog when there is one, else
 * shows a JOptionPane on the event thread over the active window; unlike the platform, the project
 * argument is ignored.
 */
public final class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;

    private Messages() {
    }

    public static Icon getQuestionIcon() {
        return icon("OptionPane.questionIcon", "?", new Color(0x3574F0));
    }

    public static Icon getWarningIcon() {
        return icon("OptionPane.warningIcon", "!", new Color(0xE0A000));
    }

    public static void showErrorDialog(@Nullable Project project, String message, String title) {
        TestDialog test = TestDialogManager.testDialog();
        if (test != null) {
            test.show(message);
            return;
        }
        FileChooser.onEdt(() -> {
            JOptionPane.showMessageDialog(FileChooser.activeWindow(), message, title, JOptionPane.ERROR_MESSAGE);
            return null;
        });
    }

    public static void showInfoMessage(@Nullable Project project, String message, String title) {
        TestDialog test = TestDialogManager.testDialog();
        if (test != null) {
            test.show(message);
            return;
        }
        FileChooser.onEdt(() -> {
            JOptionPane.showMessageDialog(FileChooser.activeWindow(), message, title, JOptionPane.INFORMATION_MESSAGE);
            return null;
        });
    }

    /** Asks a yes/no question with the given button texts; YES or NO (closing the dialog is NO). */
    public static int showYesNoDialog(@Nullable Project project, String message, String title,
                                      String yesText, String noText, @Nullable Icon icon) {
        TestDialog test = TestDialogManager.testDialog();
        if (test != null) return test.show(message);
        Integer answer = FileChooser.onEdt(() -> JOptionPane.showOptionDialog(FileChooser.activeWindow(), message, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
                new Object[] {yesText, noText}, yesText));
        return answer != null && answer == JOptionPane.YES_OPTION ? YES : NO;
    }

    /** Asks for a line of text; null when cancelled. */
    public static @Nullable String showInputDialog(@NotNull Component parent, String message, String title,
                                                   @Nullable Icon icon) {
        TestInputDialog test = TestDialogManager.testInputDialog();
        if (test != null) return test.show(message);
        return FileChooser.onEdt(() -> (String) JOptionPane.showInputDialog(parent, message, title,
                JOptionPane.QUESTION_MESSAGE, icon, null, null));
    }

    /** The look and feel's icon, or a small painted one. */
    private static Icon icon(String key, String glyph, Color color) {
        // Icons come from the Swing look and feel, else a painted 32x32 disc, not from the
        // platform's own icon set.
        Icon icon = UIManager.getIcon(key);
        if (icon != null) return icon;
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.fillOval(x, y, 32, 32);
                g2.setColor(Color.WHITE);
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
                int w = g2.getFontMetrics().stringWidth(glyph);
                g2.drawString(glyph, x + (32 - w) / 2, y + 24);
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public int getIconHeight() {
                return 32;
            }
        };
    }
}
