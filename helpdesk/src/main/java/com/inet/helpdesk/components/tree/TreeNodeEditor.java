package com.inet.helpdesk.components.tree;

import com.inet.helpdesk.db.DataObject;
import com.inet.looks.plastic.PlasticTreeUI;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * this class implements the edit actions of the nodes
 * an DefaultTreeCellEditor changes are posted to the parent EditableTree
 */
public class TreeNodeEditor extends DefaultTreeCellEditor {

    /** the current dataobject of the tree */
    private DataObject currentDao;

    /** shows if selected node is an leaf */
    private boolean leafNode = false;

    /** shows if changes are sent to the dialog */
    private boolean realiseChanges = true;

    /**
     * Constructor
     * @param  tree
     * @param  renderer
     */
    public TreeNodeEditor(EditableTree tree, DefaultTreeCellRenderer renderer) {
        // A null editor makes DefaultTreeCellEditor build its default text-field editor.
        // setDocument and getEditorCurrentValue depend on that cast.
        super(tree, renderer, null);
        // Losing focus commits the edit instead of discarding it. Every edit shows this same
        // component.
        ((DefaultCellEditor) realEditor).getComponent().addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent fe) {
                    stopCellEditing();
                }
            });
    }

    /**
     * Configures the editor
     * @param tree
     * @param value
     * @param isSelected
     * @param expanded
     * @param leaf
     * @param row
     */
    public Component getTreeCellEditorComponent(
        JTree tree,
        Object value,
        boolean isSelected,
        boolean expanded,
        boolean leaf,
        int row) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        // This comes from the real child count, not the leaf argument. canEditImmediately
        // computes it again for the clicked node.
        leafNode = (node.getChildCount() == 0) ? true : false;
        // Every edited node must hold a DataObject, or this cast throws ClassCastException.
        currentDao = (DataObject) node.getUserObject();
        Component edi = realEditor.getTreeCellEditorComponent(
            tree,
            value,
            isSelected,
            expanded,
            leaf,
            row);

        edi.setName("EditorComponent");
        return super.getTreeCellEditorComponent(
            tree,
            value,
            isSelected,
            expanded,
            leaf,
            row);
    }

    /**
     * Updates the current displaystring of the DataObject when you press enter or
     * you go to another tree node
     * @return edited dataobject
     */
    public Object getCellEditorValue() {
        // The text is trimmed. Blank or unchanged text leaves the DataObject untouched and posts
        // nothing.
        String editorString = realEditor.getCellEditorValue().toString().trim();
        String nodeString   = currentDao.toString();
        // postChanges gets the old display string so the undo buffer holds the value from before
        // the edit.
        if (realiseChanges
                && !editorString.equals(nodeString)
                && editorString.length() > 0) {
            currentDao.setDisplayString(editorString);
            ((EditableTree) tree).postChanges(nodeString);
        }
        // A cancel suppresses only one read of the value. The flag is reset so the next edit posts
        // again.
        if (realiseChanges == false) {
            realiseChanges = true;
        }
        return currentDao;
    }

    /**
     * Support for an special Editor which resets the document
     * @param doc the new document
     */
    protected void setDocument(Document doc) {
        ((JTextField) ((DefaultCellEditor) realEditor).getComponent()).setDocument(doc);
    }

    /**
     * Marks the current editing action as canceled, so the next editor value is not posted
     */
    protected void setActionCanceled() {
        realiseChanges = false;
    }

    /**
     * Gets the current value of the Editor Direct from Component
     * @return -
     */
    protected String getEditorCurrentValue() {
        return ((JTextField)((DefaultCellEditor)realEditor).getComponent()).getText().trim();
    }

    /**
     * Allows editing a leaf node immediately by double-clicking it with the left mouse button
     */
    protected boolean canEditImmediately(EventObject e) {
        // Double-clicking a leaf with the left button edits at once, but only inside the hit
        // region. Every other event follows the default rule.
        if (e instanceof MouseEvent && ((MouseEvent) e).getSource() instanceof JTree) {
            JTree t = (JTree) ((MouseEvent) e).getSource();
            TreePath p = t.getPathForLocation(((MouseEvent) e).getX(), ((MouseEvent) e).getY());
            leafNode = p != null && t.getModel().getChildCount(p.getLastPathComponent()) == 0;
        }
        if ((leafNode)
                && (e instanceof MouseEvent)
                && ((MouseEvent) e).getClickCount() > 1
                && SwingUtilities.isLeftMouseButton((MouseEvent) e)) {
            MouseEvent me = (MouseEvent) e;
            return inHitRegion(me.getX(), me.getY());
        } else {
            return super.canEditImmediately(e);
        }
    }

    /**
     * Mouse events left of the node bounds do not start editing;
     * a mouse event which starts editing is consumed
     */
    public boolean isCellEditable(EventObject event) {
        
        // Clicks left of the node bounds, on handles or indentation, never start editing. The tree
        // UI must be a PlasticTreeUI, or the cast below throws.
        if ( event != null && event instanceof MouseEvent && event.getSource() instanceof JTree ) {
            final JTree tree = (JTree) event.getSource();
            TreePath tp = tree.getPathForLocation(((MouseEvent) event).getX(), ((MouseEvent) event).getY());
            if ( tp != null ) {
                final Rectangle r = ((PlasticTreeUI) tree.getUI()).getPathBounds(tp, tree.getInsets());
                if ( r != null && r.getMinX() > ((MouseEvent) event).getX() ) {
                    return false;
                }
            }
            boolean isCellEditable = super.isCellEditable(event);
            // The starting click is marked consumed, so handlers that check isConsumed skip it.
            if ( isCellEditable ) {
                ((MouseEvent) event).consume();
            }
            return isCellEditable;
        }
        return super.isCellEditable(event);
    }

}
