/*
 * Holds attachment descriptions as table rows in a Vector and fires the matching row event for
 * every change, so attached tables refresh. Subclasses define the columns and map each attachment
 * to cell values through the protected getValueAt, which the public getValueAt reaches by row
 * index. No cell is ever editable.
 */
package com.inet.helpdesk.plugins.attachments.client.gui.model;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public abstract class AttachmentTableModel extends AbstractTableModel {

    /**
     * Row order equals insertion order, because addAttachment only adds rows at the end.
     */
    private Vector<AttachmentDescription > data = new Vector<AttachmentDescription>();
    /**
     * Starts true; nothing in this class filters rows by it.
     */
    private boolean hideDuplicateAndInlineAttachments = true;

    /**
     * Constructs the object 
     */
    public AttachmentTableModel() {
    }


    @Override
    public abstract int getColumnCount();
    
    @Override
    public abstract String getColumnName(int columnIndex);
    
    public ArrayList<AttachmentDescription> getTableData() {
        // Returns a copy, so callers who change the list do not alter the rows; the descriptions
        // themselves are shared.
        return new ArrayList<AttachmentDescription>(data);
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return getValueAt(getRow(rowIndex), columnIndex);
    }

    protected abstract Object getValueAt(AttachmentDescription attachment, int columnIndex);

    public void addAttachment(AttachmentDescription attachment) {
        // Appends at index getRowCount(); the same description may be added twice.
        insertRow(getRowCount(), attachment);
    }

    public void removeAttachment(AttachmentDescription attachment) { 
        // Finds the first equal element via equals. An attachment that is absent is ignored, and
        // only one duplicate is removed per call.
        int index = data.indexOf(attachment);
        if (index > -1) {
            removeRow(index);
        }
    }

    public AttachmentDescription getRow(int rowIndex) {
        return data.elementAt(rowIndex);
    }

    /**
     * Inserts <TT>rowData</TT> as a new row at <TT>rowIndex</TT>.
     * <P><B>Warning:</B> <TT>rowData</TT> is stored without being copied.
     * 
     * @param rowIndex
     * @param rowData
     */
    private void insertRow(int rowIndex, AttachmentDescription rowData) {

        data.insertElementAt(rowData, rowIndex);
        fireTableRowsInserted(rowIndex, rowIndex);
    }

    /**
     * Removes the row at <TT>rowIndex</TT> from the receiver.
     * 
     * @param rowIndex
     */
    public void removeRow(int rowIndex) {

        // An index outside 0..rowCount-1 makes Vector throw ArrayIndexOutOfBoundsException before
        // any event fires.
        data.removeElementAt(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public void removeAllRows() {
        
        // Read before clearing, because the deleted range 0..rowCount-1 must describe the rows
        // that existed; with 3 rows, the event covers 0..2. An empty model fires nothing.
        int rowCount = getRowCount();
        
        if(rowCount > 0){
            data.removeAllElements();
            fireTableRowsDeleted(0, rowCount - 1);
        }
        
    }

    /**
     * Returns <TT>false</TT>.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
    
    public boolean doesHideDuplicateAndInlineAttachments() {
        return hideDuplicateAndInlineAttachments;
    }

    public void setHideDuplicateAndInlineAttachments(boolean hideDuplicateAndInlineAttachments) {
        this.hideDuplicateAndInlineAttachments = hideDuplicateAndInlineAttachments;
    }
    
    
}
