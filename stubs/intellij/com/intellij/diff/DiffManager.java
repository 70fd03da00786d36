// Stand-in for the IntelliJ Platform: DiffManager showing a request's two sides in a (non-modal) JFrame.
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

/**
 * Shows a diff as two plain text areas side by side in a separate frame, with no highlighting of
 * the differences, unlike the platform's diff viewer.
 */
public final class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();

    private DiffManager() {
    }

    public static DiffManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens a window titled with the request's title showing its two contents side by side
     * (window "diffWindow", text areas or empty panes "diffContent0"/"diffContent1", titles "diffTitle0"/"diffTitle1").
     */
    public void showDiff(Project project, DiffRequest request) {
        // Any request other than SimpleDiffRequest is rejected here, while the platform's
        // DiffManager accepts other request types.
        if (!(request instanceof SimpleDiffRequest)) {
            throw new IllegalArgumentException("Unsupported diff request: " + request);
        }
        if (SwingUtilities.isEventDispatchThread()) show(project, (SimpleDiffRequest) request);
        else SwingUtilities.invokeLater(() -> show(project, (SimpleDiffRequest) request));
    }

    private static void show(Project project, SimpleDiffRequest request) {
        String title = request.getTitle() == null ? "" : request.getTitle();
        JFrame frame = new JFrame(title);
        frame.setName("diffWindow");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        List<DiffContent> contents = request.getContents();
        List<String> titles = request.getContentTitles();
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                side(contents.get(0), titles.get(0), 0), side(contents.get(1), titles.get(1), 1));
        split.setResizeWeight(0.5);
        split.setContinuousLayout(true);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.setSize(1100, 720);
        frame.setLocationRelativeTo(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());

        Disposable closeWithProject = frame::dispose;
        frame.addWindowListener(new WindowAdapter() {
            private boolean closed;

            @Override
            public void windowClosed(WindowEvent e) {
                if (closed) return;
                closed = true;
                if (project != null) Disposer.dispose(closeWithProject);
                request.onAssigned(false);
            }
        });
        if (project != null) Disposer.register(project, closeWithProject);
        request.onAssigned(true);
        frame.setVisible(true);
    }

    private static JComponent side(DiffContent content, String title, int index) {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel label = new JLabel(title == null ? " " : title);
        label.setName("diffTitle" + index);
        label.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        panel.add(label, BorderLayout.NORTH);
        JComponent body;
        if (content instanceof DocumentContent) {
            JTextArea area = new JTextArea(((DocumentContent) content).getDocument().getSwingDocument());
            area.setName("diffContent" + index);
            area.setEditable(content instanceof DiffContentFactory.TextContent
                    && ((DiffContentFactory.TextContent) content).editable);
            area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
            area.setCaretPosition(0);
            body = new JScrollPane(area);
        } else {
            JPanel empty = new JPanel();
            empty.setName("diffContent" + index);
            body = empty;
        }
        panel.add(body, BorderLayout.CENTER);
        return panel;
    }
}
