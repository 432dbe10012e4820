package com.inet.helpdesk.components.tree;

import com.inet.helpdesk.util.ChangePermission;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A tree selection model which changes its selection only when the
 * change is accepted by the permission manager
 */
public class BlockableTreeSelectionModel extends DefaultTreeSelectionModel {
	/** prevents Warning */
	private static final long serialVersionUID = 1L;

	/** contains who allows or deny selection changes */
	private ChangePermission master;

	/** when this object constructed, this is 'true' */
	private boolean detectionMode = true;

	/**
	 * Constructor
	 * @param pm a permission manager who allows or deny selection changes
	 * @param isAddUpdateTree - if is 'true' only a single node can be selected
	 */
	public BlockableTreeSelectionModel(ChangePermission pm, boolean isAddUpdateTree) {
		master = pm;
		if (isAddUpdateTree) {
			setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		}//end of if

	}//end of method

	/**
	 * Sets the paths in the selection, ignoring the change
	 * if selection changes are not allowed
	 */
	public void setSelectionPaths(TreePath[] pPaths) {
		// Only a switch to exactly one path is checked. Null, empty and multi-path selections, and
		// every call while detection is off, pass straight through.
		if (detectionMode && pPaths != null && pPaths.length == 1) {
			TreePath path = getSelectionPath();
			// Nothing selected yet, or the same path chosen again, needs no permission.
			if (path != null && !path.equals(pPaths[0])) {
				// Selection changes only when selection change is allowed
				if (!master.isAllowed(ChangePermission.MOVE)) {
					// A refused change keeps the current selection, and listeners get no selection
					// event.
					return;
				}//end of if
			}
		}

		super.setSelectionPaths(pPaths);

	}//end of method

	/**
	 * Sets whether selection changes are checked against the permission manager
	 * @param mode true detection of change
	 */
	public void setDetectionMode(boolean mode) {
		detectionMode = mode;
	}
}
