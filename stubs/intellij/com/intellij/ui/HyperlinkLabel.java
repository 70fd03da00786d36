// Stand-in for the IntelliJ Platform: HyperlinkLabel, a link-styled JLabel that fires ACTIVATED hyperlink events on click.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

public class HyperlinkLabel extends JLabel {
    public HyperlinkLabel(String text) {
        super(text);
        Color link = UIManager.getColor("Component.linkColor");
        setForeground(link != null ? link : new Color(0x2470B3));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && isEnabled()) fireHyperlinkActivated();
            }
        });
    }

    /** The link text (the whole label is the link). */
    public void setHyperlinkText(String text) {
        setText(text);
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        listenerList.add(HyperlinkListener.class, listener);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font == null ? null : font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
    }

    private void fireHyperlinkActivated() {
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, getText());
        for (HyperlinkListener listener : listenerList.getListeners(HyperlinkListener.class)) {
            listener.hyperlinkUpdate(event);
        }
    }
}
