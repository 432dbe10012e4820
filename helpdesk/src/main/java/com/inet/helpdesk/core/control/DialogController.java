package com.inet.helpdesk.core.control;

import com.inet.helpdesk.core.components.ToolBarPanel;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * Controller for a dialog box. The implementation contains, a tool bar and the
 * dialog itself. This interface is used by the view to
 * provide neccessary operations for dialog.
 *
 *
 */
public interface DialogController {

    /**
     * Returns the tool bar containing all short cut buttons.
     * 
     * @return ToolBarPanel
     */
    public ToolBarPanel getToolBar();

    /**
     * Sets the state of the move buttons.
     *
     * @param indices
     */
    public void setMoveButtonState(int[] indices);

    /**
     * Returns the dialog.
     * 
     * @return JDialog
     */
    public JDialog getDialog();

    /**
     * Returns the window.
     * 
     * @return Window
     */
    public Window getWindow();

    /**
     * Sets the current button pressed state.
     * @param key
     */
    void setButtonState(int key);
}
