/*
 * Shows a draggable, translucent message panel that hides itself after displayMillis. Each display
 * starts a new timer thread running run(), and any timer still alive is interrupted. The timer
 * hides the label only if it is still the current hideTimer, so an older timer cannot hide a newer
 * message. Dragging, clamping and re-clamping on parent resize work as in ButtonLabel.
 */
package aten.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TimedMessageLabel extends JPanel implements MouseListener,
		MouseMotionListener, Runnable {
	private JLabel messageLabel = null;
	private int dragOffsetX, dragOffsetY;
	/**
	 * Written by display and read by the event-thread runnable in run; volatile so that identity
	 * check sees the latest timer.
	 */
	private volatile Thread hideTimer = null;
	/**
	 * Defaults to 5000 ms. showTimed changes it for good, so later showMessage calls reuse the
	 * last interval; zero or less means the label never hides.
	 */
	private int displayMillis = 5000;

	private Font font = new Font("Default", Font.PLAIN, 20);
	private FontMetrics fontMetrics = getFontMetrics(font);
	private JPanel backPanel = null;
	private Container parentContainer = null;

	public TimedMessageLabel() {
		setOpaque(false);
		setLayout(null);
		backPanel = new JPanel();
		backPanel.setLayout(null);
		backPanel.setBackground(new Color(255, 255, 255, 0x90));
		String msg = " ";
		messageLabel = new JLabel(msg);
		messageLabel.setFont(font);
		int msgwidth = fontMetrics.stringWidth(msg);
		int height = fontMetrics.getHeight() + 10;
		messageLabel.setVerticalAlignment(SwingConstants.TOP);
		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		messageLabel.setOpaque(false);
		messageLabel.setForeground(Color.black);

		// There is 20 pixels of padding on each side of the text, hence the 40 added to the width.
		messageLabel.setBounds(20, 5, msgwidth, height - 10);
		backPanel.setBounds(0, 0, 40 + msgwidth, height);

		setSize(40 + msgwidth, height);
		add(backPanel);
		backPanel.add(messageLabel);

		addMouseMotionListener(this);
		addMouseListener(this);
		addHierarchyListener(new TimedMessageHierarchyListener(this));
	}

	public void setStatusText(String text) {
		// Intentionally does nothing.
	}

	/**
	 * The old timer is interrupted so it stops sleeping. Even if it wakes first, hideTimer already
	 * points at the new thread, so it does not hide the label.
	 */
	public void display() {
		if (hideTimer != null && hideTimer.isAlive()) {
			hideTimer.interrupt();
		}
		hideTimer = new Thread(this);
		setVisible(true);
		hideTimer.start();
	}

	public void showMessage(String msg) {
		setMessage(msg);
		display();
	}

	public void showTimed(String msg, int interval) {
		displayMillis = interval;
		setMessage(msg);
		display();
	}

	public void setMessage(String message) {
		String msg = "";
		// A null message becomes the text "null".
		msg += message + "";

		int msgwidth = fontMetrics.stringWidth(msg);
		int height = fontMetrics.getHeight() + 10;
		backPanel.setBounds(0, 0, 40 + msgwidth, height);
		setSize(40 + msgwidth, height);
		messageLabel.setBounds(20, 5, msgwidth, height - 10);

		messageLabel.setText(msg);
		repaint();
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		int xloc = ((Component) e.getSource()).getX();
		int yloc = ((Component) e.getSource()).getY();

		// Converts the event to parent coordinates and subtracts the press offset, as in
		// ButtonLabel.
		moveTo(e.getX() - dragOffsetX + xloc, e.getY() - dragOffsetY + yloc);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		int xloc = ((Component) e.getSource()).getX();
		int yloc = ((Component) e.getSource()).getY();

		dragOffsetX = e.getX();
		dragOffsetY = e.getY();
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * As in ButtonLabel, right and bottom are clamped before left and top, so an oversized panel
	 * is pinned at 0, and with no parent the result is (0,0).
	 */
	private Point clampLocation(int newx, int newy) {
		if (getParent() == null) {
			return new Point(0, 0);
		}

		int maxX = getParent().getWidth();
		int maxY = getParent().getHeight();
		int objectWidth = getWidth();
		int objectHeight = getHeight();

		if (newx + objectWidth > maxX) {
			newx = maxX - objectWidth;
		}

		if (newy + objectHeight > maxY) {
			newy = maxY - objectHeight;
		}

		if (newx < 0) {
			newx = 0;
		}
		if (newy < 0) {
			newy = 0;
		}

		return new Point(newx, newy);
	}

	/**
	 * Registers at most one resize listener per distinct parent, using the current getParent()
	 * rather than the argument.
	 */
	void attachToParent(Container parent) {
		if (getParent() == null) {
			return;
		}
		if (getParent() == parentContainer) {
			return;
		}

		Container newParent = getParent();
		parentContainer = newParent;
		newParent.addComponentListener(new TimedMessageResizeListener(this));
	}

	public void moveTo(int xloc, int yloc) {
		setLocation(clampLocation(xloc, yloc));
	}

	/**
	 * Runs on its own thread and hides the label on the Swing event thread, unless a newer message
	 * has taken over the label meanwhile.
	 */
	public void run() {
		try {
			// When displayMillis is zero or less, the thread ends at once and the label stays
			// visible.
			if (displayMillis > 0) {
				Thread.sleep(displayMillis);
				// The timer thread is captured so the event-thread runnable can check whether a
				// newer display has replaced it.
				final Thread timer = Thread.currentThread();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (hideTimer == timer) {
							setVisible(false);
						}
					}
				});

			}
		} catch (InterruptedException e) {
			// Go quietly
		} catch (Exception e) { // Anything else ...
			e.printStackTrace();
		}
	}

}
