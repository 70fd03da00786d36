// Stand-in for the IntelliJ Platform: JBSplitter, a JPanel holding a JSplitPane.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import java.awt.BorderLayout;

public class JBSplitter extends JPanel {
    private final JSplitPane splitPane;
    private final float proportion;
    private boolean proportionApplied;

    /** vertical: first component on top of the second; proportion: the first one's share. */
    public JBSplitter(boolean vertical, float proportion) {
        super(new BorderLayout());
        this.proportion = proportion;
        splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setResizeWeight(proportion);
        splitPane.setContinuousLayout(true);
        splitPane.setBorder(null);
        splitPane.setTopComponent(null);
        splitPane.setBottomComponent(null);
        add(splitPane, BorderLayout.CENTER);
    }

    public JComponent getFirstComponent() {
        return (JComponent) splitPane.getTopComponent();
    }

    public void setFirstComponent(JComponent component) {
        splitPane.setTopComponent(component);
    }

    public JComponent getSecondComponent() {
        return (JComponent) splitPane.getBottomComponent();
    }

    public void setSecondComponent(JComponent component) {
        splitPane.setBottomComponent(component);
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (!proportionApplied && splitPane.getWidth() > 0 && splitPane.getHeight() > 0) {
            proportionApplied = true;
            splitPane.setDividerLocation((double) proportion);
        }
    }
}
