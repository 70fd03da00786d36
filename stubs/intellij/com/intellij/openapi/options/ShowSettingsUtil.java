// Stand-in for the IntelliJ Platform: ShowSettingsUtil showing one Configurable in a modal JDialog with OK/Apply/Cancel.
package com.intellij.openapi.options;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

public final class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    private ShowSettingsUtil() {
    }

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shows a new instance of the configurable in a modal dialog ("settingsDialog", buttons "okButton",
     * "applyButton", "cancelButton"); Apply is enabled while isModified().
     */
    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
        Configurable configurable;
        try {
            // A fresh instance is built through the no-argument constructor on every call, whereas
            // IntelliJ uses the configurable registered for the class and opens it inside its full
            // Settings dialog.
            configurable = configurableClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + configurableClass.getName(), e);
        }
        JDialog dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                configurable.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("settingsDialog");
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JComponent component = configurable.createComponent();
        configurable.reset();

        JButton ok = new JButton("OK");
        JButton apply = new JButton("Apply");
        JButton cancel = new JButton("Cancel");
        ok.setName("okButton");
        apply.setName("applyButton");
        cancel.setName("cancelButton");
        Timer modifiedCheck = new Timer(250, e -> apply.setEnabled(configurable.isModified()));
        modifiedCheck.setInitialDelay(0);

        ok.addActionListener(e -> {
            if (applyIfModified(dialog, configurable)) dialog.dispose();
        });
        apply.addActionListener(e -> {
            applyIfModified(dialog, configurable);
            apply.setEnabled(configurable.isModified());
        });
        cancel.addActionListener(e -> dialog.dispose());
        apply.setEnabled(configurable.isModified());

        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
        if (component != null) root.add(component, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(apply);
        root.add(buttons, BorderLayout.SOUTH);
        root.registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(root);
        dialog.getRootPane().setDefaultButton(ok);
        modifiedCheck.start();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        try {
            dialog.setVisible(true);
        } finally {
            modifiedCheck.stop();
            dialog.dispose();
            configurable.disposeUIResources();
        }
    }

    /** Applies when modified and saves the settings; false when apply() failed. */
    private static boolean applyIfModified(JDialog dialog, Configurable configurable) {
        if (!configurable.isModified()) return true;
        try {
            configurable.apply();
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(dialog, String.valueOf(e.getMessage()), "Cannot apply settings",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        ApplicationManager.getApplication().saveSettings();
        return true;
    }
}
