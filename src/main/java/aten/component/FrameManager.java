/*
 * Manages the viewer's top-level windows: a windowed main frame, a screen-sized full-screen frame,
 * a borderless Real TV frame with a 40 px toolbar dialog, and an OSD frame that shows a status
 * label and the device menu. The single layered pane from OsdOverlay is moved between the main,
 * full-screen and Real TV content panes, and the flags fullScreenActive and realTvActive record
 * which of them holds it. The constructor builds every window and shows the OSD frame. installOSD
 * must run before applyToolBarData, because it sets the toolbar. The frame-picking methods check
 * the main frame first, then full-screen, then Real TV, then OSD.
 */
package aten.component;

import aten.ByteUtil;
import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.ConnectionSession;
import aten.CC2000Agent.DeviceEntry;
import aten.DevicePort;
import aten.Macro.KeyMacroRecorder;
import aten.Macro.KeyMapper;
import aten.Macro.MacroManager;
import aten.Macro.MacroModFrame;
import aten.ViewerState;
import aten.utils.Data.ChangePortUIData;
import aten.utils.ResourceImages;
import aten.utils.VSDataStore;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class FrameManager implements ActionListener
{
	/**
	 * Holds the overlay pane in windowed mode; setPosition moves it and the OSD frame to the same
	 * point.
	 */
	JFrame mainFrame;
	JFrame fullScreenFrame;
	/**
	 * True while the full-screen frame hosts the overlay pane; setMainWindowVisible and
	 * showMainWindow use it to choose which frame to show.
	 */
	public boolean fullScreenActive = false;
	JFrame osdFrame = null;
	/**
	 * Stays null until installOSD runs, and applyToolBarData relies on it being set.
	 */
	OsdToolBar toolBar = null;

	/**
	 * Created by buildRootMenu before any item is built, so every port item and slot item shares
	 * this one listener.
	 */
	private ActionListener menuListener = null;
	/**
	 * Set by createOsdFrame; setStatusText ignores calls while it is still null.
	 */
	private JLabel statusLabel = null;
	public JFrame realTvFrame = null;

	private String title = "CC Viewer";
	private String[] configLines = null;

	/**
	 * True from setRealTvMode(true) until useMainFrame or useFullScreenFrame moves the pane back,
	 * which lets those two methods run even when fullScreenActive already matches.
	 */
	private boolean realTvActive = false;

	/**
	 * Uses a null layout and a black background, and forms the whole content of realTvDialog,
	 * holding its own OsdToolBar in the popup layer.
	 */
	private JLayeredPane layeredPane = new JLayeredPane();
	JDialog realTvDialog = null;

	// Ustawienia ikon
	ImageIcon stationIcon = ResourceImages.loadImageIcon("stationon.gif");
	ImageIcon portIcon = ResourceImages.loadImageIcon("porton.gif");
	ImageIcon bladeIcon = ResourceImages.loadImageIcon("blade.gif");
	ImageIcon slotIcon = ResourceImages.loadImageIcon("slot.gif");

	public FrameManager()
	{
		// Read first, because the title of every frame built below comes from the first config
		// line.
		configLines = readConfigLines();
		title = configLines[0];

		mainFrame = new JFrame(title);
		mainFrame.setIconImage(ResourceImages.loadImage("logo.jpg"));
		mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		mainFrame.setSize(1024, 768);

		// The shared overlay pane starts in the main frame; useFullScreenFrame, useMainFrame and
		// setRealTvMode later move it.
		mainFrame.getContentPane().add(OsdOverlay.getInstance().getLayeredPane());

		mainFrame.addWindowListener(new FrameWindowListener(this));
		mainFrame.addComponentListener(new ComponentMoveListener(this));

		fullScreenFrame = new JFrame(title);
		fullScreenFrame.setIconImage(ResourceImages.loadImage("logo.jpg"));
		fullScreenFrame.setUndecorated(true);
		fullScreenFrame.setAlwaysOnTop(true);
		// The full-screen frame covers the whole screen from the origin and stays always on top,
		// so the show methods never pulse it.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		fullScreenFrame.setSize(screenSize);
		fullScreenFrame.setLocation(0, 0);

		// The OSD frame becomes visible here, so constructing the manager already puts one window
		// on screen.
		createOsdFrame();

		initRealTvWindow();

		// The dispatcher is registered with the global focus manager, so it sees key events for
		// every window of the application and not only these frames.
		KeyShortcutDispatcher dispatcher = new KeyShortcutDispatcher(this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);

	}

	public String[] getConfigLines()
	{
		return configLines;
	}

	/**
	 * Reads at most 20 text lines from a class-path resource into a fixed array, and entries past
	 * the last line stay null. Any failure, such as a missing resource, is swallowed and the
	 * partly filled array is returned, so a caller may get a null first line.
	 */
	private static String[] readConfigLines()
	{
		String[] lines = new String[20];
		try
		{
			URL resource = FrameManager.class.getClassLoader().getResource("resources/images/cfg.gif");

			BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()));
			try
			{
				int lineIndex = 0;
				// Stores line i in slot i and stops after slot 19, or returns as soon as readLine
				// gives null; the finally block closes the reader on both exits.
				do
				{
					String line = reader.readLine();
					if (line == null)
					{
						return lines;
					}
					lines[lineIndex] = line;
					lineIndex++;
				}
				while (lineIndex < 20);
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e1)
		{
		}
		return lines;
	}

	/**
	 * Builds the Real TV pieces without showing them: realTvDialog later becomes the screen-wide
	 * toolbar strip, and realTvFrame becomes the window that receives the overlay pane.
	 */
	private void initRealTvWindow()
	{
		layeredPane.setLayout(null);
		layeredPane.setOpaque(true);

		OsdToolBar osdToolBar = new OsdToolBar();

		layeredPane.add(osdToolBar, JLayeredPane.POPUP_LAYER);

		layeredPane.setBackground(Color.black);

		realTvDialog = new JDialog((java.awt.Frame) null, "xx", false);
		realTvDialog.setUndecorated(true);
		realTvDialog.setResizable(false);

		realTvDialog.setAlwaysOnTop(true);

		realTvDialog.getContentPane().add(layeredPane);

		realTvFrame = new JFrame(title + " - Real TV");
		realTvFrame.setIconImage(ResourceImages.loadImage("logo.jpg"));
		realTvFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// With a null layout nothing is placed automatically, so setRealTvMode gives the overlay
		// pane explicit bounds.
		realTvFrame.setLayout(null);

		// Frame bez ramki
		realTvFrame.setUndecorated(true);
		realTvFrame.addWindowListener(new FrameMinimizeListener(this));
		realTvFrame.addComponentListener(new FrameLocationSync(this));
	}

	/**
	 * The large centred label is the frame's only content, and setStatusText writes into it, for
	 * example "Change port ..." before a port switch.
	 */
	private void createOsdFrame()
	{
		JFrame frame = new JFrame(title);
		frame.setIconImage(ResourceImages.loadImage("logo.jpg"));
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		JLabel label = new JLabel("");
		label.setForeground(Color.yellow);
		label.setBackground(Color.black);
		label.setFont(new Font("Arial", Font.PLAIN, 30));
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		frame.getContentPane().setBackground(Color.black);

		statusLabel = label;

		frame.getContentPane().add(label);

		frame.setSize(800, 600);

		frame.setUndecorated(false);
		frame.addWindowListener(new FrameCloseAdapter(this));
		frame.addMouseMotionListener(new EdgeRevealListener(this));

		frame.setVisible(true);

		osdFrame = frame;
	}

	/**
	 * Takes a Vector of ConnectionSession objects and stores both the list and the menu built from
	 * it in ViewerState. It then loads the video settings, wires the OsdToolBar singleton to this
	 * manager, places it and any popup panel in the OSD frame's popup layer, and initialises key
	 * mapping and macros.
	 */
	public void installOSD(Vector sessions)
	{
		CC2000Agent.logObject("installOSD 1");
		// Tworzenie menu root button
		ViewerState.menuItems = sessions;
		ViewerState.menu = buildRootMenu(sessions);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(ViewerState.menu);
		osdFrame.setJMenuBar(menuBar);
		
		CC2000Agent.logObject("installOSD 1 1");

		OsdToolBar.videoSetting = VSDataStore.load(false);

		CC2000Agent.logObject("installOSD 1 2");
		OsdToolBar bar = OsdToolBar.getInstance();

		CC2000Agent.logObject("installOSD 1 3");
		bar.setFrameManager(this);
		
		CC2000Agent.logObject("installOSD 1 4");

		toolBar = bar;
		
		CC2000Agent.logObject("installOSD 1 5");
		osdFrame.getLayeredPane().add(bar, JLayeredPane.POPUP_LAYER);
		
		CC2000Agent.logObject("installOSD 1 6");
		if (OsdToolBar.popupPanel != null)
			osdFrame.getLayeredPane().add(OsdToolBar.popupPanel, JLayeredPane.POPUP_LAYER);
		CC2000Agent.logObject("installOSD 1 7");
		// Places the toolbar 48 px left of the frame's middle, so an 800 px wide frame gives x =
		// 352. A result below 1, which comes from a frame narrower than 98 px, is raised to 1.
		int x = osdFrame.getWidth() / 2 - 48;
		if (x < 1)
			x = 1;
		CC2000Agent.logObject("installOSD 1 8");
		toolBar.setLocation(x, 0);
		toolBar.refreshLayout();
		
		CC2000Agent.logObject("installOSD 1 9");
		KeyMapper.init();
		CC2000Agent.logObject("installOSD 1 10");
		MacroModFrame.init();
		CC2000Agent.logObject("installOSD 1 11");

		KeyMacroRecorder.getInstance();
		CC2000Agent.logObject("installOSD 1 12");
		MacroManager macroManager = MacroManager.getInstance();

		macroManager.compile();
		CC2000Agent.logObject("installOSD 1 13");
		// The same toolbar singleton also becomes ViewerState.mainPanel, once the macros are
		// compiled.
		ViewerState.mainPanel = OsdToolBar.getInstance();

		CC2000Agent.logObject("installOSD 2");
	}

	/**
	 * The OSD frame is not counted; showOsd uses this to tell whether one of the three video
	 * frames is up.
	 */
	public boolean isAnyFrameVisible()
	{
		return mainFrame.isVisible() || fullScreenFrame.isVisible() || realTvFrame.isVisible();
	}

	/**
	 * Disposes the frame only on a system whose OS name contains "linux" in any case, so the next
	 * setVisible(true) shows it afresh. Other systems and null frames are left alone.
	 */
	public static void disposeIfLinux(JFrame frame)
	{
		if (frame == null)
			return;
		String osName = System.getProperty("os.name");
		osName = osName.toLowerCase();
		boolean useDispose = false;

		if (osName.indexOf("linux") >= 0)
			useDispose = true;

		if (useDispose)
			frame.dispose();
	}

	/**
	 * Restores the frame to normal state and raises it with always-on-top switched on, then
	 * switches it off so other windows can cover the frame later. The whole sequence runs twice,
	 * and on Linux the frame is disposed first.
	 */
	private void showFrame(JFrame frame)
	{
		if (frame == null)
			return;

		disposeIfLinux(frame);
		frame.setAlwaysOnTop(true);
		frame.setState(java.awt.Frame.NORMAL);
		frame.toFront();
		frame.setVisible(true);
		frame.setAlwaysOnTop(false);

		frame.setAlwaysOnTop(true);
		frame.setState(java.awt.Frame.NORMAL);
		frame.toFront();
		frame.setVisible(true);
		frame.setAlwaysOnTop(false);

	}

	public void disposeAll()
	{
		mainFrame.dispose();
		fullScreenFrame.dispose();
		osdFrame.dispose();
		realTvFrame.dispose();
	}

	public void setOsdVisible(boolean b)
	{
		// Calls showOsd only when the requested state differs, so a repeated true does not pulse
		// the frame again.
		if (b == osdFrame.isVisible())
			return;
		showOsd(b);
	}

	/**
	 * @return int 1=main frame, 2= fullsreen frame, 3=realTv, 4=osd frame, 0=brak
	 */
	public int activateVisibleFrame()
	{
		// Picks the first visible frame in the order main, full-screen, Real TV, OSD and raises
		// it. With none visible, showFrame receives null and returns, and 0 is returned.
		int frameType = 0;
		JFrame frame = null;

		if (mainFrame.isVisible())
		{
			frameType = 1;
			frame = mainFrame;
		}
		else if (fullScreenFrame.isVisible())
		{
			frameType = 2;
			frame = fullScreenFrame;
		}
		else if (realTvFrame.isVisible())
		{
			frameType = 3;
			frame = realTvFrame;
		}
		else if (osdFrame.isVisible())
		{
			frame = osdFrame;
			frameType = 4;
		}

		showFrame(frame);
		return frameType;
	}

	/**
	 * Zastosowanie wspolrzednych do okien i zwraca uzywany id okna
	 * 
	 * @param data byte[]
	 * @param offsetPos int
	 * @return int
	 */
	public int applyFrameBounds(byte[] data, int offsetPos)
	{
		// Chooses the frame exactly as activateVisibleFrame does; with none visible, the data is
		// not read.
		int frameType = 0;
		JFrame frame = null;

		if (mainFrame.isVisible())
		{
			frameType = 1;
			frame = mainFrame;
		}
		else if (fullScreenFrame.isVisible())
		{
			frameType = 2;
			frame = fullScreenFrame;
		}
		else if (realTvFrame.isVisible())
		{
			frameType = 3;
			frame = realTvFrame;
		}
		else if (osdFrame.isVisible())
		{
			frame = osdFrame;
			frameType = 4;
		}

		if (frame != null)
		{
			// Reads four values two bytes apart from offsetPos in the order left, top, height,
			// width. Height comes before width, while setBounds takes width first; with offsetPos
			// 10, height is read at 14 and width at 16.
			int left = ByteUtil.readShort(data, offsetPos);
			int top = ByteUtil.readShort(data, offsetPos + 2);
			int height = ByteUtil.readShort(data, offsetPos + 4);
			int width = ByteUtil.readShort(data, offsetPos + 6);
			frame.setBounds(left, top, width, height);
			showFrame(frame);
		}
		return frameType;
	}

	public JFrame getOsdFrame()
	{
		return osdFrame;
	}

	public void showOsd(boolean visible)
	{
		JFrame osdFrm = osdFrame;
		if (visible)
		{
			// If a video frame is up, a locked overlay or a running client keeps the OSD hidden.
			// Otherwise Real TV mode is left, hiding its frame and dialog, before the OSD gets the
			// same double raise as showFrame.
			if (isAnyFrameVisible())
			{
				if (OsdOverlay.getInstance().getOverlayPanel().isLockedMode() || ClientManager.getInstance().isRunning())
				{
					return;
				}
				setRealTvMode(false);
			}
			osdFrm.setAlwaysOnTop(true);
			osdFrm.setState(java.awt.Frame.NORMAL);
			osdFrm.toFront();
			osdFrm.setVisible(true);
			osdFrm.setAlwaysOnTop(false);

			osdFrm.setAlwaysOnTop(true);
			osdFrm.setState(java.awt.Frame.NORMAL);
			osdFrm.toFront();
			osdFrm.setVisible(true);
			osdFrm.setAlwaysOnTop(false);
		}
		else
		{
			osdFrm.setVisible(false);
		}
	}

	/**
	 * One item per comma-separated blade number, with no trimming: "1,2" gives "Slot 1" and "Slot
	 * 2", and "1, 2" gives a blade number of " 2".
	 */
	private JMenu buildPortMenu(DevicePort portInfo)
	{
		JMenu menu = new JMenu(portInfo.portName);

		String bladeNumbers = portInfo.strBladeNumberList;
		String[] bladeNums = bladeNumbers.split(",");

		DeviceMenuItem menuItem;
		Vector numList = new Vector();
		for (int i = 0; i < bladeNums.length; i++)
		{
			menuItem = new DeviceMenuItem("Slot " + bladeNums[i], slotIcon, portInfo);
			menuItem.addActionListener(menuListener);
			numList.add(bladeNums[i]);
			// Each slot item copies the blade number and the port's hotKeyBladeServer onto itself,
			// next to the shared DevicePort.
			menuItem.bladeNumber = bladeNums[i];
			menuItem.hotKeyBladeServer = portInfo.hotKeyBladeServer;
			menu.add(menuItem);
		}

		return menu;
	}

	/**
	 * Builds "Root Devices" with one submenu per session, named after the devName of that
	 * session's first device. A session with no devices adds no submenu.
	 */
	private JMenu buildRootMenu(Vector sessions)
	{
		JMenu rootMenu = new JMenu("Root Devices");

		JMenu sessionMenu;
		// Must be set before buildPortMenu runs below, because slot items read this field.
		menuListener = new ConnectActionListener(this);
		JMenuItem menuItem;
		for (int sessionIndex = 0; sessionIndex < sessions.size(); sessionIndex++)
		{
			ConnectionSession server = (ConnectionSession) sessions.elementAt(sessionIndex);

			Vector list = server.getDevices();

			DevicePort portInfo = null;
			sessionMenu = null;
			for (int i = 0; i < list.size(); i++)
			{
				DeviceEntry item = (DeviceEntry) list.elementAt(i);

				portInfo = item.getPort().toDevicePort();

				// Pierwsza iteracja
				if (sessionMenu == null)
				{
					sessionMenu = new JMenu(portInfo.devName);

					sessionMenu.setIcon(stationIcon);
					sessionMenu.setHorizontalTextPosition(SwingConstants.RIGHT);

					rootMenu.add(sessionMenu);
				}
				menuItem = null;
				// A port with both a hotKeyBladeServer and a blade list becomes a submenu of slots
				// with the blade icon. Any other port becomes a single clickable item.
				if ((portInfo.hotKeyBladeServer != null) && (portInfo.strBladeNumberList != null))
				{
					menuItem = buildPortMenu(portInfo);
					menuItem.setIcon(bladeIcon);
				}
				else
				{
					menuItem = new DeviceMenuItem(portInfo.portName, portIcon, portInfo);
					menuItem.addActionListener(menuListener);
				}
				sessionMenu.add(menuItem);
			}
		}
		return rootMenu;
	}

	public void actionPerformed(ActionEvent e)
	{

		// Only the "Exit" command has an effect, and it shuts down the client manager; every other
		// command is ignored.
		if (e.getActionCommand().equals("Exit"))
		{
			ClientManager.getInstance().shutdown();
		}
	}

	public void setStatusText(String text)
	{
		if (statusLabel != null)
			statusLabel.setText(text);
	}

	public Point getMainLocation()
	{
		return mainFrame.getLocation();
	}

	/**
	 * Treats the value as a 16-bit two's-complement number: 0xFFF6 (65526) becomes -10 and 0x7FFF
	 * stays 32767. ByteUtil.clampMinimum is then applied in both cases.
	 */
	private int toSignedCoord(int coord)
	{
		if (coord >= 0x8000)
		{
			coord -= 0x10000;
			return ByteUtil.clampMinimum(coord);
		}
		else
		{
			return ByteUtil.clampMinimum(coord);
		}
	}

	/**
	 * Decoration can only change on a frame that is not displayable, so the frame is disposed
	 * first, and it stays hidden afterwards. When undecorated it covers the whole screen and
	 * cannot be resized; nothing happens when the state already matches.
	 */
	private void setOsdUndecorated(boolean undecorated)
	{
		if (undecorated == osdFrame.isUndecorated())
			return;
		JFrame osdFrm = this.osdFrame;
		if (undecorated)
		{
			osdFrm.dispose();
			osdFrm.setUndecorated(true);
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			osdFrm.setBounds(0, 0, size.width, size.height);
			osdFrm.setResizable(false);
		}
		else
		{
			osdFrm.dispose();
			osdFrm.setUndecorated(false);
			osdFrm.setResizable(true);
		}
	}

	public void setPosition(int x, int y)
	{
		// The Real TV frame keeps the overlay pane while it shows; the viewer hidden by case 11
		// still reports its position (22).
		if (realTvFrame.isVisible())
			return;
		// Both coordinates equal to 0xffff select full screen: the pane moves to the full-screen
		// frame, and the OSD frame covers the screen without a border.
		if ((x == 0xffff) && (y == 0xffff))
		{
			useFullScreenFrame();
			setOsdUndecorated(true);
		}
		else
		{
			useMainFrame();
			// Otherwise the main and OSD frames move to the same converted point; for example, an
			// x of 0xFFF6 becomes -10 before clampMinimum.
			int signedX = toSignedCoord(x);
			int signedY = toSignedCoord(y);
			mainFrame.setLocation(signedX, signedY);
			setOsdUndecorated(false);

			osdFrame.setLocation(signedX, signedY);
		}
	}

	public void setPositionAndSize(int x, int y, int width, int height)
	{
		setPosition(x, y);
		// Width and height reach only the OSD frame, and only in the windowed case; the 0xffff
		// pair ignores them.
		if ((x == 0xffff) && (y == 0xffff))
		{

		}
		else
		{
			osdFrame.setSize(width, height);
		}
	}

	public void applyToolBarData(ChangePortUIData data)
	{
		// Null data or a null toolbar state is ignored; otherwise the toolbar set by installOSD
		// restores itself from that state.
		if (data == null)
			return;

		CC2000Agent.logObject(data.toolBar);
		if (data.toolBar != null)
		{
			toolBar.restoreState(data.toolBar);
		}
	}

	public int setMainVisible(boolean visible)
	{
		return setMainWindowVisible(visible, true);
	}

	public int setMainWindowVisible(boolean visible, boolean checkState)
	{
		// With checkState, returns 0 and changes nothing when "main or full-screen visible"
		// already equals the request; otherwise it acts and returns 1. Hiding hides both frames,
		// while showing raises only the frame chosen by fullScreenActive.
		if (checkState && (fullScreenFrame.isVisible() || mainFrame.isVisible()) == visible)
		{
			return 0;
		}
		else
		{
			if (!visible)
			{
				fullScreenFrame.setVisible(visible);
				mainFrame.setVisible(visible);
			}
			else
			{
				JFrame visibleFrame = mainFrame;
				if (fullScreenActive)
				{
					visibleFrame = fullScreenFrame;
				}
				visibleFrame.setVisible(true);
				// The always-on-top pulse is used only for the windowed frame, because the
				// full-screen frame keeps the always-on-top it got in the constructor.
				if (fullScreenActive == false)
				{
					visibleFrame.setAlwaysOnTop(true);
				}
				if (visibleFrame.getState() != java.awt.Frame.NORMAL)
				{
					visibleFrame.setState(java.awt.Frame.NORMAL);
				}

				visibleFrame.toFront();
				if (fullScreenActive == false)
				{
					visibleFrame.setAlwaysOnTop(false);
				}
			}
		}
		return 1;
	}

	public void setRealTvMode(boolean b)
	{
		// Passing false only hides the dialog and the frame. realTvActive and the pane's parent
		// stay unchanged until useMainFrame or useFullScreenFrame runs.
		JFrame frame = realTvFrame;
		if (b)
		{
			Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			frame.setLocation(0, 0);

			Container contentPane = frame.getContentPane();
			// The overlay pane is detached from its current parent and placed below a 40 px
			// toolbar strip. On a 1920x1080 screen its bounds are (0, 40, 1920, 1040). When real
			// TV mode already holds the pane, this removeAll detaches it and it has no parent left.
			contentPane.removeAll();

			int toolBarHeight = 40;

			// The dialog is the 40 px strip along the top of the screen, as wide as the screen,
			// and shows the OsdToolBar held by layeredPane.
			realTvDialog.setLocation(0, 0);
			realTvDialog.setSize(size.width, toolBarHeight);
			realTvDialog.setVisible(true);
			if (OsdOverlay.getInstance().getLayeredPane().getParent() != null)
				OsdOverlay.getInstance().getLayeredPane().getParent().removeAll();
			JLayeredPane pane = OsdOverlay.getInstance().getLayeredPane();
			// Shown again with the size it had, as when the wall is asked for after its Exit, the
			// pane gets no resize event to fill its cells, so one is posted for it below.
			boolean resize = !frame.isVisible() && pane.getSize().equals(new Dimension(size.width, size.height - toolBarHeight));
			pane.setBounds(0, toolBarHeight, size.width, size.height - toolBarHeight);

			contentPane.add(pane);

			frame.validate();
			frame.setVisible(true);
			frame.setAlwaysOnTop(true);
			frame.setState(java.awt.Frame.NORMAL);
			frame.toFront();
			frame.setVisible(true);
			frame.setAlwaysOnTop(false);

			frame.setAlwaysOnTop(true);
			frame.setState(java.awt.Frame.NORMAL);
			frame.toFront();
			frame.setVisible(true);
			frame.setAlwaysOnTop(false);

			if (resize)
				Toolkit.getDefaultToolkit().getSystemEventQueue()
						.postEvent(new ComponentEvent(pane, ComponentEvent.COMPONENT_RESIZED));
			// Set before showOsd(false), which with a false argument only hides the OSD frame.
			realTvActive = true;
			showOsd(false);
		}
		else
		{
			realTvDialog.setVisible(false);
			frame.setVisible(b);

		}
	}

	public void showMainWindow(boolean visible)
	{
		// Repeats the showing steps of setMainWindowVisible without its check or return value, and
		// ends with one more setVisible; passing false does nothing.
		if (visible)
		{
			JFrame visibleFrame = mainFrame;
			if (fullScreenActive)
			{
				visibleFrame = fullScreenFrame;
			}
			visibleFrame.setVisible(true);
			if (fullScreenActive == false)
			{
				visibleFrame.setAlwaysOnTop(true);
			}
			if (visibleFrame.getState() != java.awt.Frame.NORMAL)
			{
				visibleFrame.setState(java.awt.Frame.NORMAL);
			}

			visibleFrame.toFront();
			if (fullScreenActive == false)
			{
				visibleFrame.setAlwaysOnTop(false);
			}
			visibleFrame.setVisible(true);
		}
	}

	public void useFullScreenFrame()
	{
		// Returns early when already full screen, unless Real TV still holds the pane. The pane's
		// current parent, a content pane, is emptied completely, then the pane joins the
		// full-screen content pane; no frame is shown here.
		if (fullScreenActive && !realTvActive)
			return;
		realTvActive = false;
		fullScreenActive = true;
		mainFrame.setVisible(false);

		OsdOverlay.getInstance().getLayeredPane().getParent().removeAll();
		fullScreenFrame.getContentPane().add(OsdOverlay.getInstance().getLayeredPane());
	}

	public void useMainFrame()
	{
		// Mirrors useFullScreenFrame: the full-screen frame is hidden and the pane moves back into
		// the main frame, which is not shown here.
		if ((fullScreenActive == false) && !realTvActive)
			return;
		realTvActive = false;
		fullScreenActive = false;
		fullScreenFrame.setVisible(false);

		OsdOverlay.getInstance().getLayeredPane().getParent().removeAll();
		mainFrame.getContentPane().add(OsdOverlay.getInstance().getLayeredPane());
	}

	public static void main(String[] args)
	{
		new FrameManager();
	}
}
