/*
 * Base for windows whose Swing frame can be dropped. hide records whether the frame was showing
 * and where it was, then disposes the frame and clears the reference. restore acts only if the
 * frame was showing: it calls setFrameVisible, which subclasses override, and moves the frame back
 * to the saved location.
 */
package aten.component;

import java.awt.Point;

import javax.swing.JFrame;

public class BaseWindow {

    JFrame frame;
    Point location;
    private boolean wasVisible = false;

    JFrame detachedFrame;

    public void init() {
    }

    boolean isFrameVisible() {
        return (frame != null ? frame.isVisible() : false);
    }

    void setFrameVisible(boolean visible) {
    }

    public void hide() {
        // This has to be read before the frame is hidden, or it would always be false.
        wasVisible = isFrameVisible();

        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
            location = frame.getLocation();
        }
        frame = null;
    }

    public void restore() {
        if (this.wasVisible) {
            setFrameVisible(wasVisible);
            frame.setLocation(location);
        }
    }

    JFrame getFrame() {
        return null;
    }

    public void hideFrame() {
        setFrameVisible(false);
    }
}
