// Stand-in for the IntelliJ Platform: TextFieldWithBrowseButton, a JTextField with a "..." button that opens a folder chooser.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.TextAccessor;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.io.File;

public class TextFieldWithBrowseButton extends JPanel implements TextAccessor {
    private final JTextField textField = new JTextField();
    private final JButton browseButton = new JButton("...");

    public TextFieldWithBrowseButton() {
        super(new BorderLayout(2, 0));
        browseButton.setName("browseButton");
        browseButton.setToolTipText("Browse");
        add(textField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
    }

    /** Makes the button open a chooser for the descriptor; the chosen path goes into the field. */
    public void addBrowseFolderListener(String title, String description, Project project,
                                        FileChooserDescriptor descriptor) {
        if (title != null) descriptor.withTitle(title);
        if (description != null) descriptor.withDescription(description);
        browseButton.addActionListener(e -> {
            String current = getText().trim();
            // In this stub any typed path becomes a VirtualFile, whether or not it exists; the
            // platform finds no VirtualFile for a missing path.
            VirtualFile toSelect = current.isEmpty() ? null : new VirtualFile(new File(current));
            VirtualFile chosen = FileChooser.chooseFile(descriptor, project, toSelect);
            if (chosen != null) setText(chosen.getPath());
        });
    }

    public JTextField getTextField() {
        return textField;
    }

    @Override
    public String getText() {
        return textField.getText();
    }

    @Override
    public void setText(String text) {
        textField.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }
}
