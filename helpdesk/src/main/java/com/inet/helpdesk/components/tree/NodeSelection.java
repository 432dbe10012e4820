package com.inet.helpdesk.components.tree;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A Class for TransferNode transfers (Drag and Drop / Cut & Paste Actions)
 */
public class NodeSelection implements Transferable, ClipboardOwner {

    /** Constant for data flavor  */
    private static final int DMTN = 0;

    /** An static instance of an DataFlavor */
    public static final DataFlavor TREENODE_FLAVOR = new DataFlavor(DefaultMutableTreeNode.class,
                                                                    "DefaultMutableTreeNode");

    /** an array of all supported data flavors */
    private static final DataFlavor flavors[] = { TREENODE_FLAVOR };

    /** the local copy of the given node */
    DefaultMutableTreeNode node;

    /**
     * Constructor
     * @param node a tree node which must be copied or moved
     */
    public NodeSelection(DefaultMutableTreeNode node) {
        // The node reference is stored as given.
        this.node = node;
    }

    /**
     * Gets an array of supported data flavors
     * @return an array of DataFlavor object which supported
     */
    public DataFlavor[] getTransferDataFlavors() {
        // The shared static array is cloned so callers cannot alter it.
        return flavors.clone();
    }

    /**
     * Gets an information if the data fiavor are supported
     * @param flavor the data flavor which fits to this
     * @return true this data flavor are supported else not
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only TREENODE_FLAVOR, index DMTN, is supported.
        return flavor.equals(flavors[DMTN]);
    } //end of method

    /**
     * Gets the transferred node
     * @param flavor the requested data flavor
     * @return the node if the data flavor is supported
     * @throws UnsupportedFlavorException if the data flavor is not supported
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(flavors[DMTN])) {
            // The same node instance given to the constructor is returned, so the receiver works
            // on that object.
            return node;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    } //end of method

    /**
     * Lost Owner ship
     */
    public void lostOwnership(Clipboard clip, Transferable trans) {
    } //end of method
}
