/*
 * Draws one port's video thumbnail with a two-digit slot number, and connects to that port when
 * clicked. Pixels arrive either inline in a packet or as a serialized int array in a temporary
 * file; both paths end in setPixels, which reuses or replaces the image and then repaints. The
 * number is drawn green from the entry's slot, or red from the panel's own index when no entry is
 * set.
 */
package aten.component;

import aten.ByteUtil;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.DeviceEntry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.swing.JPanel;

public class PortPanel extends JPanel
{
	int portNumber = 0;

	BufferedImage image = null;

	DeviceEntry portEntry = null;

	/**
	 * Shared by every panel: 7680000 / 4 = 1,920,000 ints, which is exactly 1600 x 1200, the
	 * largest frame updateFromPacket accepts.
	 */
	public static int[] pixelBuffer = new int[7680000 / 4];

	/**
	 * Border in pixels around the image; paint shrinks the drawing area by twice this value.
	 */
	public static int margin = 1;

	public PortPanel()
	{
		initialize();
	}

	public PortPanel(int portIndex)
	{
		portNumber = portIndex;
		initialize();
	}

	public PortPanel(LayoutManager layout)
	{
		super(layout);
		initialize();
	}

	private void initialize()
	{
		setBackground(Color.BLACK);
		addMouseListener(new PortMouseListener(this));
	}

	public void connectSelectedPort()
	{
		// Running is cleared before showOsd(true), because showOsd refuses to show the OSD while
		// the client runs and a video frame is up. Then the hot key is applied and routing goes to
		// the entry's dongle, or to the current device when no entry is set.
		ClientManager.getInstance().setRunning(false);
		ClientManager.getInstance().notifyState(false);
		CC2000Agent.frameManager.showOsd(true);

		if (portEntry != null)
		{
			ClientManager.getInstance().applyHotKey(portEntry.getPort());
			ClientManager.getInstance().routeToDevice(portEntry.getPort().dongleId, null);
		}
		else
		{
			CC2000Agent.frameManager.setStatusText("Change port ...");
			ClientManager.getInstance().applyHotKey(ClientManager.getInstance().getCurrentDevice().getPort());
			ClientManager.getInstance().routeToDevice(ClientManager.getInstance().getDongleId(), null);
		}
	}

	public void updateFromPacket(byte[] data, int offset, int len)
	{
		if (data.length < (offset + len))
		{
			return;
		}

		// The data at offset holds width and height as 4-byte ints, then 16 bytes not read here,
		// then w*h 4-byte pixels from offset+24. A 2x3 image needs a len of at least 24 + 24 = 48.
		int w = ByteUtil.readInt(data, offset + 0);
		int h = ByteUtil.readInt(data, offset + 4);
		if ((len - 8 - 16) < (w * h * 4))
		{
			return;
		}
		if ((w > 1600) || (h > 1200))
		{
			CC2000Agent.logObject("w=" + w + ", h=" + h);
			return;
		}

		// A zero or negative size clears the thumbnail instead of drawing one.
		if ((w <= 0) || (h <= 0))
		{
			// Czyscimy ekran
			image = null;
			repaint();
			return;
		}

		ByteUtil.readInts(data, offset + 8 + 16, pixelBuffer, w * h);

		setPixels(pixelBuffer, w, h);
	}

	/**
	 * @param data byte[]
	 * @param offset int
	 * @param len int
	 */
	public void loadImageFromTempFile(byte[] data, int offset, int len)
	{
		if (data.length < (offset + len))
		{
			return;
		}
		// The name is read at offset and resolved inside the temp directory. A name that leaves
		// it, such as "../x", gives null, and the method returns without deleting anything.
		String tmpFileName = ByteUtil.readPascalString(data, new int[] { offset });
		File tmpFile = resolveTempFile(System.getProperty("java.io.tmpdir"), tmpFileName);
		if (tmpFile == null)
		{
			return;
		}

		try
		{
			FileInputStream in = null;
			ObjectInputStream is = null;
			try
			{
				in = new FileInputStream(tmpFile);
				is = new ObjectInputStream(in)
				{
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						// Only the int array class, named "[I", may be deserialized; any other
						// class in the stream throws InvalidClassException.
						if (!"[I".equals(desc.getName()))
						{
							throw new InvalidClassException(desc.getName(), "unexpected class");
						}
						return super.resolveClass(desc);
					}
				};
				
				int w = is.readInt();
				int h = is.readInt();
				// Sizes outside 8..1600 by 8..1200 are skipped without reading the array, but the
				// file is still deleted.
				if ((w <= 1600) && (w >= 8) && (h <= 1200) && (h >= 8))
				{
					setPixels((int[]) is.readObject(), w, h);
				}
				is.close();
			}
			catch (EOFException ex)
			{
				// A file that ends early is treated as holding no image.
				if (is != null)
					is.close();
			}
			finally
			{
				// Closes the file on every path, so it can be deleted below.
				if (in != null)
					in.close();
			}
		}
		catch (Exception ex2)
		{
			ex2.printStackTrace();
		}
		// Also reached after any caught failure, so the file is removed whether or not it held a
		// valid image.
		tmpFile.delete();
	}

	/**
	 * Canonical paths resolve ".." and links, and the result counts only if its path starts with
	 * the directory plus a separator, so "/tmp" does not admit "/tmpx/a". Any IOException gives
	 * null.
	 */
	private static File resolveTempFile(String dir, String name)
	{
		try
		{
			File base = new File(dir).getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			String prefix = base.getPath();
			if (!prefix.endsWith(File.separator))
			{
				prefix += File.separator;
			}
			if (file.getPath().startsWith(prefix))
			{
				return file;
			}
		}
		catch (IOException ex)
		{
		}
		return null;
	}

	/**
	 * Keeps the image when its size matches and replaces it otherwise. The buffer must hold at
	 * least w*h values, which are read row by row with stride w.
	 */
	public void setPixels(int[] buffer, int w, int h)
	{

		// Check target picture
		if ((image == null) || (image.getWidth() != w) || (image.getHeight() != h))
		{
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		}

		// Copy pixels into the image
		image.setRGB(0, 0, w, h, buffer, 0, w);

		repaint();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		if ((image != null) && (portEntry != null))
		{
			// Locks on the image while drawing it. The image is drawn unscaled when it exactly
			// fills the area inside the margin, and smoothly scaled to that area otherwise; a
			// 100x50 panel with margin 1 gets 98x48.
			synchronized (image)
			{
				Graphics2D g2d = (Graphics2D) g;
				int iw = getWidth() - (2 * margin);
				int ih = getHeight() - (2 * margin);
				if (image.getWidth() == iw && image.getHeight() == ih)
				{
					g2d.drawImage(image, margin, margin, this);
				}
				else
				{
					g2d.drawImage(image.getScaledInstance(iw, ih, Image.SCALE_SMOOTH), margin, margin, this);
				}
			}
		}

		g.setColor(Color.green);
		int num = portNumber + 1;
		if (portEntry == null)
		{
			g.setColor(Color.red);
		}
		else
		{
			num = portEntry.getSlot() + 1;
		}
		// Single digits get a leading zero, so slot 2 draws "03" and slot 11 draws "12".
		String str = num + "";
		if (num < 10)
		{
			str = "0" + str;
		}
		g.drawString(str, 5, 15);
	}

	public void setPortEntry(DeviceEntry portEntry)
	{
		this.portEntry = portEntry;
		// A null entry leaves the previous tooltip text in place.
		if (portEntry != null)
		{
			super.setToolTipText(portEntry.getPort().portName);
		}
	}

	public DeviceEntry getPortEntry()
	{
		return portEntry;
	}

	public void clearPortImage()
	{
		// Clears the image, the entry and the tooltip without repainting.
		image = null;
		portEntry = null;
		super.setToolTipText("");
	}

	public Point getToolTipLocation(MouseEvent event)
	{
		// Tooltips always appear 20 px right of and 40 px below the panel's origin.
		return new Point(20, 40);
	}
}
