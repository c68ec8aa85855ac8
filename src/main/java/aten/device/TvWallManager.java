package aten.device;

import aten.Setting.VSDataHandler;
import aten.utils.Data.RealTVWallData;

import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Moves the viewer frame over its Real TV wall cell and puts it back afterwards.
 */
public class TvWallManager
{
	private static TvWallManager instance = null;

	private boolean wallMode = false;
	/** Decoration and bounds of the frame before it went on the wall. */
	private boolean savedUndecorated = false;
	private Rectangle savedBounds = null;

	public static synchronized TvWallManager getInstance()
	{
		if (instance == null)
			instance = new TvWallManager();
		return instance;
	}

	private JFrame getWindow()
	{
		VSDataHandler handler = SessionCallbacks.getInstance().getFrame(0);
		if (handler == null)
			return null;
		return handler.getWindow();
	}

	/**
	 * Leaves the wall: gives the frame back its decoration and bounds. Does nothing when not on
	 * the wall.
	 */
	public void restoreWall()
	{
		if (!wallMode)
			return;
		wallMode = false;
		JFrame frame = getWindow();
		if (frame == null)
			return;
		boolean visible = frame.isVisible();
		// setUndecorated needs a frame that is not displayable
		frame.dispose();
		frame.setUndecorated(savedUndecorated);
		frame.setBounds(savedBounds);
		if (visible)
			frame.setVisible(true);
	}

	/**
	 * bStart shows the frame undecorated over the cell; otherwise the frame is hidden and leaves
	 * the wall. Returns 0, or -1 when there is no frame.
	 */
	public int updateWall(RealTVWallData d)
	{
		JFrame frame = getWindow();
		if (frame == null || d == null)
			return -1;
		if (d.bStart) {
			if (!wallMode) {
				savedUndecorated = frame.isUndecorated();
				savedBounds = frame.getBounds();
				wallMode = true;
			}
			frame.dispose();
			frame.setUndecorated(true);
			frame.setBounds(d.x, d.y, d.width, d.height);
			frame.setVisible(true);
		} else {
			frame.setVisible(false);
			restoreWall();
		}
		return 0;
	}
}
