/*
 * Paints table cells as text and tracks the focused row so that row can be redrawn after focus
 * leaves it. A focused paint moves the current row, its value and its cleared flag into the
 * previous slot, then records the new row. Each unfocused paint calls notifyRowChanged, which asks
 * the MacroModFrame singleton to refresh a tracked row when the table's value differs from the
 * remembered text. Each tracked row is checked once until a new focus resets its flag.
 */
package aten.Macro;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

// ===========================================================================
// class HighlightCellRenderer.
class HighlightCellRenderer extends DefaultTableCellRenderer {

    private String lastText="";
    private boolean firstDraw = true;
        
    /**
     * -2 matches no row index a table passes in, so no row is tracked until the first focused
     * paint.
     */
    private int currentRow=-2;
    private boolean currentCleared=true;
    private String  currentValue="";    
    private int previousRow=-2;
    private boolean previousCleared=true;
    private String  previousValue="";

    JTable table=null;
    String labelText;

    public HighlightCellRenderer(JTable table) {      
        this.table = table;
    }

    public HighlightCellRenderer(String text) {
    }
    
    public Component getTableCellRendererComponent(
            JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        // The String constructor leaves the table null; the first paint that has a table fills it
        // in, so notifyRowChanged can read values.
        if (this.table == null && table != null) this.table = table;
        
        // hasFocus true : select a row (by keyboard or mouse).
        if (hasFocus){            
            if (table == null) {
                notifyRowChanged(currentRow,column);
            }
            previousRow = currentRow;            
            previousCleared=currentCleared;
            previousValue=currentValue;            
            currentRow = row;
            currentCleared = false;
            // With no table there is no value to remember, and a null value makes the next check
            // on this row always refresh it.
            if (table == null) {
                currentValue = null;
            } else {
                currentValue = value.toString();
            }            
        } else {            
            notifyRowChanged(row,column);
        }
          
        if (table == null) return this;
        
        if (lastText.compareTo(value.toString()) != 0) {
            lastText = value.toString();                
        }
            
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setFont(table.getFont());        
        setBorder(hasFocus ? BorderFactory.createLineBorder(Color.blue, 1) : BorderFactory.createEmptyBorder());            
        setText(value.toString());
        return this;        
    }
    
  // Refreshes a previously focused row whose value no longer matches the remembered one.
  private void notifyRowChanged(int row,int column) {
      // Example: row 3 took focus showing "A", then focus moved to row 5, so previousRow is 3 with
      // "A". When row 3 is later painted unfocused showing "B", the texts differ, so refreshRow(3)
      // is called and previousCleared stops a second refresh.
      if (row == previousRow && previousCleared==false) {
          previousCleared=true;
          if (table != null) {
              if (previousValue == null || 
                      (table.getValueAt(row,column).toString().compareTo(previousValue) != 0)) {
                  MacroModFrame.getInstance().refreshRow(row);
          }}}
      if (row == currentRow && currentCleared==false) {
          currentCleared=true;
          if(table != null) {
              if (currentValue == null ||
                      (table.getValueAt(row,column).toString().compareTo(currentValue) != 0)) {
                  MacroModFrame.getInstance().refreshRow(row);                    
              }}}
  }    
}
