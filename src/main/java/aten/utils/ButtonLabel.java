/*
 * Builds a draggable, translucent toolbar: a row of nine 18-pixel image buttons followed by a text
 * message, sized from the font metrics. Each button reports clicks to onButtonAction, which uses
 * the button index to pick a ClientManager or OsdOverlay call. Pressing and dragging moves the
 * panel, and clampLocation keeps it inside its parent. When the panel gains a parent, the
 * hierarchy listener calls attachToParent, which registers a resize listener on that parent so the
 * panel is clamped again whenever the parent shrinks.
 */
package aten.utils;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.DeviceEntry;
import aten.component.OsdOverlay;
import aten.component.PortPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class ButtonLabel extends JPanel implements ButtonActionListener, MouseListener,
		MouseMotionListener {
	private JLabel textLabel = null;
	private int pressX, pressY;

	private Font font = new Font("Arial", Font.PLAIN, 20);
	/**
	 * Measured from the same font that is set on textLabel, so the widths computed in the
	 * constructor and in setMessage match the drawn text.
	 */
	private FontMetrics fontMetrics = getFontMetrics(font);
	private JPanel backPanel = null;

	/**
	 * The array index becomes the button ID that onButtonAction switches on, and tooltips is
	 * indexed in parallel, so reordering either array changes what each button does.
	 */
	private String[] buttonNames = { "tv_pause", "tv_bk4", "tv_bk", "tv_fw",
			"tv_fw4", "tv_plus", "tv_minus", "tv_4_3", "tv_exit", };
	private String[] tooltips = { "Pause Scanning", "Skip back 4 ports",
			"Skip back 1 port", "Skip ahead 1 port", "Skip ahead 4 ports",
			"Show more ports", "Show fewer ports", "Toggle 4:3 ratio",
			"Exit array mode", };
	private JPopupMenu popupMenu = null;
	/**
	 * Holds the pause/resume button (index 0) of the most recently constructed label; each new
	 * ButtonLabel overwrites it.
	 */
	public static ImageButton resumeButton = null;
	/**
	 * The parent a resize listener was last registered on; attachToParent compares against it so
	 * the same parent is not given a second listener.
	 */
	private Container lastParent = null;

	public ButtonLabel() {
		setOpaque(false);
		setLayout(null);
		backPanel = new JPanel();
		backPanel.setLayout(null);
		// An alpha of 0x90 (144 of 255) makes the strip behind the buttons and text partly
		// transparent.
		backPanel.setBackground(new Color(255, 255, 255, 0x90));
		String msg = "TV Wall OSD";
		textLabel = new JLabel(msg);
		textLabel.setFont(font);
		int msgwidth = fontMetrics.stringWidth(msg);
		// Adds 5 pixels of padding above and below the text: the label sits at y=5 with height
		// minus 10.
		int height = fontMetrics.getHeight() + 10;

		textLabel.setVerticalAlignment(SwingConstants.TOP);
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);
		textLabel.setOpaque(false);

		textLabel.setForeground(Color.black);

		// The text starts 20 pixels after the button row; with 9 buttons of 18 pixels this is 20 +
		// 162 = 182.
		int initialOffset = 20 + buttonNames.length * 18;

		textLabel.setBounds(initialOffset, 5, msgwidth, height - 10);

		// The button row, a 20-pixel gap before the text and 20 pixels after it: for a 100-pixel
		// message, 40 + 100 + 162 = 302.
		int totwidth = 40 + msgwidth + buttonNames.length * 18;
		backPanel.setBounds(0, 0, totwidth, height);

		setSize(totwidth, height);

		int i, initx;
		ImageButton button;
		for (i = 0; i < buttonNames.length; i++) {
			// The index is passed as the action flags, so fireClick reports the button ID in the
			// lower 16 bits and ORs the button state into the upper 16.
			button = new ImageButton(i);
			button.setNormalImage(ResourceImages.loadImage(buttonNames[i]
					+ ".gif"));
			button.setHoverImage(ResourceImages.loadImage(buttonNames[i]
					+ "_on.gif"));
			button.setToolTipText(tooltips[i]);
			initx = i * 18;
			// Centres the 18-pixel button vertically: height / 2 - 9.
			button.setBounds(initx, height / 2 - 9, 18, 18);
			button.addListener(this);
			// Only the pause button gets second-state images, so only it toggles on each click
			// between pause and resume and reports a changing state.
			if (i == 0) {
				button
						.setStateImages(
								ResourceImages.loadImage("tv_resume.gif"),
								ResourceImages.loadImage("tv_resume_on.gif"));
				button.setAltTooltip("Resume Scanning");
				resumeButton = button;
			}
			backPanel.add(button);
		}

		add(backPanel);
		backPanel.add(textLabel);
		addMouseMotionListener(this);
		addMouseListener(this);
		addHierarchyListener(new ButtonLabelHierarchyListener(this));
	}

	public void setStatusText(String text) {
		// Intentionally does nothing.
	}

	/**
	 * Flips the current visibility, so it both shows and hides.
	 */
	public void toggleVisibility() {
		if (isVisible()) {
			setVisible(false);
		} else {
			setVisible(true);
		}
	}

	/**
	 * Because this toggles instead of simply showing, a second call hides the panel even with a
	 * new message.
	 */
	public void showMessage(String msg) {
		setMessage(msg);
		toggleVisibility();
	}

	/**
	 * Repeats the constructor's layout for the new text. A null message becomes the text "null"
	 * through string concatenation.
	 */
	public void setMessage(String message) {

		String msg = "";
		msg += message + "";

		int msgwidth = fontMetrics.stringWidth(msg);
		int height = fontMetrics.getHeight() + 10;

		int initialOffset = 20 + buttonNames.length * 18;
		textLabel.setBounds(initialOffset, 5, msgwidth, height - 10);

		int totwidth = 40 + msgwidth + buttonNames.length * 18;
		backPanel.setBounds(0, 0, totwidth, height);

		setSize(totwidth, height);
		textLabel.setText(msg);
	}

	/**
	 * Only the first call has an effect; later items are ignored once the menu exists.
	 */
	public void setPopupItem(JMenuItem item) {
		if (null != popupMenu) {
			return;
		}
		popupMenu = new JPopupMenu();
		popupMenu.add(item);
		addMouseListener(this);
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * The event coordinates are relative to the source, so adding the source's location converts
	 * them to parent coordinates. Subtracting the press offset keeps the grabbed point under the
	 * cursor: with a press at (10,5), the panel at (100,50) and a drag event at (30,5), it moves
	 * to (120,50).
	 */
	public void mouseDragged(MouseEvent e) {
		int xloc = ((Component) e.getSource()).getX();
		int yloc = ((Component) e.getSource()).getY();

		moveTo(e.getX() - pressX + xloc, e.getY() - pressY + yloc);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// The offset of the press inside the panel, which mouseDragged subtracts.
		pressX = e.getX();
		pressY = e.getY();
		// The popup trigger comes with the press on some platforms and the release on others.
		if (popupMenu != null && e.isPopupTrigger()) {
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void mouseReleased(MouseEvent e) {
		// The popup trigger is checked on release as well, so the menu opens on platforms that
		// signal it there.
		if (popupMenu != null && e.isPopupTrigger()) {
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The right and bottom limits are applied before the left and top ones, so a panel larger than
	 * its parent is pinned at 0. For example, a 450-wide panel in a 400-wide parent gives 400 -
	 * 450 = -50, which becomes 0. Without a parent the result is (0,0).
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
	 * The argument is not used; the current getParent() is what gets registered. Listeners added
	 * to earlier parents stay in place.
	 */
	void attachToParent(Container parent) {
		if (getParent() == null) {
			return;
		}
		if (getParent() == lastParent) {
			return;
		}
		Container newParent = getParent();
		lastParent = newParent;
		newParent.addComponentListener(new ButtonLabelResizeListener(this));
	}

	public void moveTo(int xloc, int yloc) {
		setLocation(clampLocation(xloc, yloc));
	}

	@Override
	public void onButtonAction(MouseEvent e, int flags) {
		// Flags is made up of 16 bits of button ID and 16 bits
		// of button state. Use bit masks to access accordingly
		switch (flags & 0xffff) {
		case 0:
			// By the time this runs, fireClick has already toggled the state. The first click
			// moves the state from 0 to 1, so false is passed; the next click moves it back to 0
			// and passes true.
			ClientManager.getInstance().startSession((flags & ~0xffff) == 0,
					false, null);
			break;

		case 1:
			// Buttons 1 to 4 step through devices by -4, -1, +1 and +4.
			ClientManager.getInstance().switchDevice(-4);
			break;

		case 2:
			ClientManager.getInstance().switchDevice(-1);
			break;

		case 3:
			ClientManager.getInstance().switchDevice(1);
			break;

		case 4:
			ClientManager.getInstance().switchDevice(4);
			break;

		case 5:
			OsdOverlay.getInstance().getOverlayPanel().shift(1);
			break;

		case 6:
			OsdOverlay.getInstance().getOverlayPanel().shift(-1);
			break;

		case 7:
			OsdOverlay.getInstance().toggleMode();
			break;

		case 8:
			// In locked mode, locked mode is turned off and the view routes to the dongle of the
			// first device in the first device group. Otherwise the selected cell's port is
			// connected. With no selected cell, running stops, the OSD is shown, the current
			// device's port hot key is applied and the view routes to the current dongle.
			if (OsdOverlay.getInstance().getOverlayPanel().isLockedMode()) {
				OsdOverlay.getInstance().getOverlayPanel().setLockedMode(false);
				OsdOverlay.getInstance().getOverlayPanel().setLockedMode(false);
				ClientManager.getInstance()
						.routeToDevice(
								((DeviceEntry) (ClientManager.getInstance().getDeviceGroups()[0])
										.getDevices().elementAt(0))
										.getPort().dongleId, null);
			} else {
				PortPanel panel = OsdOverlay.getInstance().getOverlayPanel()
						.getSelectedCell();
				if (panel != null) {
					panel.connectSelectedPort();
				} else {
					ClientManager.getInstance().setRunning(false);
					ClientManager.getInstance().notifyState(false);
					CC2000Agent.frameManager.showOsd(true);
					CC2000Agent.frameManager.setStatusText("Change port ...");

					ClientManager
							.getInstance()
							.applyHotKey(
									ClientManager.getInstance()
											.getCurrentDevice().getPort());
					ClientManager.getInstance().routeToDevice(
							ClientManager.getInstance().getDongleId(), null);
				}

			}
			break;

		}
	}

	/**
	 * A standalone frame that shows the label on the popup layer of a black layered pane.
	 */
	public static void main(String[] args) {
		JFrame mainframe = new JFrame("PopupMenuDemo");
		mainframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ButtonLabel label = new ButtonLabel();
		JLayeredPane panel = new JLayeredPane();
		panel.setLayout(null);
		panel.setOpaque(true);
		panel.setBackground(Color.black);
		panel.add(label, JLayeredPane.POPUP_LAYER);
		mainframe.getContentPane().add(panel);
		mainframe.setSize(450, 260);
		mainframe.setUndecorated(false);
		mainframe.setVisible(true);
	}

}
