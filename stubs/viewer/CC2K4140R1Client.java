import aten.ByteUtil;
import aten.DevicePort;
import aten.PortData;
import aten.ViewerSession;
import aten.ViewerState;
import aten.Macro.EncMacroData;
import aten.Macro.MacroData;
import aten.Macro.MacroManager;
import aten.Macro.SysMacro;
import aten.Macro.UserMacro;
import aten.OSDToolBar.KeySender;
import aten.OSDToolBar.OSDToolBarHolder;
import aten.Setting.CC2KMacroData;
import aten.Setting.VSDataHandler;
import aten.component.OsdToolBar;
import aten.device.PacketReader;
import aten.device.PortMenuManager;
import aten.device.SessionCallbacks;
import aten.utils.ButtonLabel;
import aten.utils.TimedMessageLabel;
import aten.utils.Data.ChangePortUIData;
import aten.utils.Data.DataConversion;
import aten.utils.Data.ErrorMsgData;
import aten.utils.Data.ViewerIniData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A plain stand-in for the KVM viewer program, the child process the agent launches for a device
 * (ClientPaths.clientClassNames; CC2KSNClient, CC2KIP8000Client and CC2000Client start this one).
 * It renders no real video: its fake device shows a generated test picture per port.
 *
 * It hosts the project's viewer-side bridge (aten.device) as the viewer does: it reads the launch
 * arguments and the two temp files the agent writes, talks to the agent over stdin/stdout through
 * PacketReader and aten.device.ViewerConnection, and is itself the KVM connection
 * (aten.ViewerSession) that the bridge drives. Standard output is the pipe, so it logs to
 * standard error only (the agent writes the child's standard error to its log).
 */
public class CC2K4140R1Client implements ViewerSession
{
	private aten.device.ViewerConnection listener = null;
	/** DevicePort list of the device-list file, the same instances PortMenuManager holds. */
	private Vector devicePorts = new Vector();
	private byte[] token = new byte[4];
	/** Current port; null while not connected. */
	private byte[] currentDid = null;
	private byte[] currentPid = null;
	/** Preview size asked by transfer(); 0 while no preview runs. */
	private int previewWidth = 0;
	private int previewHeight = 0;
	private JFrame frame = null;
	/** Frame bounds before full screen. */
	private Rectangle windowBounds = null;

	public static void main(String[] args)
	{
		new CC2K4140R1Client().start(args);
	}

	static void log(String s)
	{
		System.err.println("Viewer stand-in: " + s);
	}

	/**
	 * args[0] is "<id>-<dongle hex>-<device list file>-c-<config file>-e-<token hex>", args[1] the
	 * device IP.
	 */
	private void start(String[] args)
	{
		try
		{
			String[] parts = args[0].split("-");
			int id = Integer.parseInt(parts[0]);
			byte[] did = DataConversion.convertHexString2Bytes(parts[1]);
			token = ByteUtil.intToBytes((int) Long.parseLong(parts[6], 16));
			ViewerState.defaultHost = args.length > 1 ? args[1] : null;
			// the panels of the viewer window
			ViewerState.toolbarPanel = new TimedMessageLabel();
			ViewerState.statusPanel = new ButtonLabel();
			ViewerState.sidePanel = new TimedMessageLabel();
			ViewerState.dialogPanel = new JPanel();
			readDeviceList(parts[2]);
			readConfigFile(parts[4]);
			ViewerState.menuItems = devicePorts;
			ViewerIniData.validateVSData();

			DevicePort port = findPort(did);
			currentDid = did;
			currentPid = port != null ? port.portId : new byte[8];
			log("id " + id + ", module type " + ViewerState.frameCounter + ", host " + ViewerState.defaultHost
					+ ", " + devicePorts.size() + " ports, port " + (port != null ? port.portName : "?"));

			// the bridge, built as the viewer builds it
			listener = new aten.device.ViewerConnection(id);
			Vector connections = new Vector();
			connections.add(this);
			PacketReader reader = new PacketReader(System.in, System.out, connections, id);
			reader.setListener(listener);
			PortMenuManager menuManager = new PortMenuManager(reader, devicePorts);
			ViewerState.menu = menuManager.buildMenu();
			ViewerState.mainPanel = OsdToolBar.getInstance();
			SessionCallbacks.getInstance().setFrame(0, new VSDataHandler() {
				public JFrame getWindow()
				{
					return frame;
				}

				public void apply(Vector keys)
				{
					for (int i = 0; i < keys.size(); i++)
					{
						CC2KMacroData key = (CC2KMacroData) keys.elementAt(i);
						log("system macro key " + key.keycode + ", location " + key.keylocation + ", state " + key.state);
					}
				}
			});
			OSDToolBarHolder.getInstance().keySender = new KeySender() {
				public void sendKey(Component src, int flags, int keyCode, char keyChar, int keyLocation, boolean pressed)
				{
					log("key " + keyCode + " (" + keyChar + "), location " + keyLocation + (pressed ? " down" : " up"));
				}
			};
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run()
				{
					createFrame();
				}
			});

			reader.start();
			listener.send(0, 18, null);
			// the fake device is connected at once, so it is acknowledged before the agent is told the status
			if (ViewerState.frameCounter == 100 || ViewerState.frameCounter == 101)
				listener.send(0, 21, new byte[] { 1 });
			listener.getStatus(0);
			updateFrame();
			// show the launch port in the port menu
			listener.decode(currentDid);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// without its files or window the viewer cannot run; later faults leave it running
			if (frame == null)
				System.exit(1);
		}
	}

	/** One DevicePort object after another, with no count: read until the end. */
	private void readDeviceList(String name) throws Exception
	{
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(System.getProperty("java.io.tmpdir"), name)));
		try
		{
			while (true)
			{
				DevicePort port = (DevicePort) in.readObject();
				devicePorts.add(port);
				log("device list: " + port.devName + " / " + port.portName + " " + port.strIp
						+ (port.hotKeyBladeServer != null ? " blade " + port.hotKeyBladeServer + " slots " + port.strBladeNumberList : ""));
			}
		}
		catch (EOFException e)
		{
		}
		in.close();
	}

	/** In the order ClientManager.writeConfigFile writes it; the test layout has no PortData at the end. */
	private void readConfigFile(String name) throws Exception
	{
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		in.readObject(); // connection id (test layout: key)
		in.readObject(); // public key
		in.readObject(); // token (the -e- argument is used)
		int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			in.readObject(); // port id or dongle id
			in.readObject(); // access right
		}
		ViewerState.frameCounter = in.readInt();
		String user = (String) in.readObject();
		in.readObject(); // password
		String address = (String) in.readObject();
		int port = in.readInt();
		boolean showLabel = in.readBoolean();
		int labelX = in.readInt();
		int labelY = in.readInt();
		boolean osdShown = in.readBoolean();
		int osdX = in.readInt();
		int osdY = in.readInt();
		ViewerIniData.uiData = (ChangePortUIData) in.readObject();
		try
		{
			ViewerState.portData = (PortData) in.readObject();
		}
		catch (EOFException e)
		{
		}
		in.close();
		// the viewer owns its config file
		file.delete();
		log("config: user " + user + ", device " + address + ":" + port + ", label " + showLabel + " " + labelX + "," + labelY
				+ ", status bar " + osdShown + " " + osdX + "," + osdY + ", uiData " + (ViewerIniData.uiData != null)
				+ ", portData " + (ViewerState.portData != null));
		// the label and status bar places, as PacketReader applies them on a port change
		ViewerState.toolbarPanel.setLocation(labelX, labelY);
		ViewerState.statusPanel.setVisible(osdShown);
		ViewerState.statusPanel.setLocation(osdX, osdY);
	}

	private DevicePort findPort(byte[] did)
	{
		for (int i = 0; i < devicePorts.size(); i++)
		{
			DevicePort port = (DevicePort) devicePorts.elementAt(i);
			if (Arrays.equals(port.dongleId, did))
				return port;
		}
		return null;
	}

	private void createFrame()
	{
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				userCommand(8);
			}
		});
		JMenuBar bar = new JMenuBar();
		bar.add(ViewerState.menu);
		JMenu menu = new JMenu("Viewer");
		addItem(menu, "Array mode on", 9);
		addItem(menu, "Array mode off", 10);
		addItem(menu, "TV wall", 11);
		addItem(menu, "Message board", 13);
		addItem(menu, "Report an error", 19);
		addItem(menu, "Edit a macro", 24);
		addItem(menu, "Macro type", 29);
		addItem(menu, "Close port", 8);
		addItem(menu, "Exit all", 3);
		bar.add(menu);
		frame.setJMenuBar(bar);
		frame.getContentPane().add(new JPanel() {
			protected void paintComponent(Graphics g)
			{
				g.drawImage(picture(getWidth(), getHeight()), 0, 0, null);
			}
		});
		frame.setSize(800, 600);
		updateFrame();
	}

	private void addItem(JMenu menu, String text, final int type)
	{
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				userCommand(type);
			}
		});
		menu.add(item);
	}

	/**
	 * Sends what the viewer's user asks for. ViewerConnection appends the UI state to 8, 9 and 11
	 * and clears the array flags on 10.
	 */
	private void userCommand(int type)
	{
		try
		{
			byte[] payload = null;
			if (type == 9 || type == 11)
			{
				payload = getPayload();
			}
			else if (type == 8)
			{
				payload = new byte[16];
				sendKeys(payload, new byte[8]);
			}
			else if (type == 19)
			{
				ErrorMsgData error = new ErrorMsgData();
				error.nCode = 1;
				error.msg = "Stand-in viewer: test error on " + portName();
				payload = DataConversion.getBytes(error);
			}
			else if (type == 24)
			{
				payload = macroEdit();
				if (payload == null)
				{
					log("no macro to edit");
					return;
				}
			}
			else if (type == 29)
			{
				payload = new byte[] { 1 };
			}
			log("user command " + type);
			listener.send(getConnectionState(), type, payload);
			// a viewer whose port is closed ends
			if (type == 8)
				close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** An EncMacroData adding (option 0) the first user macro, else the first system macro; null if none. */
	private byte[] macroEdit() throws Exception
	{
		EncMacroData md = new EncMacroData();
		md.option = 0;
		Vector macros = MacroManager.getInstance().getUserMacros();
		if (macros.size() > 0)
		{
			UserMacro macro = new UserMacro(1);
			macro.setMacroData((MacroData) macros.elementAt(0));
			md.bUserMacro = 1;
			md.SysUserMacroList.add(macro);
			return DataConversion.getBytes(md);
		}
		macros = MacroManager.getInstance().getExtraMacros();
		if (macros.size() > 0)
		{
			MacroData data = (MacroData) macros.elementAt(0);
			SysMacro macro = new SysMacro(data.getMacroId());
			macro.setMacroData(data);
			md.bUserMacro = 0;
			md.SysUserMacroList.add(macro);
			return DataConversion.getBytes(md);
		}
		return null;
	}

	private String portName()
	{
		DevicePort port = currentDid != null ? findPort(currentDid) : null;
		return port != null ? port.portName : "no port";
	}

	/** The test picture of the current port: a colour from its port id, its names and the time. */
	private BufferedImage picture(int width, int height)
	{
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		DevicePort port = currentDid != null ? findPort(currentDid) : null;
		float hue = ((Arrays.hashCode(currentPid) * 0x9E3779B1) >>> 16) / 65536f;
		g.setColor(currentDid != null ? Color.getHSBColor(hue, 0.5f, 0.8f) : Color.darkGray);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.white);
		for (int x = 0; x < width; x += width / 8 + 1)
			g.drawLine(x, 0, x, height);
		for (int y = 0; y < height; y += height / 6 + 1)
			g.drawLine(0, y, width, y);
		g.setFont(new Font("SansSerif", Font.BOLD, Math.max(Math.min(height / 8, width / 14), 8)));
		g.drawString(portName(), width / 16, height / 3);
		g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(Math.min(height / 20, width / 40), 6)));
		if (port != null)
			g.drawString(port.devName + "  " + port.strIp, width / 16, height / 2);
		g.drawString("stand-in viewer, no video  " + new Date(), width / 16, height * 2 / 3);
		g.dispose();
		return image;
	}

	/** Titles the frame with the current port and paints it again. */
	private void updateFrame()
	{
		if (frame == null)
			return;
		frame.setTitle(portName());
		frame.repaint();
	}

	private void sendThumbnail()
	{
		if (previewWidth <= 0 || previewHeight <= 0 || currentDid == null)
			return;
		try
		{
			listener.sendWithPayload(0, previewWidth, previewHeight, picture(640, 480));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the frame. A position only records the mode the first time
	 * (aten.device.ViewerConnection.applyVisibility); the fake device is connected at once, so the
	 * request is made again to show it.
	 */
	private void showFrame(byte[] pos)
	{
		if (listener.request(frame, 1, true, pos) != 0)
			listener.request(frame, 1, true, pos);
		updateFrame();
	}

	private synchronized void setPort(byte[] did, byte[] pid)
	{
		currentDid = did.clone();
		currentPid = pid.clone();
	}

	// ---- aten.ViewerSession: the fake KVM connection ----

	public synchronized int sendKeys(byte[] dongleId, byte[] portId)
	{
		if (currentDid == null)
			return -1;
		System.arraycopy(currentDid, 0, dongleId, 0, 16);
		System.arraycopy(currentPid, 0, portId, 0, 8);
		return 0;
	}

	public void authenticate(byte[] dongleId, byte[] portId, byte[] pos, String hotKeyBladeServer, String slot)
	{
		setPort(dongleId, portId);
		previewWidth = 0;
		log("connect " + portName() + (slot != null ? " blade " + hotKeyBladeServer + " slot " + slot : ""));
		showFrame(pos);
	}

	public void transfer(byte[] dongleId, byte[] portId, int width, int height)
	{
		setPort(dongleId, portId);
		log("preview " + portName() + " " + width + "x" + height);
		previewWidth = width;
		previewHeight = height;
		updateFrame();
		sendThumbnail();
	}

	public void setEncryption(boolean show, byte[] pos)
	{
		log((show ? "show" : "hide") + " " + portName());
		if (show)
		{
			previewWidth = 0;
			showFrame(pos);
		}
		else
		{
			listener.request(frame, 1, false, pos);
		}
	}

	public byte[] getPayload()
	{
		return token.clone();
	}

	public void close()
	{
		log("close");
		System.exit(0);
	}

	/** "scale" toggles full screen. */
	public void sendCommand(ActionEvent e)
	{
		if (!"scale".equals(e.getActionCommand()))
			return;
		boolean full = !frame.isUndecorated();
		frame.dispose();
		frame.setUndecorated(full);
		if (full)
		{
			windowBounds = frame.getBounds();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setBounds(0, 0, screen.width, screen.height);
		}
		else if (windowBounds != null)
		{
			frame.setBounds(windowBounds);
		}
		frame.setVisible(true);
	}

	public int getConnectionState()
	{
		return 0;
	}
}
