package com.inet.helpdesk.core.provider;

import com.inet.editor.BaseEditor;
import com.inet.helpdesk.core.components.AbstractDropDownButton;
import com.inet.helpdesk.core.components.EditableList;
import com.inet.helpdesk.core.components.ToolBarPanel;
import com.inet.helpdesk.core.components.popup.PopupComp;

import java.awt.Component;
import java.awt.Window;
import java.util.Comparator;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Provider for the GUI classes of the helpdesk.
 * 
 *  
 */
public interface HelpdeskComponentProvider {

    /**
     * Returns an Object Komparator
     * 
     * @return an Object Komparator
     */
    Comparator<Object> getObjectComparator();

    /**
     * Returns a simple Table Cell Renderer
     * 
     * @return a simple Table Cell Renderer
     */
    DefaultTableCellRenderer getSimpleRenderer();

    /**
     * @return a Cell Renderer for Date Entries in One Table
     */
    DefaultTableCellRenderer getSpecialDateRenderer();

    /**
     * Returns a Table Cell Renderer for numbers.
     * @return a Table Cell Renderer for numbers
     */
    DefaultTableCellRenderer getNumberRenderer();

    /**
     * Returns a standard ToolBar, which can be used in the GUI 
     * 
     * @return a standard ToolBar
     */
    ToolBarPanel getToolBar();

    /**
     * Returns a standard Popup Menu
     * 
     * @return a standard Popup Menu
     */
    JPopupMenu getPopupMenu();

    /**
     * Returns a Menu
     * @param text the text of the menu
     * @return the Menu JMenu
     */
    JMenu getMenu( String text );

    /**
     * Use to create a drop down Button
     * 
     * @param buttonCreator the Button that is used as the base of the Button
     * @param defaultPopupMenu the popup menu of the drop down
     * @return a Button with a Dropdown Arrow
     */
    AbstractDropDownButton getDropDownButton( AbstractButton buttonCreator,
                                              JPopupMenu defaultPopupMenu );

    /**
     * Returns a standard editable List
     * 
     * @return an editable List
     */
    EditableList getEditableList();

    /**
     * Use to create a PopupComp
     * 
     * @return a PopupComp.
     */
    PopupComp getResourcePopupComp();

    /**
     * Displays the help page of a plugin.
     * @param pluginName the name of the plugin
     * @param absoluteHelpPagePath path of the help page
     * @param parent parent component of the help window
     */
    void showPluginHelp( String pluginName, String absoluteHelpPagePath, Component parent );

    /**
     * Sets the standard helpdesk Icon as Icon of a Window.
     * @param window the window
     */
    public void setDefaultIconToWindow( Window window );

    /**
     * Returns an editor instance.
     * @return the editor
     */
    public BaseEditor getEditorInstance();

}
