package aten.Macro;

import aten.ViewerConnection;
import aten.device.PacketReader;
import aten.device.PortMenuManager;

import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The macro frame: a table of the preset and user macros of MacroManager.
 */
@SuppressWarnings("serial")
public class MacroModFrame extends JFrame {

	private static MacroModFrame instance = null;

	final String[] columnNames = { "", "Name", "Hot Key", "Macro" };

	private AbstractTableModel model;
	private JTable table;

	public static void init() {
		getInstance();
	}

	public static synchronized MacroModFrame getInstance() {
		if (instance == null) {
			instance = new MacroModFrame();
		}
		return instance;
	}

	private MacroModFrame() {
		super("Macro");

		model = new AbstractTableModel() {
			public int getRowCount() {
				MacroManager mm = MacroManager.getInstance();
				return mm.getPresetMacros().size() + mm.getUserMacros().size();
			}

			public int getColumnCount() {
				return columnNames.length;
			}

			public String getColumnName(int column) {
				return columnNames[column];
			}

			public Object getValueAt(int row, int column) {
				MacroManager mm = MacroManager.getInstance();
				Vector presets = mm.getPresetMacros();
				boolean preset = row < presets.size();
				MacroData data = (MacroData) (preset ? presets.get(row) : mm.getUserMacros().get(row - presets.size()));
				switch (column) {
					case 0:
						// -1 (no check box) for user macros, the enabled flag for presets
						return Integer.valueOf(preset ? data.getUserdata1() : -1);
					case 1:
						return data.getName();
					case 2:
						return data.getHotkeyString();
					default:
						return data.getMacroKeyString();
				}
			}
		};

		table = new JTable(model);
		table.getColumnModel().getColumn(0).setCellRenderer(new CheckBoxCellRenderer());
		table.getColumnModel().getColumn(0).setMaxWidth(24);
		HighlightCellRenderer renderer = new HighlightCellRenderer(table);
		for (int i = 1; i < columnNames.length; i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}

		getContentPane().add(new JScrollPane(table));
		setSize(480, 300);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	}

	public void refreshRow(int row) {
		model.fireTableRowsUpdated(row, row);
	}

	/**
	 * The frame bounds while it is shown, else null.
	 */
	public Object getUIData() {
		return isVisible() ? getBounds() : null;
	}

	/**
	 * Shows the frame at the bounds given by getUIData; null leaves it as it is.
	 */
	public void setUIData(Object uiData) {
		if (uiData instanceof Rectangle) {
			setBounds((Rectangle) uiData);
			setVisible(true);
		}
	}

	/**
	 * Asks the agent for the system (type 0) or user (type 1) macros: command 23 with the current
	 * dongle id and the type.
	 */
	public void loadSysUserMacro(byte type) {
		PacketReader host = PortMenuManager.instance.host;
		ViewerConnection conn = (ViewerConnection) host.getPorts().elementAt(0);
		byte[] payload = new byte[17];

		conn.sendKeys(payload, new byte[8]);
		payload[16] = type;

		try {
			host.sendPacket(23, payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the frame when the viewer is hidden.
	 */
	public void refresh() {
		setVisible(false);
	}

	/**
	 * Takes a macro list from the agent: system macros become MacroManager's extra macros, user
	 * macros its user macros. Then compiles them and reloads the table.
	 */
	public void applyMacro(EncMacroData md) {
		MacroManager mm = MacroManager.getInstance();
		Vector list = (md.bUserMacro == 0) ? mm.getExtraMacros() : mm.getUserMacros();

		list.clear();
		for (int i = 0; i < md.SysUserMacroList.size(); i++) {
			Object macro = md.SysUserMacroList.get(i);
			if (macro instanceof SysMacro)
				list.add(((SysMacro) macro).getMacroData());
			else
				list.add(((UserMacro) macro).getMacroData());
		}

		mm.compileChanged();
		reload();
	}

	/**
	 * Reloads the table from MacroManager.
	 */
	public void reload() {
		model.fireTableDataChanged();
	}
}
