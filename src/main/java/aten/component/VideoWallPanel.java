/*
 * Lays out port tiles in a grid picked from a fixed list of column-by-row layouts and, in locked
 * mode, drives a video wall. Each page of connection groups from ClientManager is mapped to grid
 * cells, a popup dialog is placed over each cell's screen area, and each group's client is sent
 * that cell's screen rectangle. shift and setLockedMode change rows, columns and layoutIndex, and
 * refresh pushes those into the shared GridLayout before calling populate. scroll moves pageStart
 * by whole pages, and exitWall stops every client and calls sendFlag(true) on the first one found.
 */
package aten.component;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.ClientManager;
import aten.CC2000Agent.ClientSession;
import aten.CC2000Agent.ConnectionSession;
import aten.CC2000Agent.DeviceEntry;
import aten.utils.ButtonLabel;
import aten.utils.Data.DataConversion;
import aten.utils.Data.RealTVWallData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class VideoWallPanel extends JPanel {
	/**
	 * Number of PortPanels and RtvPopups created up front; it equals the cell count of the largest
	 * layout, 7 x 6, so every layout's cells have a panel and popup at the same index.
	 */
	static final int MAX_PORT = 42;
	/**
	 * Static, so it is shared by all instances; setLockedMode sets it to 0 or 2, and the new gap
	 * is applied by refresh and used by computeBounds.
	 */
	private static int tileGap = 2;
	static final int HALFTILE_BOUND = 0;
	private GridLayout gridLayout = new GridLayout(2, 2, tileGap, tileGap);
	private Vector portPanels = new Vector();

	private PortPanel selectedPanel = null;
	private int rows = 2;
	private int columns = 2;
	private int pageStart = 0;
	/**
	 * Each pair is {columns, rows}, ordered by growing cell count; layoutIndex selects one,
	 * starting at 2 x 2.
	 */
	private int[][] layouts = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 },
			{ 5, 5 }, { 6, 6 }, { 7, 6 } };
	private int layoutIndex = 1;
	private LineBorder normalBorder = new LineBorder(Color.white);
	private LineBorder selectedBorder = new LineBorder(Color.yellow);
	private boolean lockedMode = false;
	private boolean singleMode = false;

	private int reserved = 0;
	private Vector popups = new Vector();

	public VideoWallPanel() {
		init();
	}

	public VideoWallPanel(int iRow, int iColumn) {
		rows = iRow;
		columns = iColumn;
		setLayout(new GridLayout(iRow, iColumn));
		init();
	}

	public VideoWallPanel(LayoutManager layout) {
		super(layout);
		init();
	}

	/**
	 * Builds all MAX_PORT panels and popups but adds only the first rows*columns panels to the
	 * container. It then installs the shared gridLayout, replacing any layout passed to a
	 * constructor; gridLayout's row and column counts follow the fields only once refresh runs.
	 */
	private void init() {
		int visibleCells = rows * columns;
		for (int i = 0; i < MAX_PORT; i++) {
			PortPanel portPanel = new PortPanel(i);
			portPanel.setBorder(normalBorder);
			portPanels.add(portPanel);
			if (i < visibleCells)
				add(portPanel);
            RtvPopup rp = new RtvPopup(i);
            popups.add(rp);
		}
		setBackground(Color.black);
		setLayout(gridLayout);
	}

	/*
	 * Computes the centred area for the current layout, keeping cells at 4:3.
	 */
	public Rectangle computeBounds(int iWidth, int iHeight) {
		// Total gap width between columns; with 3 columns and tileGap 2 this is 4 pixels.
		int boundX = tileGap * (layouts[layoutIndex][0] - 1);
		int boundY = tileGap * (layouts[layoutIndex][1] - 1);
		int marginX = PortPanel.margin * layouts[layoutIndex][0] * 2 + (2 * HALFTILE_BOUND);
		int marginY = PortPanel.margin * layouts[layoutIndex][1] * 2 + (2 * HALFTILE_BOUND);
		int cellWidth = (iWidth - boundX - marginX) / layouts[layoutIndex][0];
		if (cellWidth <= 0)
			return null;
		int cellHeight = (iHeight - boundY - marginY) / layouts[layoutIndex][1];
		if (cellHeight <= 0)
			return null;
		// Keeps each cell at 4:3. For a free cell of 400 x 400, 1600 > 1200, so the height shrinks
		// to 300; for 400 x 200, the width becomes 266.
		if (cellHeight * 4 > cellWidth * 3) {
			cellHeight = (int) (cellWidth * 3D / 4D);
		} else {
			cellWidth = (int) (cellHeight * 4D / 3D);
		}
		int iCellWs = cellWidth * layouts[layoutIndex][0] + boundX + marginX;
		int iCellHs = cellHeight * layouts[layoutIndex][1] + boundY + marginY;
		// Centres the grid in the given area; null is returned earlier if a cell would have no
		// width or height.
		int x0 = (iWidth - iCellWs) / 2;
		int y0 = (iHeight - iCellHs) / 2;
        CC2000Agent.logObject("x0=" + x0 + ";y0=" + y0 + ";w0=" + iCellWs + ";h0=" + iCellHs);
		return new Rectangle(x0, y0, iCellWs, iCellHs);
	}

	/**
	 * Moves iLevel steps through layouts. In locked mode the target is first stepped back to fit
	 * the client limit, then applyLayoutIndex clamps it to the list.
	 */
	public void shift(int iLevel) {
		int index = layoutIndex + iLevel;
		if (lockedMode)
			index = fitLayoutIndex(index);
		applyLayoutIndex(index);
	}

	private void applyLayoutIndex(int index) {
		if (index >= layouts.length) {
			index = layouts.length - 1;
		} else if (index < 0) {
			index = 0;
		}
		// Nothing happens when the clamped index equals the current one, so the OSD overlay is
		// only relaid out on a real change.
		if (index != layoutIndex) {
			relayout(layouts[index][0], layouts[index][1]);
			layoutIndex = index;
			OsdOverlay.getInstance().relayout();
		}
	}

	/*
	 * Steps back to a layout whose cell count does not exceed the client limit.
	 */
	private int fitLayoutIndex(int index) {
		if (index >= layouts.length) {
			index = layouts.length - 1;
		} else if (index < 0) {
			index = 0;
		}
		// With maxClients 10, index 6 (42 cells) steps down to 2 (9 cells). The loop stops at
		// index 0 even when 1 cell still exceeds the limit.
		while (layouts[index][0] * layouts[index][1] > ClientManager.maxClients) {
			if (--index <= 0)
				break;
		}
		return index;
	}

	private void relayout(int iColumns, int iRow) {
		// Only changes which panels are children and the rows and columns fields; the grid is
		// sized and positioned later by refresh.
		removeAll();
		int cellCount = iColumns * iRow;
		for (int i = 0; i < cellCount; i++)
			add((PortPanel) portPanels.elementAt(i));

		columns = iColumns;
		rows = iRow;
	}

	public void update() {
		refresh(false);
	}

	/**
	 * The OSD label is reset, and a session may be started, only for a refresh that is not
	 * answering a request and only outside locked mode. populate(true) returns at once unless
	 * locked.
	 */
	public void refresh(boolean bRespondRequestFlag) {
		resetAllCells();
		if (!bRespondRequestFlag && !lockedMode) {
            OsdOverlay.getInstance().resetLabel();
            if (ButtonLabel.resumeButton.getState() == 0)
                ClientManager.getInstance().startSession(true, true, null);
        }
		gridLayout.setColumns(columns);
		gridLayout.setRows(rows);
		gridLayout.setHgap(tileGap);
		gridLayout.setVgap(tileGap);
		// Lays out the cells right away, so populate can read each panel's screen position and
		// size.
		gridLayout.layoutContainer(this);
		populate(true);
	}

	private void resetAllCells() {
		resetCells(MAX_PORT);
	}

	/**
	 * Clears images and borders on the first iSize panels, including ones not in the current grid.
	 */
	private void resetCells(int iSize) {
		for (int i = 0; i < iSize; i++) {
			PortPanel portPanel = (PortPanel) portPanels.elementAt(i);
			portPanel.clearPortImage();
			portPanel.setBorder(normalBorder);
		}
	}

	public Dimension getCellSize() {
		return ((PortPanel) portPanels.elementAt(0)).getSize();
	}

	/**
	 * Entries with no slot, or a negative slot, are ignored. The slot wraps onto the visible grid:
	 * slot 5 on a 2 x 2 grid selects panel 1.
	 */
	public void select(DeviceEntry deviceEntry) {
		if (deviceEntry == null)
			return;
		if (deviceEntry.getSlot() < 0)
			return;
		if (selectedPanel != null)
			selectedPanel.setBorder(normalBorder);
		PortPanel portPanel = (PortPanel) portPanels.elementAt(deviceEntry.getSlot()
				% (columns * rows));
		selectedPanel = portPanel;
		portPanel.setBorder(selectedBorder);
		deviceEntry.setView(portPanel);
		portPanel.setPortEntry(deviceEntry);
	}

	public PortPanel getSelectedCell() {
		return selectedPanel;
	}

	public void setLockedMode(boolean bLocked) {
		lockedMode = bLocked;
		// Locking removes tile gaps and may shrink the layout to fit ClientManager.maxClients;
		// unlocking restores a gap of 2 without changing the layout.
		if (bLocked) {
			tileGap = 0;
			int index = fitLayoutIndex(layoutIndex);
			if (layoutIndex != index)
				applyLayoutIndex(index);
		} else {
			tileGap = 2;
		}
	}

	public boolean isLockedMode() {
		return lockedMode;
	}

	/** Records whether the panel shows one port rather than the grid. */
	public void setSingleMode(boolean bSingle) {
		singleMode = bSingle;
	}

	private void hideAllPopups() {
        int popupCount = popups.size();
        for (int i = 0; i < popupCount; i++) {
            RtvPopup rp = (RtvPopup) popups.elementAt(i);
            rp.hide();
        }
	}

	/**
	 * Rounds a start index down to a page boundary, after clamping it to the last group. With a 2
	 * x 2 grid and 10 groups, 9 becomes 8. With no groups the index becomes -1, and integer
	 * division still yields 0.
	 */
	private int alignIndex(int iStartIndex) {
		if (iStartIndex <= 0)
			return 0;
		Vector vConnectionSessions = ClientManager.getInstance().getGroups();
		if (iStartIndex >= vConnectionSessions.size())
			iStartIndex = vConnectionSessions.size() - 1;
		int pageSize = rows * columns;
		return (iStartIndex / pageSize) * pageSize;
	}

	public int scroll(int iLines) {
		Vector vConnectionSessions = ClientManager.getInstance().getGroups();
		int startIndex = 0;
		// Values of 10000 or more jump to the last page, and -10000 or less to the first; anything
		// else moves by whole pages.
		if (iLines >= 10000)
			startIndex = vConnectionSessions.size();
		else if (iLines <= -10000)
			startIndex = 0;
		else
			startIndex = pageStart + iLines * columns * rows;
		int alignedStartIndex = alignIndex(startIndex);
		// Returns -1 without repopulating when the aligned page is unchanged, such as when
		// scrolling past either end.
		if (pageStart == alignedStartIndex)
			return -1;
		pageStart = alignedStartIndex;
        populate(true);
		return 0;
	}

	/**
	 * Always returns 0. Every group's client is sent a stop message, whether or not it is on the
	 * current page.
	 */
	public int exitWall() {
		lockedMode = false;
		hideAllPopups();
		Vector vConnectionSessions = ClientManager.getInstance().getGroups();
		ClientSession firstSession = null;
		for (int i = 0; i < vConnectionSessions.size(); i++) {
			ConnectionSession conSession = (ConnectionSession) vConnectionSessions.elementAt(i);
			ClientSession clientSession = ClientManager.getInstance().findClientByGroup(conSession);
			// Takes the first non-null client, because a group with no client leaves firstSession
			// null for the next pass.
			if (firstSession == null)
				firstSession = clientSession;
			releaseConnection(clientSession);
		}
		if (firstSession != null) {
			CC2000Agent.frameManager.setStatusText("Change Port ...");
			firstSession.sendFlag(true);
			CC2000Agent.frameManager.showOsd(true);
			CC2000Agent.frameManager.setRealTvMode(false);
		} else {
			CC2000Agent.frameManager.showOsd(true);
			CC2000Agent.frameManager.setRealTvMode(false);
		}
		return 0;
	}
	/*
	 * populate RealTv connection.
	 */
	public synchronized int populate(boolean bStart) {
		if(!lockedMode)
                    return -1;
		hideAllPopups();

		// update positon of windows.
		if (bStart) {
                    for (int i = 0; i < rows * columns; i++) {
                        RtvPopup rp = (RtvPopup) popups.elementAt(i);
                        rp.setHandler(null);
                        rp.setCallback(null);
                        JDialog wnd = rp.getDialog();
                        PortPanel pp = (PortPanel) portPanels.elementAt(i);
                        Point oP = new Point(0, 0);
                        SwingUtilities.convertPointToScreen(oP, pp);
                        wnd.setBounds(oP.x, oP.y, pp.getWidth(), pp.getHeight());
                        wnd.setVisible(true);
                    }
		}
			
		Vector vConnectionSessions = ClientManager.getInstance().getGroups();
		// When pageStart is at or past the end of the group list, the placed popups stay up but no
		// client is started or released.
		if (vConnectionSessions.size() <= pageStart)
			return -1;

		int count = rows * columns;
		// The last page may be short: with 10 groups, pageStart 8 and a 2 x 2 grid, only 2 cells
		// get groups.
		if (vConnectionSessions.size() - pageStart < count)
			count = vConnectionSessions.size() - pageStart;
		CC2000Agent.logObject("rtv begin: min=" + count + ", startIdx=" + pageStart
				+ ", bStrt=" + bStart);
		if(bStart)
			ClientManager.getInstance().balanceClients(pageStart, count);
		for (int j = 0; j < count; j++) {
			ConnectionSession conSession = (ConnectionSession) vConnectionSessions
					.elementAt(pageStart + j);
			if (!bStart) {
				releaseChannel(conSession);
			} else {
                            PortPanel portPanel = (PortPanel) portPanels.elementAt(j);
                            RealTVWallData data = new RealTVWallData();
                            Point oP = new Point(0, 0);
                            SwingUtilities.convertPointToScreen(oP, portPanel);
                            data.x = oP.x;
                            data.y = oP.y;
                            data.width = portPanel.getWidth();
                            data.height = portPanel.getHeight();
                            data.bStart = bStart;
                            RtvPopup rp = (RtvPopup) popups.elementAt(j);
                            rp.setCallback(conSession);
                            JDialog wnd = rp.getDialog();
                            wnd.setBounds(oP.x, oP.y, portPanel.getWidth(), portPanel.getHeight());
                            wnd.setVisible(true);
                            rp.setText("Connecting " + conSession.getIp());
                            
                            ClientSession clientSession = ClientManager
                                            .getInstance().getClientFor(conSession);
                            rp.setHandler(clientSession);
                            clientSession.setPopup(rp);
                            // A failed send is printed and the loop goes on to the next cell.
                            try {
                                clientSession.sendPendingReply(DataConversion.getBytes(data));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
			}
		}
                
                for (int j = count + pageStart; j < vConnectionSessions.size(); j++) {
                    ConnectionSession conSession = (ConnectionSession) vConnectionSessions.elementAt(j);
                    releaseChannel(conSession);
                }
		for (int j = 0; j < pageStart; j++) {
			ConnectionSession conSession = (ConnectionSession) vConnectionSessions
					.elementAt(j);
			releaseChannel(conSession);
		}
		return 0;

	}

	/**
	 * Groups with no client are skipped by releaseConnection's null check.
	 */
	private void releaseChannel(ConnectionSession conSession) {
		releaseConnection(ClientManager.getInstance()
				.findClientByGroup(conSession));
	}

	/**
	 * Sends a stop message with bStart false and a fixed 100 x 100 rectangle at the origin, after
	 * detaching the client's popup.
	 */
	private void releaseConnection(ClientSession clientSession) {
		if (clientSession != null) {
			RealTVWallData data = new RealTVWallData();
			data.x = 0;
			data.y = 0;
			data.width = 100;
			data.height = 100;
			data.bStart = false;
			clientSession.setPopup(null);
			try {
				clientSession.sendPendingReply(DataConversion.getBytes(data));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
