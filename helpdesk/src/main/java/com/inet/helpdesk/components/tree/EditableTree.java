package com.inet.helpdesk.components.tree;

import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FixLengthDocument;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.UtilFunctions;

import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class is the (update)-Tree of all shown Tree-Structures
 * this tree is generaly editable but when it shows a none editable
 * table it will not change the values due the main componnent which
 * displays the data
 */
public class EditableTree extends JTree implements Changeable {

    /** prevents Warning */
    private static final long serialVersionUID = 1L;

    /** contains the name of the table which contains the Tree-Node */
    private String table;

    /** contains the name of the fieldname which is represented in the main table */
    private String column;

    /** the interface to the parent dialog */
    private HelpDeskDialog dlg;

    /** contains the value of the node before editing this is for undo editing */
    private String undoBuffer;

    /** the editor for editing the nodes */
    private TreeNodeEditor edi;

    /**
     * Constructor of this Tree
     * @param root
     * @param dlg
     * @param mouseAdi
     * @param rootVisible
     */
    public EditableTree(DefaultMutableTreeNode root, final HelpDeskDialog dlg, MouseAdapter mouseAdi, boolean rootVisible) {
        super(root);

        this.setRootVisible(rootVisible);
        this.setShowsRootHandles(true);
        this.setBorder(UtilFunctions.EMPTY_TREE_BORDER);

        TreeNodeRenderer randy = new TreeNodeRenderer();
        this.setCellRenderer(randy);
        edi = new TreeNodeEditor(this, randy);
        this.setCellEditor(edi);
        this.dlg = dlg;

        this.addMouseListener(mouseAdi);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets ESC and DELETE fire while the editor text field
        // inside the tree has focus.
        this.getActionMap().put("cancel", new CancelEditingAction());
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
            KeyEvent.VK_ESCAPE, 0), "cancel");
        this.getActionMap().put("delete", new DeleteEditingAction());
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(
            KeyEvent.VK_DELETE, 0), "delete");
        // The dialog is asked on every component removal, for example when an editor component
        // leaves the tree. The result of the call is discarded.
        this.addContainerListener(new ContainerAdapter() {
            public void componentRemoved(ContainerEvent e) {
                ((ChangePermission) dlg).isAllowed(ChangePermission.RENAME);
            }
        });
    }

    /**
     * If this method called the editor of the tree uses a fixlength document
     * @param length the maximum length of the text
     */
    public void setFieldLength(int length) {
        // A length of zero or less keeps the current editor document.
        if (length > 0) {
            this.setDocument(new FixLengthDocument(length));
        }
    }

    /**
     * Sets the document of the editor if called
     * @param doc the new document
     */
    public void setDocument(Document doc) {
        // This relies on edi being set, which the constructor does before any caller can reach
        // this method.
        edi.setDocument(doc);
    }

    /**
     * Sets the table and the column of the field represented by this tree
     * @param tableName the name of the table
     * @param colName the name of the column
     */
    public void setColumn(String tableName, String colName) {
        this.table = tableName;
        this.column = colName;
    }

    /**
     * Starts editing the current selected node
     */
    public void editSelectedTreeNode() {
        TreePath tPath = this.getSelectionPath();
        this.startEditingAtPath(tPath);
    }

    /**
     * Clears the undo buffer
     */
    public void clearBuffer() {
        undoBuffer = null;
    }

    /**
     * Gets the current value of the buffer
     * @return -
     */
    public String getBuffer() {
        return undoBuffer;
    }

    /**
     * Post the node changes up in tree and call the operation of the dialog
     * When the buffer is empty it is filled with the last value of the node
     * @param lastValue value that contains the last string of the node
     */
    protected void postChanges(String lastValue) {
        // Only the first value since the last clearBuffer is kept. Editing "A" to "B" and then to
        // "C" leaves "A" in the buffer, so undo goes back to the state before the whole series.
        if (undoBuffer == null) {
            undoBuffer = lastValue;
        }
        // The dialog is told about every change, whether or not the buffer was already filled.
        dlg.fieldValueChanged(this);
    }

    /**
     * Gets the name of the column of the database where the filter is in
     * @return -
     */
    public String getColumnName() {
        return column;
    }

    /**
     * currently not used or implemented
     * @return -
     */
    public DbFieldValues getField() {
        return null;
    }

    /**
     * Gets the name of the table in which the filter data are in
     * @return -
     */
    public String getTableName() {
        return table;
    }

    /*
     * Gets the current value
     * @return - returns the current value in this tree
     */
    public Object getValue() {
        return edi.getEditorCurrentValue();
    }

    /**
     * this is not in use for this class, it always returns false
     * @return -
     */
    public boolean isDataChanged() {
        return false;
    }

    /**
     * Is member of this field an edit Filter as String Array contained the table entry and the
     * column
     * @return true or false
     */
    public boolean isDbField(String[] changer) {
        // changer needs at least two entries: the table at index 0 and the column at index 1. A
        // null entry in changer throws NullPointerException. Unset table or column fields here
        // just give false.
        String tableVal = changer[0];
        String colVal = changer[1];
        if (tableVal.equals(table) && colVal.equals(column)) {
            return true;
        }
        return false;
    }

    /**
     * Inner Class cancel's the cell editing action when the user presses the ESC key
     */
    private class CancelEditingAction extends AbstractAction {

        /** prevents Warning */
        private static final long serialVersionUID = 1L;

        /**
         * Cancels the editing action
         */
        public void actionPerformed(ActionEvent evt) {
            // ESC cancels only when the dialog permits it. Otherwise editing goes on.
            if (((ChangePermission) dlg).isAllowed(ChangePermission.ESCAPE)) {
                // This flag must be set before stopEditing. Stopping reads getCellEditorValue,
                // which would otherwise post the typed text as a change.
                edi.setActionCanceled();
                stopEditing();
            }//end of if
        }//end of method

        /**
         * Test if is an editing action in work
         */
        public boolean isEnabled() {
            // Outside editing the action is disabled, so ESC does nothing here.
            return isEditing();
        }//end of method
    }//end of class

    /**
     * Inner Class forwards the delete key to the dialog
     */
    private class DeleteEditingAction extends AbstractAction {

        /** prevents Warning */
        private static final long serialVersionUID = 1L;

        /**
         * Notifies the dialog about the delete action
         */
        public void actionPerformed(ActionEvent e) {
            ((ChangePermission) dlg).notice(ChangePermission.ASK_FOR_DELETE, this);

        }
    }
}
