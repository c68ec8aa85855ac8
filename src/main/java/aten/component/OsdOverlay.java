/*
 * Lazily created single holder of the OSD layered pane, which stacks a VideoWallPanel under a
 * ButtonLabel on the popup layer, over a black background. The mode field picks the layout: 0
 * stretches the panel over the whole pane, and 1 uses the bounds the panel computes for the pane
 * size. relayout applies that choice. It runs after toggleMode and on every pane resize through
 * OverlayResizeListener, which also sets the resized flag.
 */
package aten.component;

import aten.utils.ButtonLabel;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;

public class OsdOverlay {
    private JLayeredPane layeredPane = new JLayeredPane();
    private VideoWallPanel overlayPanel = new VideoWallPanel();
    private static OsdOverlay instance = null;
    private int mode = 0;
    private ButtonLabel label = new ButtonLabel();
    boolean resized = false;

    private OsdOverlay() {
        // With a null layout the panel's bounds come only from relayout.
        this.layeredPane.setLayout(null);
        this.layeredPane.add(overlayPanel);

        this.layeredPane.setOpaque(true);
        this.layeredPane.setBackground(Color.black);
        this.layeredPane.add(label, JLayeredPane.POPUP_LAYER);
        this.layeredPane.addComponentListener(new OverlayResizeListener(this));
    }

    public static OsdOverlay getInstance() {
        if (instance == null) {
            instance = new OsdOverlay();
        }
        return instance;
    }

    public JLayeredPane getLayeredPane() {
        return this.layeredPane;
    }

    /**
     * Only stores the mode; the layout changes at the next relayout.
     */
    public void setMode(final int mode) {
        this.mode = mode;
    }

    public VideoWallPanel getOverlayPanel() {
        return this.overlayPanel;
    }

    public void resetLabel() {
        if (this.label != null) {
            // Only resets the shared resume button to its state 0 images; nothing happens before that
            // button exists.
            if (ButtonLabel.resumeButton != null) {
                ButtonLabel.resumeButton.setState(0);
            }
        }
    }

    public ButtonLabel getLabel() {
        return this.label;
    }

    public void toggleMode() {
        if (this.mode == 0) {
            this.mode = 1;
        } else {
            this.mode = 0;
        }
        this.relayout();
    }

    public boolean isResized() {
        return this.resized;
    }

    public void relayout() {
        int paneWidth = this.layeredPane.getWidth();
        int paneHeight = this.layeredPane.getHeight();
        // A pane with zero width or height is skipped, and the next resize lays it out again.
        if ((paneWidth <= 0) || (paneHeight <= 0)) {
            return;
        }
        if (this.mode == 1) {
            Rectangle rect = this.overlayPanel.computeBounds(paneWidth, paneHeight);
            // A null rectangle keeps the panel's previous bounds and also skips update and
            // repaint.
            if (rect == null) {
                return;
            }
            this.overlayPanel.setBounds(rect);
        } else if (this.mode == 0) {
            this.overlayPanel.setBounds(0, 0, paneWidth, paneHeight);
        }

        this.overlayPanel.update();
        this.overlayPanel.repaint();
    }
}
