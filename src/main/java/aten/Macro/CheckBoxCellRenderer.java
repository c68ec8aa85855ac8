/*
 * Paints a table cell as a check box, reusing one component for every cell. Each call sets the
 * tick from a Boolean value, or both tick and enabled state from an Integer value. It then takes
 * colors and font from the table and picks the shared empty border or the look-and-feel focus
 * border.
 */
package aten.Macro;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

// ===========================================================================
// class CheckBoxCellRenderer.
// ===========================================================================
class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
    protected static Border border;
    String labelText;
    
    public CheckBoxCellRenderer() {
        setOpaque(true);
        // The border is static, so every constructor replaces the one instance shared by all
        // renderers with an identical 1,2,1,2 inset border.
        border = new EmptyBorder(1, 2, 1, 2);
        setBorder(border);
    }
    
    public CheckBoxCellRenderer(String text) {
        setOpaque(true);
        border = new EmptyBorder(1, 2, 1, 2);
        setBorder(border);
        
        setText(text);
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value,
        							boolean isSelected, boolean hasFocus, int row, int column) {
        // Because the component is reused, a value that is neither Boolean nor Integer keeps the
        // tick and enabled state left by the last painted cell, and a Boolean never changes the
        // enabled state.
        if ( value instanceof java.lang.Boolean ) {
            setSelected( ((Boolean)value).booleanValue() );
        }
        
        // -1: disabled, 0: enabled and unchecked, 1: enabled and checked
        if (value instanceof java.lang.Integer) {
            int val = ((Integer)value).intValue();
            if (val == -1) {
                setEnabled(false);
                setSelected(false);
            }
            else if (val == 0) {
                setEnabled(true);
                setSelected(false);
            }
            else if (val == 1) {
                setEnabled(true);
                setSelected(true);
            }
        }        
        // Selection colors apply only to a selected cell without focus; the focused cell keeps the
        // table's normal colors and is marked by the focus border.
        setBackground(isSelected && !hasFocus ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected && !hasFocus ? table.getSelectionForeground() : table.getForeground());
        
        setFont(table.getFont());
        
        setBorder((hasFocus) ? UIManager.getBorder("Table.focusCellHighlightBorder") : border);
        
        return this;
    }
}
