// Stand-in for the IntelliJ Platform: DialogWrapper, a modal JDialog with a center panel and OK/Cancel buttons.
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public abstract class DialogWrapper {
    private final JDialog dialog;
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");
    private boolean ok;

    /**
     * canBeParent is ignored here; IntelliJ uses it to decide whether other dialogs may have this
     * one as their parent.
     */
    protected DialogWrapper(Component parent, boolean canBeParent) {
        Window owner = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setName("dialogWrapper");
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        okButton.setName("okButton");
        cancelButton.setName("cancelButton");
        // The buttons call close directly, so subclasses cannot step in on OK or Cancel, unlike
        // IntelliJ, where the buttons go through the overridable doOKAction and doCancelAction.
        okButton.addActionListener(e -> close(true));
        cancelButton.addActionListener(e -> close(false));
    }

    /** The panel shown in the middle of the dialog. */
    protected abstract @Nullable JComponent createCenterPanel();

    public @Nullable JComponent getPreferredFocusedComponent() {
        return null;
    }

    /** Builds the dialog's content; subclasses call it at the end of their constructor. */
    protected void init() {
        JPanel root = new JPanel(new BorderLayout(0, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));
        JComponent center = createCenterPanel();
        if (center != null) root.add(center, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);
        root.add(buttons, BorderLayout.SOUTH);
        root.registerKeyboardAction(e -> close(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(root);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                JComponent focused = getPreferredFocusedComponent();
                if (focused != null) focused.requestFocusInWindow();
            }
        });
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public String getTitle() {
        return dialog.getTitle();
    }

    public boolean isOKActionEnabled() {
        return okButton.isEnabled();
    }

    protected void setOKActionEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
    }

    /** Shows the modal dialog; true when it was closed with OK. */
    public boolean showAndGet() {
        ok = false;
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
        return ok;
    }

    private void close(boolean withOk) {
        if (withOk && !okButton.isEnabled()) return;
        ok = withOk;
        dialog.dispose();
    }
}
