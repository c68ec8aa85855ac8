package aten.component;

import aten.CC2000Agent.CC2000Agent;
import aten.Macro.MacroData;
import aten.Macro.MacroManager;
import aten.ViewerState;
import aten.Setting.VSData;
import aten.device.SessionCallbacks;
import aten.utils.Data.OSDToolBarData;
import aten.utils.ImageButton;
import aten.utils.ResourceImages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;

public class OsdToolBar extends JPanel implements ActionListener, MouseListener, MouseMotionListener, Runnable {

    private static final String ACTION_SEPARATOR = "@";
    private JLabel statusLabel = null; 
    private int dragOffsetX, dragOffsetY;
    private Font font = new Font("Arial", Font.PLAIN, 15);
    private FontMetrics fontMetrics = getFontMetrics(font);
    private JPanel buttonPanel = null;
    private JPanel highlightPanel = null;
    private boolean highlightAdded = false;
    private int osdPosition = 0;
    private Object[][] buttonDefs = {
        {"Move to the previous page", "prePage", "tb_bk_on"},		// navigation
        {"Move to the next page", "nextPage", "tb_fw_on"},
        {"Show more devices", "moreDev", "rtv_plus"},
        {"Show less devices", "lessDev", "rtv_minus"},
        {"Exit TV Mode", "Exit", "rtv_exit"},
        {"Minimize", "min", "rtv_min"},
        {" ", "none", "rtv_none"},
        {" ", "none", "rtv_none"},
        {" ", "none", "rtv_none"},
        {" ", "none", "rtv_none"},
        {" ","none","rtv_none"}
    };
    private boolean buttonEnabled[] = {
        true, true, true, true,true,true, false, false, false, false,false,
        true, true, true,  true, true, true, true, true, true, true, true, true, true, true, true,true
    };
    private static final boolean defaultEnabled[] = {
        true, false, false, false, false,false, false, false, false, false,false,
        false, false,false, false, false, true, false, false, false, false, false, true, true, false, false, false
    };
    private ActionListener listener = null;
    private String[][] zoomLevels = {							// zoom capabilities
        {"100%", "Zoom100"},
        {"75%", "Zoom75"},
        {"50%", "Zoom50"},
        {"25%", "Zoom25"}
    };
    private int zoomIndex = 0;
    private int toolBarWidth = 100;
    private int toolBarHeight = 56;
    private JPanel lowerPanel = null;					// the bottom text panel
    private JPanel middlePanel = null;
    private StdButton buttons[] = null;					// command buttons in top panel
    private static final float DEFAULT_OPACITY = 0.5F;			// default dim level of toolbar
    private float opacity = DEFAULT_OPACITY;				//... dim level of toolbar
    private String bottomText = "Offline.";				// the bottom text
    private String topText = "";					// the divider panel
    private String messageText = "";					// the status panel
    private boolean messageMode = false;				//	... flag to indicate text mode/button mode
    private boolean hovered = false;					// ... if the toolbar is under the pointer
    private Thread dimThread = null;				// ... thread for dimming after a delay
    private JPopupMenu popupMenu = null;				// option selection menu
    private JMenu zoomMenu = null;
    private int zoomMenuIdx = 0;
    private JMenu cursorMenu = null;
    private int cursorMenuIdx = 0;
    private Object[][] cursorDefs = {						// standard/custom mouse cursors
        {"Dual", "cursor1", "tb_ms_cursor1"},
        {"Crosshairs", "cursor2", "tb_ms_cursor2"},
        {"Single", "cursor3", "tb_ms_cursor"},
    };
    private int cursorIndex = 2;
    private JMenu mouseAdjMenu = null;
    private int mouseAdjMenuIdx = 0;
    private Object[][] mouseAdjDefs = {						// mouse adaptation modes
        {"Automatic", "AutomaticMS", "tb_ms_adj1"},
        {"Manual", "ManualMS", "tb_ms_adj2"},
        {"Automatic for Mac 2", "AutomaticMac2", "tb_ms_adj3"},
    	{"Redhat AS 3.0", "LinuxMS", "tb_ms_linux"}
    };
    private int mouseAdjIndex = 0;
    private JMenu deviceMenu = null;
    private int deviceMenuIdx = 0;
    private JMenuItem macroMenuItem = null;
    private int macroMenuIdx = 0;
    private JMenuItem mediaItem = null;
    private int mediaItemIdx = 0;
    private int exitIdx = 0;
    private boolean zoomLocked = false;
    private Rectangle upperRect = null;					// upper dock-to-attach rectangle
    private Rectangle lowerRect = null;					// lower ...
    private Container parentContainer = null;
    private boolean dragEnabled = true;
    public static ImageButton sharedImageButton = null;
    private static OsdToolBar instance = null;
    private boolean docked = false;
    private int dockIdx = 0;
    private boolean soundOn = false;
    private int soundIdx = 0;
    private JMenuItem soundItem = null;
    private boolean autoScan = false;
    /** The current video settings (CCMode.dat). */
    public static VSData videoSetting = null;
    /** Extra panel put on the OSD frame's popup layer, if any. */
    public static Component popupPanel = null;
    /** The viewer's session log file, or null when there is none. */
    public static String sessionLogFile = null;
    /** Cursor mode loaded from the settings. */
    public static int cursorMode = 0;
    /** The right-click menu of the last built toolbar; while it shows, a hidden toolbar stays hidden. */
    public static JPopupMenu popupWindow = null;
    private FrameManager frameManager = null;
    private boolean fullscreen = false;

public static OsdToolBar getInstance()
{
	// The instance is created on the first call and reused after that.
	if(instance == null)
		instance = new OsdToolBar();
	return instance;
}

public void setFrameManager(FrameManager manager)
{
	frameManager = manager;
}

public OsdToolBar()
{
	setOpaque(false);
	setLayout(null);
	
	buttonPanel = new JPanel();						// create button panel on which buttons are placed
	buttonPanel.setLayout(null);
	
	if(opacity < 0.7f)							// set button panel's opacity, default(0.5) ...> less visible 
		buttonPanel.setBackground(new Color(200, 200, 255, (int)(opacity*255)));
	else
		buttonPanel.setBackground(new Color(255,255,255, (int)(opacity*255)));

	lowerPanel = new JPanel();						// create text panel for the bottom text
	lowerPanel.setBackground(new Color(0,0,0, (int)(opacity*255)));
		
	middlePanel = new JPanel();						// create middle panel for showing divider
	middlePanel.setBackground(new Color(0,0,0, (int)(opacity*255)));
	
	highlightPanel = new JPanel();						// draws rectangle when toolbar is attached at top or bottom
	highlightPanel.setOpaque(false);
	highlightPanel.setBorder(BorderFactory.createLineBorder(Color.white));
	highlightPanel.setVisible(false);
	
	add(buttonPanel);
	add(lowerPanel);
	add(middlePanel);
	
	createButtons();
	layoutButtons();
	buildPopupMenu(null);
	addMouseMotionListener(this);
	addMouseListener(this);
	
	addHierarchyListener(new ParentHierarchyListener(this));
}

void attachToParent(Container parent)
{
	if(getParent() == null) return;
	// This runs once per new parent and uses the current parent, not the argument. A resize
	// listener is added each time the parent changes.
	if(getParent() == parentContainer) return;
	
	Container newParent = getParent();
	parentContainer = newParent;
	snapToEdges();						// snap to the edges of the new parent
	newParent.addComponentListener(new ResizeListener(this));
}

private void createButtons()
{
	if(buttons != null) return;
	docked = false;
	buttons = new StdButton[buttonDefs.length];

	for(int i=0; i<buttonDefs.length; i++) {
		buttons[i] = new StdButton(i);				// create button
		Image icon = ResourceImages.loadImage(buttonDefs[i][2]+".gif");
		// Column 2 starts as a resource name and is replaced by the loaded Image, so later reads
		// of this column get an Image.
		buttonDefs[i][2] = icon;
		buttons[i].setCommand((String)buttonDefs[i][0], (String)buttonDefs[i][1], icon);
		buttons[i].addActionListener(this);

		Object command = buttonDefs[i][1];
		if(command.equals("Dock")) 
			dockIdx = i;

		// AdjMouse and VMEDIA keep their initial state here; setMouseAdjState and setMediaState
		// set it later.
		if(!command.equals("AdjMouse") && !command.equals("VMEDIA")) {
			buttons[i].setActive(buttonEnabled[i]);
		}
	}
}
/**
 * Builds the popup menu shown on right-click
 */
private void buildPopupMenu(JMenuItem extraItem)
{
	if(popupMenu != null) return;

	popupMenu = new JPopupMenu();
	popupWindow = popupMenu;

	// Button 0 and the last three buttons get no popup entry. Popup entry k belongs to button k+1,
	// which setListener and mouseReleased rely on.
	for(int i=1; i<buttons.length-3; i++) {
		String actionCommand = buttons[i].getActionCommand();					
		if(actionCommand.equals("Zoom")) {
			zoomMenu = createZoomMenu(i, zoomIndex);
			popupMenu.add(zoomMenu);
			zoomMenuIdx = i;
		}else if(actionCommand.equals("MSCursor")) {
			cursorMenu = createCursorMenu(i, cursorIndex);
			popupMenu.add(cursorMenu);
			cursorMenuIdx = i;
		}else if(actionCommand.equals("ChgPrt")) {
			deviceMenu = getDeviceMenu(i);
			popupMenu.add(deviceMenu);
			deviceMenuIdx = i;
		}else if(actionCommand.equals("PlayMacro")) {
			macroMenuItem = createMacroMenuItem(i);
			popupMenu.add(macroMenuItem);
			macroMenuIdx = i;
		}else if(actionCommand.equals("AdjMouse")) {	
			mouseAdjMenu = createMouseAdjMenu(i, mouseAdjIndex);
			popupMenu.add(mouseAdjMenu);
			mouseAdjMenuIdx = i;
		}else {
			JMenuItem item = new JMenuItem(buttons[i].getLabel(), new ImageIcon(buttons[i].getImage()));
			item.setActionCommand(buttons[i].getActionCommand() + ACTION_SEPARATOR+buttons[i].getButtonId());
			item.addActionListener(this);
			popupMenu.add(item);
			if(actionCommand.equals("SOUND")) {
				soundIdx = i; soundItem = item;
			}else if(actionCommand.equals("VMEDIA")) {
				mediaItem = item;
				mediaItemIdx = i;
			}else if(actionCommand.equals("Exit")) {
				exitIdx = i;
			}
		}
	}
}

private JMenuItem createMacroMenuItem(int buttonIdx)
{
		macroMenuItem = createMacroMenu(buttonIdx);
		if(macroMenuItem == null) { 
			macroMenuItem = new JMenuItem(buttons[buttonIdx].getLabel(), new ImageIcon(buttons[buttonIdx].getImage()));
			macroMenuItem.setEnabled(false);
		}
		if(!buttonEnabled[buttonIdx])
			macroMenuItem.setEnabled(false);
		return macroMenuItem;
}
/**
 * Creates and returns a sub-menu for macro option, or null if there are no macros
 */
private JMenu createMacroMenu(int buttonIdx)
{
	JMenu menu = new JMenu((String)buttonDefs[buttonIdx][0]);
	menu.setIcon(new ImageIcon(buttons[buttonIdx].getImage()));
	Vector macros = MacroManager.getInstance().getUserMacros();
	int macrosCnt = macros.size();

	for(int i=0; i<macrosCnt; i++) {
		MacroData macroData = (MacroData)macros.get(i);
		JMenuItem item = new JMenuItem(macroData.getName());
		item.setActionCommand("PlayMacroMenu_cmdI_"+i+ACTION_SEPARATOR+buttonIdx);
		item.addActionListener(this);
		menu.add(item);
	}

	// null means there are no user macros; createMacroMenuItem then uses a disabled plain item.
	if(macrosCnt > 0)
		return menu;
	else
		return null; 		
}
/**
 * Creates and returns a sub-menu for zoom option
 * @param buttonIdx index of the zoom button
 * @param index selected zoom level
 */
private JMenu createZoomMenu(int buttonIdx, int index)
{
	ButtonGroup radioGroup = new ButtonGroup();
	JMenu menu = new JMenu((String)buttonDefs[buttonIdx][0]);
	menu.setIcon(new ImageIcon(buttons[buttonIdx].getImage()));
	for(int i=0; i<zoomLevels.length; i++) {
		JMenuItem item = new JRadioButtonMenuItem(zoomLevels[i][0]);
		item.setActionCommand("zoom_"+zoomLevels[i][1]+"_"+i+ACTION_SEPARATOR+buttonIdx);
		item.addActionListener(this);
		if(i == index)
			item.setSelected(true);
		menu.add(item);
		radioGroup.add(item);
	}
	return menu;
}
private JMenu createMouseAdjMenu(int buttonIdx, int index)
{
	ButtonGroup radioGroup = new ButtonGroup();
	JMenu menu = new JMenu((String)buttonDefs[buttonIdx][0]);
	menu.setIcon(new ImageIcon(buttons[buttonIdx].getImage()));
	for(int i=0; i<mouseAdjDefs.length; i++) {
		JMenuItem item = new JRadioButtonMenuItem((String)mouseAdjDefs[i][0], new ImageIcon(loadImage(mouseAdjDefs[i], 2)));
		item.setActionCommand("mouse_"+mouseAdjDefs[i][1]+"_"+i+ACTION_SEPARATOR+buttonIdx);
		item.addActionListener(this);
		if(i == index)
			item.setSelected(true);
		menu.add(item);
		radioGroup.add(item);
	}
		
	// The menu starts disabled; setMouseAdjState enables it when mode is at least 1.
	menu.setEnabled(false);
	return menu;
}
/**
 * Creates and returns a sub-menu for the mouse cursor selection
 * @param buttonIdx index of the cursor button
 * @param index selected cursor
 */
private JMenu createCursorMenu(int buttonIdx, int index)
{
	ButtonGroup radioGroup = new ButtonGroup();
	JMenu menu = new JMenu((String)buttonDefs[buttonIdx][0]);
	menu.setIcon(new ImageIcon(buttons[buttonIdx].getImage()));
	for(int i=0; i<cursorDefs.length; i++) {
		JMenuItem item = new JRadioButtonMenuItem((String)cursorDefs[i][0], new ImageIcon(loadImage(cursorDefs[i], 2)));
		item.setActionCommand("cursor_"+cursorDefs[i][1]+"_"+i+ACTION_SEPARATOR+buttonIdx);
		item.addActionListener(this);
		if(i == index)
			item.setSelected(true);
		menu.add(item);
		radioGroup.add(item);
	}
	return menu;
}
private JMenu getDeviceMenu(int buttonIdx)
{
	// The shared device menu from ViewerState takes this button's icon and label. Without it, an
	// empty "Devices" menu is returned.
	JMenu devMenu = ViewerState.menu;
	if(devMenu == null) {
		return new JMenu("Devices");
	}else{
		devMenu.setIcon(new ImageIcon(buttons[buttonIdx].getImage()));
		devMenu.setText((String)buttonDefs[buttonIdx][0]);
		return devMenu;
	}
}
/**
 * Lays out the buttons and adjusts the size of the child panels to fit them
 */
private void layoutButtons()
{
	buttonPanel.removeAll();						// remove existing buttons and layout them again
	int xOffset = 1;
	int yOffset = 1;
	int row = 0;

	int i = 0;
	for(i=0; i<buttonDefs.length; i++) {
		row++;
			    
		buttonPanel.add(buttons[i]);
		buttons[i].setBounds(xOffset, yOffset, 16, 16);		// set size and x,y
		xOffset += 17;

	}

	// Each button is 16 px wide on a 17 px stride starting at 1, so 11 buttons give 1 + 11*17 =
	// 188 px.
	toolBarWidth = xOffset;							// adjust toolbar width to new width
	// The bands stack as buttons at y 1-16, divider text at 17-35 and bottom text at 37-54 of the
	// 56 px toolbar. paint draws the separator at y 36 and the text baselines at 32 and 52.
	buttonPanel.setBounds(0,1, toolBarWidth, 16);				// adjust size of child windows
	middlePanel.setBounds(0, 17, toolBarWidth, 19);
	lowerPanel.setBounds(0, 36+1, toolBarWidth, 18);
	highlightPanel.setSize(toolBarWidth, toolBarHeight);
	
    setSize(toolBarWidth, toolBarHeight);
    
    validate();
	if(getParent() != null) {						// calling too early can cause exception
		snapToParent();							
		snapToEdges();
		if (!isVisible()) 
			SessionCallbacks.getInstance().updateBounds(getBounds());

	}
}
/**
 * Sets the listener for button events and enables/disables buttons based on default values
 * @param aListener
 */
public void setListener(ActionListener aListener)
{
	listener = aListener;
	
	MenuElement[] subMenus = popupMenu.getSubElements();
	
	for(int i=0; i<buttons.length; i++) {							// set available buttons
		// Both flag arrays are longer than the button array; only the first buttons.length entries
		// are read.
		buttonEnabled[i] = defaultEnabled[i];					// copy default values
		// Popup entry i-1 belongs to button i.
		if(i >= 1 && i <= subMenus.length) {
			subMenus[i-1].getComponent().setEnabled(buttonEnabled[i]);
		}
		buttons[i].setActive(buttonEnabled[i]);
	}
}
public void refreshLayout()
{
	if(buttonPanel != null) {
		layoutButtons();
	}
}
/**
 * Viewer side: lays the toolbar out in the viewer frame it was just added to.
 */
public void init()
{
	refreshLayout();
}
/**
 * Viewer side: records whether the viewer frame is shown full screen.
 */
public void setFullscreen(boolean flag)
{
	fullscreen = flag;
}
/**
 * Viewer side: sets the cursor mode loaded from the settings. The cursor menu follows it when
 * there is one.
 */
public void setCursorMode(int mode)
{
	cursorMode = mode;
	if(cursorMenu != null)
		setCursorIndex(mode);
}
/**
 * Viewer side: the pipe to the agent has been silent for 10 seconds, so the agent is gone.
 * Throws, and the caller ends the viewer.
 */
public void handleTimeout() throws Exception
{
	throw new Exception("No data from the agent for 10 seconds");
}
public void showMessage(boolean txtMode, String msg)
{
	messageMode = txtMode;							// false = button mode, true = text mode
	messageText = msg;
	
	// A running dim thread is interrupted so it cannot dim the toolbar while the new message
	// shows.
	if(dimThread != null && dimThread.isAlive())
		dimThread.interrupt();
		
	setOpacity(1.0f);
	
	// In text mode the toolbar stays fully opaque. In button mode a new thread dims it after one
	// second.
	if(txtMode == false) {
		dimThread = new Thread(this);
		dimThread.start();
	}
}

public void setCaption(String caption) { } 

public void toggleVisible()
{
	if(isVisible())
		setVisible(false);
	else
		setVisible(true);
}

public void showTextAndToggle(String msg)
{
	setStatusText(msg);
	toggleVisible();
}

public void setStatusText(String msg)		
{
	if(statusLabel == null) return;						// this toolbar has no status label
	String space = " ", spaces="";
	space = spaces;
    msg = space + msg + space;
    
    int w = fontMetrics.stringWidth(msg);
    int h = fontMetrics.getHeight() + 10;
    int labelLoc = 180;
    statusLabel.setBounds(20 + labelLoc, 5, w, h-10);
    // Panel and toolbar width is the text width plus 220: the 200 px label offset and a 20 px
    // right margin.
    buttonPanel.setBounds(0, 0, w + 40 + labelLoc, h);
    this.setSize(w + 40 + labelLoc, h);
    statusLabel.setText(msg);
}

public OSDToolBarData getState()
{
	OSDToolBarData osData = new OSDToolBarData();
	osData.x = this.getX();
	osData.y = this.getY();
	osData.visible = this.isVisible();
	osData.bDock = docked;
	osData.zoomSelIdx = zoomIndex;
	osData.bSound = soundOn;
	osData.osdPosition = osdPosition;

	return osData;
}

public void restoreState(OSDToolBarData osData)
{
	if(osData == null) return;

	Point p = clampLocation(osData.x, osData.y);	
	setLocation(p);
	setVisible(osData.visible);
	docked = osData.bDock;
	updateButtonLabel(dockIdx, docked);
	zoomIndex = osData.zoomSelIdx;
	if(zoomMenu != null)
		selectZoom(zoomIndex);
	// The saved value is inverted here because the doClick below toggles it once more. The click
	// sets soundOn from whether the label is the default one, so the end state equals
	// osData.bSound. soundItem is set only when a SOUND command falls in the popup range.
	if(soundItem != null) {
		soundOn = !osData.bSound;
		updateButtonLabel(soundIdx, soundOn);
		soundItem.doClick();
	}
	osdPosition = osData.osdPosition;
	snapToEdges();
	// update bounds 
	if(!isVisible()) {
		SessionCallbacks.getInstance().updateBounds(getBounds());
	}
		
}

/**
 * Ensure that the toolbar is inside the parent container
 */
private Point clampLocation(int x, int y)
{
	int w = getParent().getWidth();
	int h = getParent().getHeight();

	// Right and bottom are clamped before left and top, so a parent smaller than the toolbar pins
	// it at 0. For example, width 80 with a 188 px toolbar gives -108, then 0.
	if((x+toolBarWidth) > w) {
		x = w-toolBarWidth;
	}

	if((y+toolBarHeight) > h) {
		y = h-toolBarHeight;
	}

	if(x < 0)
		x = 0;
	if(y < 0)
		y = 0;
		
	return new Point(x,y);
}

final void snapToParent()
{
	setLocation(clampLocation(getX(), getY()));
}

/*
 * Calculates bounding rectangles for upper and lower edges. If toolbar's position
 * falls in these rectangles, the toolbar will "snap" to top or bottom
 */
final void snapToEdges()
{	
	// Snap targets are centered horizontally: an 800 px parent with a 188 px toolbar gives x =
	// 306. A parent must be present.
	int x = (getParent().getWidth() - toolBarWidth)/2;
	int y = getParent().getHeight()-toolBarHeight;
	
	upperRect = new Rectangle(x, 0, toolBarWidth, toolBarHeight);			// update upper snap rectangle
	lowerRect = new Rectangle(x, y, toolBarWidth, toolBarHeight);		// update lower rectangle

	// osdPosition: 0 = not attached, 1 = upper edge, 2 = lower edge
	if(osdPosition == 0) {						// not attached yet -> snap if close to an edge
		if(getBounds().intersects(upperRect)) {			// closest point?
			setLocation(x, 0);	// yes -> move to position
			osdPosition = 1;
		}else if(getBounds().intersects(lowerRect)) {
			setLocation(x, y);
			osdPosition = 2;
		}
		
	}else if(osdPosition == 1) {	
		// Once attached, the toolbar is put back on its edge, so after a parent resize it stays
		// centered there.
		setLocation(upperRect.getLocation());
		
	}else if(osdPosition == 2) {
		setLocation(lowerRect.getLocation());
	}
}

private boolean isZoomDisabled()
{
	// With no Zoom button, zoomMenuIdx stays 0 and the first button's flag decides.
	if(buttonEnabled[zoomMenuIdx] == false) 
		return true;
	
	return zoomLocked;
}

public void setZoomLocked(boolean flag)
{
	if(flag != zoomLocked) {
		zoomLocked = flag;
		
		// A disabled zoom button stays inactive whatever the lock; without a Zoom button
		// zoomMenuIdx is 0, the first button, which the lock leaves alone.
		if(zoomMenu != null && buttonEnabled[zoomMenuIdx] == true)
			buttons[zoomMenuIdx].setActive(flag == true ? false : true);
	}
}
@Override
public void mouseMoved(MouseEvent e)
{
}
@Override
public void mouseDragged(MouseEvent e)
{
	if(dragEnabled == false) return;

	int absX = ((Component)e.getSource()).getX();					// position of the component caught by event
	int absY = ((Component)e.getSource()).getY();
	
	// The source's position plus the pointer movement since the press gives the new top-left
	// corner, clamped into the parent.
	setLocation(clampLocation((e.getX()-dragOffsetX)+absX,(e.getY()-dragOffsetY)+absY));
	Point location = null;
						
	if(getBounds().intersects(upperRect)) {			// closest point?
		location = upperRect.getLocation();			// yes -> mark upper
	}else if(getBounds().intersects(lowerRect)) {
		location = lowerRect.getLocation();
	}
		
        if(location != null) {
        	// The highlight panel is added to the parent's modal layer only once; after that it is
        	// just moved and shown or hidden.
        	if(highlightAdded == false) {
            highlightAdded = true;
            getParent().add(highlightPanel, JLayeredPane.MODAL_LAYER);			// add highlight panel if not added
          }
          highlightPanel.setLocation(location);
          highlightPanel.setVisible(true);
        }else			
          highlightPanel.setVisible(false);
}
@Override
public void mouseClicked(MouseEvent e)
{
}
@Override
public void mousePressed(MouseEvent e)
{
	dragOffsetX =e.getX();
	dragOffsetY =e.getY();
	
	// The snap rectangles are recomputed at each press, so a drag uses the current parent size;
	// mouseDragged reads them.
	int x =  (getParent().getWidth() - toolBarWidth)/2;
	int y = getParent().getHeight()-toolBarHeight;
		
	upperRect = new Rectangle(x, 0, toolBarWidth, toolBarHeight);				// create upper snap rectangle
	lowerRect = new Rectangle(x, y, toolBarWidth, toolBarHeight);	// lower ...

	// Only a left-button press starts a drag, so a right press leaves the toolbar in place for the
	// popup.
	dragEnabled = (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK;

	if(dragEnabled)
		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
}
@Override
public void mouseReleased(MouseEvent e)
{
	highlightPanel.setVisible(false);

	if(dragEnabled) {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Clearing the position makes snapToEdges test the drop point afresh instead of returning
		// to the previous edge.
		osdPosition = 0;
		snapToEdges();							// toolbar inside an active rectangle? -> snap to edge
	}
										// popup trigger? -> show pop up menu
	if(e.isPopupTrigger()) {
		// The ChgPrt action may have moved deviceMenu into a one-off popup. A Swing component has
		// only one parent, so it is removed and reinserted at its own slot. A popup slot is the
		// button index minus one. A toolbar without ChgPrt, PlayMacro or Zoom buttons has none of
		// these menus.
		if(deviceMenu != null) {
			popupMenu.remove(deviceMenu);
			popupMenu.insert(deviceMenu, deviceMenuIdx-1);
		}
		if(macroMenuItem != null) {
			popupMenu.remove(macroMenuItem);
			// The macro item is rebuilt on every popup so it lists the current user macros.
			createMacroMenuItem(macroMenuIdx);
			popupMenu.insert(macroMenuItem, macroMenuIdx-1);
		}
		
		if(zoomMenu != null)
			zoomMenu.setEnabled(!isZoomDisabled());
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}
}
@Override
public void mouseEntered(MouseEvent e)
{
	hovered = true;

	if(dimThread != null && dimThread.isAlive())			// restore opacity and stop sleeping thread
		dimThread.interrupt();
		
	setOpacity(1.0f);

}
@Override
public void mouseExited(MouseEvent e)
{
	hovered = false;
	if(dimThread != null && dimThread.isAlive())			// dim window and start new thread that wakes up
		dimThread.interrupt();

	dimThread = new Thread(this);
	dimThread.start();
}
public void handleMouse(MouseEvent e, int eventType)
{
}
/**
 * Sets opacity of toolbar. Useful for transparency.
 */
public void setOpacity(float opacityLevel)
{
	// An unchanged level returns before any repaint. Alpha is the level times 255, so 0.5 gives
	// 127. Below 0.7 the button band is tinted blue.
	if(opacity == opacityLevel) return;
	
	opacity = opacityLevel;

	for(int i=0; i<buttons.length; i++) {
		buttons[i].setDimLevel(opacityLevel);			// set button's current opacity
	}

	CC2000Agent.logObject("OPQ: "+ opacityLevel);
	if(opacity < 0.7f) {
		buttonPanel.setBackground(new Color(200, 200, 255, (int)(opacity*255)));
	}	
	else {
		buttonPanel.setBackground(new Color(255, 255, 255, (int)(opacity*255)));
	}

	lowerPanel.setBackground(new Color(0,0,0, (int)(opacity*255)));
	middlePanel.setBackground(new Color(0,0,0, (int)(opacity*255)));
	
	repaint();
}
/**
 * Sets the text of the divider panel
 */
public void setTopText(String hostName, String macAddr)
{
	topText = hostName;
	
	if(macAddr != null)
		topText = topText + "        "+ macAddr;
}
/**
 * Sets the text of the bottom panel. (Model Name)
 */
public void setBottomText(String modelName, String modelId)
{
	// A null model name falls back to ViewerState.defaultHost. The model id is appended after
	// eight spaces.
	if(modelName == null) {
		bottomText = ViewerState.defaultHost;
	}else		
		bottomText = modelName;
	
	if(modelId != null) 
		bottomText = bottomText + "        " + modelId;
}
/**
 * Sets the state of the media button and its menu item
 */
public void setMediaState(int hostsConnected)
{
	boolean active = false;
	boolean minus = false;
	
	if(mediaItem == null) return;						// no VMEDIA button on this toolbar
	
	// One host means active. Two hosts means active with the alternate label. Any other count
	// means inactive.
	switch(hostsConnected) {
		case 1:		// -> active
			active=true; 
		break;
	
		case 2:		// -> active, minus
			active = true;
			minus = true;
		break;
			
		default:	
		break;
	}
			
	updateButtonLabel(mediaItemIdx, minus);
	buttons[mediaItemIdx].setActive(active);
	mediaItem.setEnabled(active);
	mediaItem.setIcon(new ImageIcon(buttons[mediaItemIdx].getImage()));
		
	repaint();	
}
/**
 * Sets the label of the "Adjust Mouse" button depending on the current algorithm.
 */
public void setMouseAdjState(int mode)
{
	boolean on = false;

	if(mouseAdjMenu == null) return;					// no AdjMouse button on this toolbar

	// mode is one-based while the menu index is zero-based, so mode 2 selects row 1. Mode 0
	// restores the button's own icon.
	if(mode >= 1) {							// algorithm > 0 -> function enabled
		on = true;
		setMouseAdjIndex(mode-1);				// update menu
	}else
		buttons[mouseAdjMenuIdx].updateImage(null, loadImage(buttonDefs[mouseAdjMenuIdx], 2));		// mode == 0 -> dimmed

	buttons[mouseAdjMenuIdx].setActive(on);
	mouseAdjMenu.setEnabled(on);
}
/**
 * Paints the toolbar
 */
@Override
public void paint(Graphics gr)
{	
	super.paint(gr);

       	Graphics2D g2d = (Graphics2D) gr;
	g2d.setFont(font);
	
	g2d.setColor(new Color(255, 255, 255, 255));
	gr.drawRect(0, 0, getWidth()-1, getHeight()-1);
	gr.drawLine(0, 36, getWidth()-1, 36);
	
	// Both text lines are drawn in yellow using the toolbar's current alpha.
	g2d.setColor(new Color(255, 255, 0, (int)(opacity*255)));			// make bottom text less visible

	g2d.drawString(bottomText,1, 52);

	if(messageMode)
	        g2d.drawString(messageText, 1, 32);
	else
		g2d.drawString(topText, 1, 32);
}
/**
 * Changes a command's icon and text depending on its state.
 * @param index - index of command button/menuItem
 * @param btnState - true to use the alternate label/icon
 * @return the text of the command button
 */
private String updateButtonLabel(int index, boolean btnState)
{
	String txt = messageText;	// for returning whenever state is not changed
	
	if(index >= buttons.length) return txt;			// bound checking

	StdButton button = buttons[index];

	if(button == null) return txt;

	// true reads columns 3 and 4 of the row (alternate label and icon name); false, or a row
	// without those columns, reads columns 0 and 2. An out-of-range index or a missing button
	// returns messageText unchanged.
	if(btnState == true && buttonDefs[index].length > 4) {			// true -> use alternate label/icon
		button.updateImage((String)buttonDefs[index][3], loadImage(buttonDefs[index], 4));
	}else						// false -> use default label/icon
		button.updateImage((String)buttonDefs[index][0], loadImage(buttonDefs[index], 2));
	
	txt = button.getLabel();

	return txt;
}
public void setStates(boolean sound, boolean autoScan, boolean macro)
{
	// The last three buttons are, in order, sound, auto scan and macro.
	updateButtonLabel(buttons.length-3, sound);					// update command buttons and their labels based on states
	updateButtonLabel(buttons.length-2, autoScan);
	messageText = updateButtonLabel(buttons.length-1, macro);
	repaint();
}

@Override
public void actionPerformed(ActionEvent e)						// handles button/menu events
{
	int id = e.getID();
	String actionCommand = e.getActionCommand();
	
	// For example, "zoom_Zoom75_1@4" gives button 4 and command "zoom_Zoom75_1". An event with any
	// other id uses that id itself as the button index.
	if(id == ActionEvent.ACTION_PERFORMED) {				// menu event: "command@buttonIndex"
		String[] strParts = actionCommand.split(ACTION_SEPARATOR);
		if(strParts.length < 2) {
			CC2000Agent.logObject("Menu commnad error: "+ actionCommand);
			return;
		}

		// Integer.parseInt throws NumberFormatException if the text after the separator is not a
		// number.
		id = Integer.parseInt(strParts[1]);
		actionCommand = strParts[0];
		CC2000Agent.logObject("Menu commnad:"+ actionCommand);
	}

	StdButton button = buttons[id];
	
	if(actionCommand.equals("Dock")) {
		docked = button.getLabel().equals(buttonDefs[id][0]) ? true : false;
		messageText = updateButtonLabel(id,docked);
		repaint();
	}else if(actionCommand.equals("SOUND")) {
		soundOn = button.getLabel().equals(buttonDefs[id][0]) ? true : false;
		messageText = updateButtonLabel(id, soundOn);
		soundItem.setIcon(new ImageIcon(buttons[soundIdx].getImage()));
	}else if(actionCommand.equals("autoScan")) {
		autoScan = button.getLabel().equals(buttonDefs[id][0]) ? true : false;
		messageText = updateButtonLabel(id, autoScan);
	}else if(actionCommand.equals("ChgPrt")) {
		// The device menu is taken out of the right-click popup and shown to the right of its
		// button. mouseReleased puts it back before the next popup shows.
		int x = buttons[deviceMenuIdx].getX() + buttons[deviceMenuIdx].getWidth(); 
		int y = buttons[deviceMenuIdx].getY();
		
		JPopupMenu menu = new JPopupMenu();
		popupMenu.remove(deviceMenu);
		menu.add(deviceMenu);
		menu.show(this,x,y);
	}else if(actionCommand.equals("Zoom")) {
		if(isZoomDisabled()) return;
		
		int x = buttons[zoomMenuIdx].getX() + buttons[zoomMenuIdx].getWidth();
		int y = buttons[zoomMenuIdx].getY();
		JPopupMenu menu = createZoomMenu(zoomMenuIdx, zoomIndex).getPopupMenu();
		menu.show(this,x,y);
		return;
	}else if(actionCommand.equals("MSCursor")) {
		int x = buttons[cursorMenuIdx].getX() + buttons[cursorMenuIdx].getWidth();
		int y = buttons[cursorMenuIdx].getY();
		JPopupMenu menu = createCursorMenu(cursorMenuIdx, cursorIndex).getPopupMenu();
		menu.show(this,x,y);

		return;

	}else if(actionCommand.equals("PlayMacro")) {

		int x = buttons[macroMenuIdx].getX() + buttons[macroMenuIdx].getWidth();
		int y = buttons[macroMenuIdx].getY();
		
		JMenu menu = createMacroMenu(macroMenuIdx);
		if(menu != null) 
		{
			JPopupMenu popMenu = menu.getPopupMenu();
			popMenu.show(this,x,y);
		}
		return;
	
	}else if(actionCommand.startsWith("PlayMacroMenu_")) {
		// "cmdI_3" splits into "cmdI" and "3". The number is the macro's position in the user
		// macro list when the menu was built.
		String payload = actionCommand.substring("PlayMacroMenu_".length());
		String[] strParts = payload.split("_");
		if(strParts.length < 2) {
			CC2000Agent.logObject("PlayMacroMenu_ sub cmd error:"+ payload);
			return;
		}
		CC2000Agent.logObject(strParts[0]);
		int setIndex = Integer.parseInt(strParts[1]);			
		MacroManager.getInstance().play(this, MacroManager.USE_STORED_STATE, setIndex);
		return;

	}else if(actionCommand.startsWith("zoom_")) {

		// "Zoom75_1" splits into "Zoom75" and "1". The trailing number is the row in zoomLevels.
		String payload = actionCommand.substring("zoom_".length());
		String[] strParts = payload.split("_");
		if(strParts.length < 2) {
			CC2000Agent.logObject("zoom_ sub cmd error:"+ payload);
			return;
		}
		
		actionCommand = strParts[0];
		CC2000Agent.logObject(actionCommand);
		int zoomLevel = Integer.parseInt(strParts[1]);
		setZoomIndex(zoomLevel);
	}else if(actionCommand.startsWith("cursor_")) {

		String payload = actionCommand.substring("cursor_".length());
		String[] strParts = payload.split("_");
		if(strParts.length < 2) {
			CC2000Agent.logObject("cursor_ sub cmd error:"+ payload);
			return;
		}
		
		actionCommand = strParts[0];
		CC2000Agent.logObject(actionCommand);
		int cursorType = Integer.parseInt(strParts[1]);
		setCursorIndex(cursorType);
	}else  if(actionCommand.startsWith("mouse_")) {
		
		String payload = actionCommand.substring("mouse_".length());
		String[] strParts = payload.split("_");
		if(strParts.length < 2) {
			CC2000Agent.logObject("mouse_ sub cmd error:"+ payload);
			return;
		}
		
		actionCommand = strParts[0];
		CC2000Agent.logObject(actionCommand);
		int mouseAdjType = Integer.parseInt(strParts[1]);
		setMouseAdjIndex(mouseAdjType);
		
	}else if(actionCommand.equals("AdjMouse")) {

		// This toggles between rows 0 and 1; from row 2 or 3 it goes to row 1.
		if(mouseAdjIndex == 1)							// toggle between the first two modes
			mouseAdjIndex = 0;
		else
			mouseAdjIndex = 1;

		setMouseAdjIndex(mouseAdjIndex);
	}
	
	dispatchCommand(e, actionCommand);									// run the command
}
private void dispatchCommand(ActionEvent e, String actionCommand)
{
	// prePage and nextPage pass -1 and +1, and moreDev and lessDev pass +1 and -1, to the overlay
	// panel.
	if(actionCommand.equals("prePage")) {		
		OsdOverlay.getInstance().getOverlayPanel().scroll(-1);
	}else if(actionCommand.equals("nextPage")) {
		OsdOverlay.getInstance().getOverlayPanel().scroll(1);	
	}else if(actionCommand.equals("moreDev")) {
		OsdOverlay.getInstance().getOverlayPanel().shift( 1);
	}else if(actionCommand.equals("lessDev")) {
		OsdOverlay.getInstance().getOverlayPanel().shift(-1);
	}else if(actionCommand.equals("Exit")) {
		OsdOverlay.getInstance().getOverlayPanel().exitWall();

	}else if(actionCommand.equals("min")) {
		CC2000Agent.frameManager.realTvFrame.setExtendedState( Frame.ICONIFIED);
	}
	if(listener != null)							// pass the command on to the registered listener
		listener.actionPerformed(new ActionEvent(this, e.getID(), actionCommand));
}
/**
 * doClick fires the item's listener, so actionPerformed runs and sets the index. setZoomIndex only
 * marks the item.
 */
public void selectZoom(int index)
{
	if(index < 0 || index >= zoomLevels.length)
		return;

	((JRadioButtonMenuItem)zoomMenu.getItem(index)).doClick();
}
public void setZoomIndex(int index)
{
	if(index < 0 || index >= zoomLevels.length)
		return;
	
	zoomIndex = index;
	((JRadioButtonMenuItem)zoomMenu.getItem(zoomIndex)).setSelected(true);
}
public void selectCursor(int index)
{
	if(index < 0 || index >= cursorDefs.length)
		return;

	((JRadioButtonMenuItem)cursorMenu.getItem(index)).doClick();
}
public void setCursorIndex(int index)
{
	if(index < 0 || index >= cursorDefs.length)
		return;
	
	cursorIndex = index;
	((JRadioButtonMenuItem)cursorMenu.getItem(cursorIndex)).setSelected(true);
	
	cursorMenu.setIcon(new ImageIcon(loadImage(cursorDefs[cursorIndex], 2)));
	buttons[cursorMenuIdx].updateImage(null, loadImage(cursorDefs[cursorIndex], 2));
}
private void setMouseAdjIndex(int index)
{
	if(index < 0 || index >= mouseAdjDefs.length)
		return;
	
	mouseAdjIndex = index;
	((JRadioButtonMenuItem)mouseAdjMenu.getItem(mouseAdjIndex)).setSelected(true);
	
	mouseAdjMenu.setIcon(new ImageIcon(loadImage(mouseAdjDefs[mouseAdjIndex], 2)));

	// The button shows the row 0 icon for every mode except row 1.
	int idx = 0;
	if(index == 1) 
		idx = 1;

	buttons[mouseAdjMenuIdx].updateImage(null, loadImage(mouseAdjDefs[idx], 2));
}
public Object[][] getButtonDefs() { return buttonDefs; }
public void fireExit()
{
	// The exit button index is passed as the event id. Because it is not ACTION_PERFORMED,
	// actionPerformed uses it directly as the button index, with the command "Exit".
	actionPerformed(new ActionEvent(this, exitIdx, (String)buttonDefs[exitIdx][1]));
}
/**
 * The "sweeper" thread. After toolbar opacity is set to 1.0 (by mouse hovering),
 * this thread is run to set opacity to 0.5 after a second.
 */
@Override
public void run()
{
	// An interrupt during the sleep ends the thread without dimming; mouseEntered and showMessage
	// rely on this.
	try {
		Thread.sleep(1000); 
				
		CC2000Agent.logObject("out");
		setOpacity(DEFAULT_OPACITY);

		// The toolbar snaps only while the first button shows its default label.
		if(buttons[0].getLabel().equals(buttonDefs[0][0])) {
			snapToEdges();
			if(!getBounds().intersects(upperRect) && getBounds().intersects(lowerRect)) {
			}
		}
	}catch(InterruptedException ie) {
	}catch(Exception ex) {
		ex.printStackTrace();
	}
	
}

private Image loadImage(Object[] row, int index)
{
	Image img = null;

	// The loaded image is written back into the row, so each resource loads once. The array passed
	// in is changed.
	if(row[index] instanceof Image) {
		img = (Image)row[index];
	}else {
		img = ResourceImages.loadImage(row[index]+".gif");
		row[index] = img;
		CC2000Agent.logObject("write back");
	}

	return img;
	
}

}
