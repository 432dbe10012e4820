package com.inet.helpdesk.components.tree;

import inet.HelpDeskClient;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class is a Tree Model Execution Event Asynchron (ensures that all
 * changes in model are e-D Thread's)
 */
public class ExecuteTreeModelAction implements Runnable {

    /** when this field is used than a node structure of model has changed
     * the method 'nodeStructureChanged' through 'node check'*/
    public final static int NODE_STRUCTURE_CHANGED  = 0x01;

    /** when this field is used than a node of model has changed
     * the method 'reload' through 'node check'*/
    public final static int NODE_RELOAD             = 0x02;

    /** when this field is used than a node path of model has changed
     * the method 'valueForPathChanged' through 'path check'*/
    public final static int NODE_VALUE_FOR_PATH     = 0x03;

    /** when this field is used than the selection of a selection model changes
     * the method 'setSelectionPaths' or 'setSelectionPath'*/
    public final static int PATH_SELECTION          = 0x04;

    /** when this field is used than a node has changed
     * the method 'nodeChanged' through 'node check'*/
    public final static int NODE_CHANGED            = 0x05;

    /** when this field is used than a node will expanded
     * the method 'expandPath' through 'node check'*/
    public final static int EXPAND_PATH             = 0x06;

    /** the model to run in AWT */
    private DefaultTreeModel model;

    /** the selection model to run in e-D Thread*/
    private TreeSelectionModel selModel;

    /** contains the treenode to execute action */
    private TreeNode node;

    /** contains the tree of execution */
    private JTree tree;

    /** An single selection path */
    private TreePath path;

    /** An array of selecton paths */
    private TreePath[] paths;

    /** contains an user object for change action */
    private Object userObject;

    /** this will represent the actionType when running */
    private final int actionTyp;

    /**
     * creates a new Instance threadedasynch execution
     * @param model
     * @param node
     * @param actionTyp
     */
    public ExecuteTreeModelAction(DefaultTreeModel model, TreeNode node, int actionTyp) {
        this.model      = model;
        this.node       = node;
        this.actionTyp  = actionTyp;
        // Every field is assigned before scheduling, and the action runs later on the event
        // dispatch thread. Creating the object is all it takes; the constructor returns before run
        // executes.
        SwingUtilities.invokeLater(this);
    }

    /**
     * creates a new Instance
     * @param model
     * @param path
     * @param obj
     */
    public ExecuteTreeModelAction(DefaultTreeModel model, TreePath path, Object obj) {
        this.model      = model;
        this.path       = path;
        this.userObject = obj;
        // This constructor always uses NODE_VALUE_FOR_PATH.
        actionTyp       = NODE_VALUE_FOR_PATH;
        SwingUtilities.invokeLater(this);
    }

    /**
     * creates a new Instance
     * @param selModel
     * @param aPath
     */
    public ExecuteTreeModelAction(TreeSelectionModel selModel, TreePath[] aPath) {
        this.selModel   = selModel;
        this.paths      = aPath;
        actionTyp       = PATH_SELECTION;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Creates a new instance for single selection
     * @param selModel
     * @param aPath
     */
    public ExecuteTreeModelAction(TreeSelectionModel selModel, TreePath aPath) {
        this.selModel   = selModel;
        this.path       = aPath;
        actionTyp       = PATH_SELECTION;
        // paths stays null here, so run takes the single-path branch.
        SwingUtilities.invokeLater(this);
    }

    /**
     * Creates a new instance for expanding path thread safe
     * @param tree
     * @param aPath
     */
    public ExecuteTreeModelAction(JTree tree, TreePath aPath) {
        this.tree       = tree;
        this.path       = aPath;
        actionTyp       = EXPAND_PATH;
        SwingUtilities.invokeLater(this);
    }

    /**
     * executes the model action
     */
    public void run() {
        // Exceptions are only logged. Because the call runs asynchronously, the creator of the
        // action never sees them.
        try {
            // The codes are plain values 1 to 6, not bit flags. 1 | 2 gives 3, which runs
            // NODE_VALUE_FOR_PATH. An unknown code does nothing.
            if (actionTyp == NODE_STRUCTURE_CHANGED) {
                model.nodeStructureChanged(node);
            } else if (actionTyp == NODE_CHANGED) {
                model.nodeChanged(node);
            } else if (actionTyp == NODE_RELOAD) {
                model.reload(node);
            } else if (actionTyp == NODE_VALUE_FOR_PATH) {
                model.valueForPathChanged(path, userObject);
            } else if (actionTyp == PATH_SELECTION) {
                // An array of paths takes precedence over a single path.
                if (paths != null) {
                    selModel.setSelectionPaths(paths);
                } else {
                    selModel.setSelectionPath(path);
                }
            } else if (actionTyp == EXPAND_PATH) {
              tree.expandPath(path);
            }
        } catch (Exception e) {
            HelpDeskClient.stacktraceOut(e, "Tree - Actions", null);
        }
    }
}
